/*
 * Builds GPX 1.1 documents as trees of PropertyRecord nodes inside an XmlDocumentParser, for a
 * whole track, a route or a single waypoint, and can also write individual GPX tags and points
 * straight to a PrintStream. Each build method sets up the document header, builds the body
 * element, wraps it in a gpx root carrying version, creator and namespace attributes, and inserts
 * that root into the document. Tracks go through buildTrkSegGpx and buildTrkPointGpx, and routes
 * through buildRtePointGpx; both reuse elevationElement and timeElement, and every timestamp goes
 * through formatTime. The print methods keep no state, so callers must pair printTag start and end
 * calls around printPoint calls themselves to get nested output.
 */
package unnamed;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.Vector;

/**
* Helper Class building GPX Documents.
*/
public final class GpxWriter {

  /**
   * The private constructor blocks instantiation, since every member is static.
   */
  private GpxWriter() {
  }

  /**
  * Creates a GPX file data object from track.
  */
  public final static XmlDocumentParser buildTrackGpx(final TrackRecorder track) {
    // Each build method creates its own XmlDocumentParser and returns it, so no document is shared
    // between calls.
    XmlDocumentParser xainfo = new XmlDocumentParser();
    String encoding = "ISO-8859-1";
    xainfo.setXmlVersion(encoding);
    xainfo.setStandalone(Boolean.TRUE);
    TrackRecorder curTrack = track;
    PropertyRecord trk = null;
    // With a null track no trk element is built, and trk stays null when it is appended to the
    // root.
    if (curTrack != null) {
      trk = new PropertyRecord();
      trk.setCategory("trk");
      PropertyRecord trkName = trk.createElement(null, "name");
      trkName.appendElement(5, curTrack.getName());
      trk.appendElement(2, trkName);
      // The loop runs from getSegmentCount() down to 0 inclusive, so it asks getSegmentFromEnd for
      // count + 1 indexes; with a count of 2 it visits i = 2, 1, 0. Null segments and segments
      // without points produce no trkseg.
      for (int i = curTrack.getSegmentCount(); i >= 0; i--) { //for segments
        Track2 segment = curTrack.getSegmentFromEnd(i);
        if (segment != null && segment.getPointCount() > 0) { // segment has points
          // create trkseg
          trk.appendElement(2, buildTrkSegGpx(segment));
        }
      }
    }
    // create <gpx></gpx> for track
    PropertyRecord gpx = new PropertyRecord();
    gpx.setCategory("gpx");
    gpx.putEntry(null, "version", "1.1");
    gpx.putEntry(null, "creator", "Example Geo Ltd. - http://www.examplegeo.example");
    gpx.putEntry(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    gpx.putEntry(null, "xmlns", "http://www.topografix.com/GPX/1/1");
    gpx.putEntry(null, "xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
    gpx.putEntry(null, "xmlns:tracker", "http://www.examplegeo.example");
    gpx.appendElement(2, trk);
    // The finished gpx root is inserted at index 0 of the document.
    xainfo.insertElement(0, 2, gpx);
    return xainfo;
  }

  /** Builds a GPX trkseg element. */
  private static PropertyRecord buildTrkSegGpx(final Track2 segment) {
      PropertyRecord result = null;
      // Returns null when getPoints gives null; the caller has already checked getPointCount() >
      // 0, so this is a second guard.
      Vector points = segment.getPoints();
      if (points != null) { // has points
        // create trkseg
        result = new PropertyRecord();
        result.setCategory("trkseg");
        // for points
        int pointCount = points.size();
        for (int j = 0; j < pointCount; j++) { // for points
          // Every element of the vector must be a TimedPoint, otherwise the cast throws
          // ClassCastException.
          TimedPoint point = (TimedPoint)points.elementAt(j);
          result.appendElement(2, buildTrkPointGpx(point));
        }
      }
      return result;
  }

  /** Builds a GPX trkpt element. */
  private static PropertyRecord buildTrkPointGpx(final TimedPoint point) {
    PropertyRecord result = null;
    // A null point yields a null record, which the segment loop still appends.
    if (point != null) {
        result = new PropertyRecord();
        result.setCategory("trkpt");
        result.putEntry(null, "lat", String.valueOf(point.lat));
        result.putEntry(null, "lon", String.valueOf(point.lon));
        result.appendElement(2, elevationElement(point.alt));
        result.appendElement(2, timeElement(point.timestamp));
    }
    return result;
  }

  /** Creates a GPX file data object from route. */
  public final static XmlDocumentParser buildRouteGpx(final Route route) {
    XmlDocumentParser xainfo = new XmlDocumentParser();
    String encoding = "ISO-8859-1";
    xainfo.setXmlVersion(encoding);
    xainfo.setStandalone(Boolean.TRUE);
    Route curRoute = route;
    PropertyRecord rte = null;
    if (curRoute != null) {
      rte = new PropertyRecord();
      rte.setCategory("rte");
      PropertyRecord rteName = rte.createElement(null, "name");
      rteName.appendElement(5, curRoute.getName());
      rte.appendElement(2, rteName);
      // for points
      for (int j = 0; j < curRoute.size(); j++) { // for points
        TimedPoint point = curRoute.getPoint(j);
        rte.appendElement(2, buildRtePointGpx(point));
      }
    }
    // create <gpx></gpx> for route
    PropertyRecord gpx = new PropertyRecord();
    gpx.setCategory("gpx");
    gpx.putEntry(null, "version", "1.1");
    gpx.putEntry(null, "creator", "Example Geo Ltd. - http://www.examplegeo.example");
    gpx.putEntry(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    gpx.putEntry(null, "xmlns", "http://www.topografix.com/GPX/1/1");
    gpx.putEntry(null, "xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
    gpx.putEntry(null, "xmlns:tracker", "http://www.examplegeo.example");
    gpx.appendElement(2, rte);
    xainfo.insertElement(0, 2, gpx);
    return xainfo;
  }

  /** Builds a GPX rtept element. */
  private static PropertyRecord buildRtePointGpx(final TimedPoint point) {
    PropertyRecord result = null;
    if (point != null) {
      result = new PropertyRecord();
      result.setCategory("rtept");
      result.putEntry(null, "lat", String.valueOf(point.lat));
      result.putEntry(null, "lon", String.valueOf(point.lon));
      result.appendElement(2, elevationElement(point.alt));
      result.appendElement(2, timeElement(point.timestamp));
    }
    return result;
  }

  /** Creates a GPX file data object from a target/waypoint. */
  public final static XmlDocumentParser buildWaypointGpx(final Target target) {
    XmlDocumentParser xainfo = new XmlDocumentParser();
    String encoding = "ISO-8859-1";
    xainfo.setXmlVersion(encoding);
    xainfo.setStandalone(Boolean.TRUE);
    Target curPoint = target;
    PropertyRecord wpt = null;
    // The lat and lon attributes are set first. The children are then appended as ele, time, name
    // and extensions, which is the child order the GPX 1.1 schema requires for wpt.
    if (curPoint != null) {
      wpt = new PropertyRecord();
      wpt.setCategory("wpt");
      PropertyRecord trkName = wpt.createElement(null, "name");
      trkName.appendElement(5, curPoint.getName());
      PropertyRecord wEle = wpt.createElement(null, "ele");
      // getPosition() is called again for each coordinate, so it must return a non-null point
      // here.
      wEle.appendElement(4, (String.valueOf(curPoint.getPosition().alt)));
      wpt.putEntry(null, "lat", String.valueOf(curPoint.getPosition().lat));
      wpt.putEntry(null, "lon", String.valueOf(curPoint.getPosition().lon));
      wpt.appendElement(2, wEle);
      wpt.appendElement(2, timeElement(curPoint.getTimestamp()));
      wpt.appendElement(2, trkName);
      // Each record inside the extensions is set up the same way: a setName and addExtra pair with
      // "tracker", then its category, then its text.
      PropertyRecord wptExt = new PropertyRecord();
      wptExt.setName("tracker");
      wptExt.addExtra("tracker", "tracker");
      wptExt.setCategory("WaypointExtension");
      PropertyRecord targetType = new PropertyRecord();
      targetType.setName("tracker");
      targetType.addExtra("tracker", "tracker");
      targetType.setCategory("TargetType");
      targetType.appendElement(4, Integer.toString(curPoint.getType()));
      wptExt.appendElement(2, targetType);
      // The phone number and icon are written only when they are non-null. The target type and
      // location auth are always written.
      if (curPoint.getPhoneNumber() != null) {
        PropertyRecord phoneNum = new PropertyRecord();
        phoneNum.setName("tracker");
        phoneNum.addExtra("tracker", "tracker");
        phoneNum.setCategory("TargetPhoneNumber");
        phoneNum.appendElement(4, curPoint.getPhoneNumber());
        wptExt.appendElement(2, phoneNum);
      }
      if (curPoint.getIconName() != null) {
        PropertyRecord icon = new PropertyRecord();
        icon.setName("tracker");
        icon.addExtra("tracker", "tracker");
        icon.setCategory("TargetIcon");
        icon.appendElement(4, curPoint.getIconName());
        wptExt.appendElement(2, icon);
      }
      PropertyRecord locAuth = new PropertyRecord();
      locAuth.setName("tracker");
      locAuth.addExtra("tracker", "tracker");
      locAuth.setCategory("TargetLocationAuth");
      // getLocationAuth() is converted with String.valueOf, so its Java string form is what
      // appears in the document.
      locAuth.appendElement(4, (String.valueOf(curPoint.getLocationAuth())));
      wptExt.appendElement(2, locAuth);
      PropertyRecord extensions = new PropertyRecord();
      extensions.setCategory("extensions");
      extensions.appendElement(2, wptExt);
      wpt.appendElement(2, extensions);
    }
    // create <gpx></gpx> for waypoint
    PropertyRecord gpx = new PropertyRecord();
    gpx.setCategory("gpx");
    gpx.putEntry(null, "version", "1.1");
    gpx.putEntry(null, "creator", "Example Geo Ltd. - http://www.examplegeo.example");
    gpx.putEntry(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    gpx.putEntry(null, "xmlns", "http://www.topografix.com/GPX/1/1");
    gpx.putEntry(null, "xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
    gpx.putEntry(null, "xmlns:tracker", "http://www.examplegeo.example");
    gpx.appendElement(2, wpt);
    xainfo.insertElement(0, 2, gpx);
    return xainfo;
  }

  /** Builds a GPX time element. */
  private final static PropertyRecord timeElement(final long timestamp) {
    PropertyRecord timeElement = new PropertyRecord();
    timeElement.setCategory("time");
    // The text is the formatTime output for the raw timestamp, in the yyyy-MM-ddTHH:mm:ssZ layout.
    timeElement.appendElement(4, formatTime(timestamp));
    return timeElement;
  }

  /** Builds a GPX ele element. */
  private static PropertyRecord elevationElement(final double elevation) {
    PropertyRecord eleElement = new PropertyRecord();
    eleElement.setCategory("ele");
    // String.valueOf(double) always keeps a decimal point, so an elevation of 100 is written as
    // "100.0" and 12.5 as "12.5".
    eleElement.appendElement(4, String.valueOf(elevation));
    return eleElement;
  }

  /**
  * Prints the XML element of the specified type and point.
  */
  public final static void printPoint(final PrintStream stream, final int type, final TimedPoint point) {
    // A null stream prints nothing, and so does a type other than 1, 3 or 6. The point itself is
    // not null-checked.
    if (stream != null) {
      switch (type) {
        // The leading spaces differ by type (wpt at 0, rtept at 1, trkpt at 2, and children 2
        // deeper). This matches the indentation printTag uses for gpx, rte/trk and trkseg.
        case 1: // waypoint
          stream.println(new StringBuffer("<wpt lat=\"").append(point.lat).append(
            "\" lon=\"").append(point.lon).append("\">").toString());
          stream.println(new StringBuffer("  <ele>").append(point.alt).append(
            "</ele>").toString());
          stream.println(new StringBuffer("  <time>").append(formatTime(point.timestamp)).append(
            "</time>").toString());
          stream.println("</wpt>");
          break;
        case 3: // route point
          stream.println(new StringBuffer(" <rtept lat=\"").append(point.lat).append(
            "\" lon=\"").append(point.lon).append("\">").toString());
          stream.println(new StringBuffer("   <ele>").append(point.alt).append(
            "</ele>").toString());
          stream.println(new StringBuffer("   <time>").append(formatTime(point.timestamp)).append(
            "</time>").toString());
          stream.println(" </rtept>");
          break;
        case 6: // track point
          stream.println(new StringBuffer("  <trkpt lat=\"").append(point.lat).append(
            "\" lon=\"").append(point.lon).append("\">").toString());
          stream.println(new StringBuffer("    <ele>").append(point.alt).append(
            "</ele>").toString());
          stream.println(new StringBuffer("    <time>").append(formatTime(point.timestamp)).append(
            "</time>").toString());
          stream.println("  </trkpt>");
          break;
      }
    }
  }

  /**
  * Prints the XML element of the specified type.
  */
  public final static void printTag(final PrintStream stream, final int type, final boolean starttag) {
    // Only types 0, 2, 4 and 5 print anything; starttag selects the opening or the closing tag.
    if (stream != null) {
      switch (type) {
        case 0: // gpx
          if (starttag) {
            // This root tag carries only version and creator, without the xmlns and schemaLocation
            // attributes that the build methods put on their gpx root.
            stream.println("<gpx version=\"1.1\" creator=\"Example Geo Ltd. - http://www.examplegeo.example\">");
          } else {
            stream.println("</gpx>");
          }
          break;
        case 2: // route
          if (starttag) {
            stream.println(" <rte>");
          } else {
            stream.println(" </rte>");
          }
          break;
        case 4: // track
          if (starttag) {
            stream.println(" <trk>");
          } else {
            stream.println(" </trk>");
          }
          break;
        case 5: // track segment
          if (starttag) {
            stream.println("  <trkseg>");
          } else {
            stream.println("  </trkseg>");
          }
          break;
      }
    }
  }

  /** Formats time according to GPX specification. */
  private static String formatTime(final long timestamp) {
    // The date fields come from the Calendar that MeasureFormat.getCalendar builds for the
    // timestamp.
    Calendar cal = MeasureFormat.getCalendar(timestamp);
    StringBuffer sb = new StringBuffer();
    sb.append(MeasureFormat.padInt(cal.get(Calendar.YEAR)));
    sb.append('-');
    // Calendar.MONTH is zero-based, so 1 is added to give the 1–12 month number used in the text.
    sb.append(MeasureFormat.padInt(cal.get(Calendar.MONTH) + 1));
    sb.append('-');
    sb.append(MeasureFormat.padInt(cal.get(Calendar.DATE)));
    sb.append('T');
    sb.append(MeasureFormat.padInt(cal.get(Calendar.HOUR_OF_DAY)));
    sb.append(':');
    sb.append(MeasureFormat.padInt(cal.get(Calendar.MINUTE)));
    sb.append(':');
    sb.append(MeasureFormat.padInt(cal.get(Calendar.SECOND)));
    // The trailing 'Z' is appended as a fixed character after the seconds.
    sb.append('Z');
    return sb.toString();
  }

}
