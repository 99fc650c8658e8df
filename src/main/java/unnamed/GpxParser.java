/*
 * Converts a parsed GPX tree of PropertyRecord nodes into the app's objects. parseGpx builds a
 * GpxData holding a Route or a TrackRecorder plus a list of Targets, parseWaypoint fills a
 * caller's Target from the first wpt, and getRouteName reads the first named rte or trk. The
 * public methods walk the children of the gpx root and pass single point nodes to the private
 * helpers, which read the lon and lat attributes and the time and ele children. parseTime and
 * parseElevation each read only the first non-null string of a node, and no method keeps state
 * between calls.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public final class GpxParser
{
  private GpxParser()
  {
  }

  /**
   * Fills a GpxData from the first rte or trk child of the gpx root, plus every wpt child. A
   * null input or a root that is not named gpx yields an empty result.
   */
  public static final GpxData parseGpx(XmlDocumentParser data)
  {
    // Holds the last name string read; it is reset before each rte or trk so one element's name
    // never names another.
    String name = null;
    GpxData result = new GpxData();
    // This loop runs at most once; each break is an early exit to the single return.
    while (data != null)
    {
      PropertyRecord root = data.getRootElement();
      if (root == null)
      {
        break;
      }
      if (!root.getCategory().equalsIgnoreCase("gpx"))
      {
        break;
      }
      // Children are read in document order. wpt nodes before the first rte or trk are collected,
      // but the break that follows a route or track ends this loop, so nothing after it is read.
      for (int i = 0 ; i < root.size(); i++)
      {
        PropertyRecord node;
        if ((node = root.getElement(i)) == null)
        {
          continue;
        }
        if (node.getCategory().equalsIgnoreCase("rte"))
        {
          PropertyRecord rte = node;
          Route route = null;
          name = null;
          // This inner loop also runs once and ends at the break below.
          while (rte != null && rte.getCategory().equalsIgnoreCase("rte"))
          {
            for (int j = 0; j < rte.size(); j++)
            {
              PropertyRecord child;
              if ((child = rte.getElement(j)) == null)
              {
                continue;
              }
              if (child.getCategory().equalsIgnoreCase("name"))
              {
                // The name is the first non-null string of the name element.
                for (int k = 0; k < child.size(); k++)
                {
                  if (child.getString(k) != null)
                  {
                    name = child.getString(k);
                    break;
                  }
                }
                // A route takes the first name only if no point has created it yet; when points
                // come first, it keeps the name "Route" and later names are ignored.
                if (route == null && name != null)
                {
                  route = new Route(name);
                }
              }
              else if (child.getCategory().equalsIgnoreCase("rtept") 
                       || child.getCategory().equalsIgnoreCase("trkpt"))
              {
                TimedPoint route_point = parseTrackPoint(child);
                if (route_point != null)
                {
                  if (route == null)
                  {
                    route = new Route("Route");
                  }
                  route.addPoint(route_point);
                }
              }
            }
            break;
          }
          // result.route is null when the rte yields neither a name nor a parsable point, and flag
          // 1 is raised only for a real route.
          result.route = route;
          if (route != null)
          {
            result.setFlag(1, true);
          }
          break;
        }
        if (node.getCategory().equalsIgnoreCase("trk"))
        {
          PropertyRecord trk = node;
          TrackRecorder placemark = null;
          name = null;
          while (trk != null && trk.getCategory().equalsIgnoreCase("trk"))
          {
            for (int j = 0; j < trk.size(); j++ )
            {
              PropertyRecord child;
              if ((child = trk.getElement(j)) == null)
              {
                continue;
              }
              if (child.getCategory().equalsIgnoreCase("name"))
              {
                for (int k = 0; k < child.size(); k++)
                {
                  if (child.getString(k) != null)
                  {
                    name = child.getString(k);
                    break;
                  }
                }
                // Naming follows the route rule: the first name counts only if no trkseg has
                // created the track yet.
                if (placemark == null && name != null)
                {
                  placemark = new TrackRecorder(name);
                }
              }
              else if (child.getCategory().equalsIgnoreCase("trkseg"))
              {
                // A trkseg that appears before any name creates a track named "Track".
                if (placemark == null)
                {
                  placemark = new TrackRecorder("Track");
                }
                TrackRecorder placemark2 = placemark;
                PropertyRecord child2 = child;
                if (child != null && placemark2 != null
                    && child2.getCategory().equalsIgnoreCase("trkseg"))
                {
                  // The segment's points are gathered first because only after the whole trkseg is
                  // scanned is it known whether they go into a timed segment or a newly appended
                  // one.
                  Vector track = new Vector(0, 1);
                  // -1 while no trksegstart was seen; the points then go into a new segment
                  int index = -1;
                  long long1 = 0;
                  for (int k = 0; k < child2.size(); k++)
                  {
                    PropertyRecord child3;
                    if ((child3 = child2.getElement(k)) == null)
                    {
                      continue;
                    }
                    if (child3.getCategory().equalsIgnoreCase("rtept") ||
                        child3.getCategory().equalsIgnoreCase("trkpt"))
                    {
                      TimedPoint route_point2 = parseTrackPoint(child3);
                      if (route_point2 != null)
                      {
                        track.addElement(route_point2);
                      }
                      continue;
                    }
                    if (child3.getCategory().equalsIgnoreCase("trksegstart"))
                    {
                      // The number is parsed with Long.parseLong; a non-numeric value throws
                      // NumberFormatException out of parseGpx, as nothing here catches it. A later
                      // trksegstart replaces index, so a stop applies to the latest start.
                      long1 = Long.parseLong(child3.getString(0));
                      index = placemark2.insertSegmentByTime(long1);
                      continue;
                    }
                    // A stop that comes before any start is skipped because index is still -1.
                    if (child3.getCategory().equalsIgnoreCase("trksegstop") &&
                        index != -1)
                    {
                      long1 = Long.parseLong(child3.getString(0));
                      placemark2.setSegmentEnd(long1, index);
                    }
                  }
                  // Without a start time the points go into a freshly appended segment in document
                  // order, by index; with one they are handed to insertPoint, which is called
                  // without the segment index.
                  if (index == -1)
                  {
                    index = placemark2.appendSegment();
                    for (int k = 0, m = track.size(); k < m; k++)
                    {
                      TimedPoint route_point2 = (TimedPoint) track.elementAt(k);
                      if (route_point2 != null)
                      {
                        placemark2.insertPointAt(index, route_point2);
                      }
                    }
                  }
                  else
                  {
                    for (int k = 0, m = track.size(); k < m; k++)
                    {
                      TimedPoint route_point2 = (TimedPoint) track.elementAt(k);
                      if (route_point2 != null)
                      {
                        placemark2.insertPoint(route_point2);
                      }
                    }
                  }
                }
              }
            }
            break;
          }
          // As with routes, flag 2 is raised only when a track was actually created.
          result.track = placemark;
          if (placemark != null)
          {
            result.setFlag(2, true);
          }
          break;
        }
        if (node.getCategory().equalsIgnoreCase("wpt"))
        {
          // The list and flag 4 are created on the first wpt node, even if that node then fails to
          // parse.
          if (result.waypoints == null)
          {
            result.waypoints = new Vector();
            result.setFlag(4, true);
          }
          Target waypoint;
          // contains relies on Target's equals, so duplicate waypoints by that test are kept
          // only once.
          if ((waypoint = parseWaypointNode(node)) != null &&
              !result.waypoints.contains(waypoint))
          {
            result.waypoints.addElement(waypoint);
          }
        }
      }
      break;
    }
    return result;
  }

  /**
   * Fills target from the first wpt under a gpx root. It returns true once that wpt is read, and
   * also when data is null, the root is missing or not gpx, or no wpt exists, in which cases
   * target is left untouched. It returns false only when reading the wpt throws, and any fields
   * set before the failure stay on target.
   */
  public static final boolean parseWaypoint(XmlDocumentParser data, Target target)
  {
    String s = null;
    double lon = 0.0;
    double lat = 0.0;
    boolean result = true;
    while (data != null)
    {
      PropertyRecord node = data.getRootElement();
      if (node == null)
      {
        break;
      }
      if (!node.getCategory().equalsIgnoreCase("gpx"))
      {
        break;
      }
      for (int i = 0; i < node.size(); i++)
      {
        PropertyRecord child;
        if ((child = node.getElement(i)) == null)
        {
          continue;
        }
        if (child.getCategory().equalsIgnoreCase("wpt"))
        {
          try
          {
            // lon and lat are attributes of the wpt; a missing or malformed value throws and is
            // caught below.
            s = child.valueFor(null, "lon");
            lon = Double.parseDouble(s);
            s = child.valueFor(null, "lat");
            lat = Double.parseDouble(s);
            if (target.hasFlag(16))
            {
              target.setPosition(new GeoPoint(lon, lat, 0.0D));
            }
            else
            {
              target.setPosition(new GeoPoint(lon, lat, 0.0D));
            }
            for (int j = 0; j < child.size(); j++)
            {
              if (child.getElement(j) == null)
              {
                continue;
              }
              if (child.getElement(j).getCategory().equalsIgnoreCase("time"))
              {
                if (target.hasFlag(16))
                {
                  target.setTimestamp(parseTime(child.getElement(j)));
                }
                else
                {
                  target.setTimestamp(parseTime(child.getElement(j)));
                }
              }
              else if (child.getElement(j).getCategory().equalsIgnoreCase("ele"))
              {
                // An ele child replaces the position, keeping the same lon and lat and adding the
                // altitude.
                if (target.hasFlag(16))
                {
                  target.setPosition(
                      new GeoPoint(lon, lat, Double.parseDouble(child.getElement(j).getString(0))));
                }
                else
                {
                  target.setPosition(new GeoPoint(lon, lat, 
                                     Double.parseDouble(child.getElement(j).getString(0))));
                }
              }
              else if (child.getElement(j).getCategory().equalsIgnoreCase("extensions"))
              {
                PropertyRecord extensions = null;
                PropertyRecord child2 = child.getElement(j);
                int size = 0;
                for (int k = 0; k < child2.size(); k++)
                {
                  if (child2.getElement(k) != null)
                  {
                    PropertyRecord child3 = child2.getElement(k);
                    String category = child3.getCategory();
                    if (category.equalsIgnoreCase("tracker:WaypointExtension"))
                    {
                      extensions = child3;
                    }
                  }
                }
                // Among the extension children, the last tracker:WaypointExtension found is used.
                // If there is none, the exception raised here is caught below and the method
                // returns false.
                size = extensions.size();
                for (int k = 0; k < size; k++)
                {
                  PropertyRecord extension;
                  if ((extension = extensions.getElement(k)) == null)
                  {
                    continue;
                  }
                  String category = extension.getCategory();
                  if (category == null)
                  {
                    continue;
                  }
                  if (category.equalsIgnoreCase("tracker:TargetType"))
                  {
                    target.setType( Integer.parseInt(extension.getString(0)));
                  }
                  else if (category.equalsIgnoreCase("tracker:TargetPhoneNumber"))
                  {
                    target.setPhoneNumber(extension.getString(0));
                  }
                  else if (category.equalsIgnoreCase("tracker:TargetIcon"))
                  {
                    target.setIcon(extension.getString(0));
                  }
                  else if (category.equalsIgnoreCase("tracker:TargetLocationAuth"))
                  {
                    String s2 = extension.getString(0);
                    // Location authorisation is true only for the text "true", in any case.
                    target.setLocationAuth(s2 != null && s2.equalsIgnoreCase("true"));
                  }
                }
              }
              else if (child.getElement(j).getCategory().equalsIgnoreCase("desc"))
              {
                // desc supplies the phone number only when none is set yet. A TargetPhoneNumber
                // from an earlier extensions element is kept, while a later one overwrites the
                // number taken from desc.
                if (target.getPhoneNumber() == null)
                {
                  target.setPhoneNumber(child.getElement(j).getString(0));
                }
              }
              else if (child.getElement(j).getCategory().equalsIgnoreCase("sym"))
              {
                target.setIcon(child.getElement(j).getString(0));
              }
              else if (child.getElement(j).getCategory().equalsIgnoreCase("type"))
              {
                // type is parsed as an int; a non-numeric value makes the method return false.
                target.setType( Integer.parseInt(child.getElement(j).getString(0)));
              }
              else if (child.getElement(j).getCategory().equalsIgnoreCase("name"))
              {
                target.setName(child.getElement(j).getString(0)); 
              }
            }
            return true;
          }
          catch (NumberFormatException exNum)
          {
            result = false;
          }
          catch (Exception ex)
          {
            result = false;
          }
          break;
        }
      }
      break;
    }
    return result;
  }

  /**
   * Returns a TimedPoint for an rtept or trkpt node. It returns null for any other node, when
   * size3 is below 2, or when lon, lat, time or ele fails to parse. Altitude and timestamp stay 0
   * unless ele or time children supply them.
   */
  private static TimedPoint parseTrackPoint(PropertyRecord record)
  {
    TimedPoint point = null;
    double lat = 0.0;
    // This loop runs once; the breaks give a single exit to the return.
    while (record != null)
    {
      if (!record.getCategory().equalsIgnoreCase("rtept")
          && !record.getCategory().equalsIgnoreCase("trkpt"))
      {
        break;
      }
      if (record.size3() < 2)
      {
        break;
      }
      try
      {
        String str;
        str = record.valueFor(null, "lon");
        double lon = Double.parseDouble(str);
        str = record.valueFor(null, "lat");
        lat = Double.parseDouble(str);
        point = new TimedPoint(lon, lat, 0.0, 0L);
        for (int i = 0; i < record.size(); i++)
        {
          PropertyRecord child;
          if ((child = record.getElement(i)) == null)
          {
            continue;
          }
          if (child.getCategory().equalsIgnoreCase("time"))
          {
            point.timestamp = parseTime(child);
          }
          else if (child.getCategory().equalsIgnoreCase("ele"))
          {
            point.alt = parseElevation(child);
          }
        }
        break;
      }
      catch (NumberFormatException exNum)
      {
        point = null;
        break;
      }
      catch (Exception ex)
      {
        point = null;
        break;
      }
    }
    return point;
  }

  /**
   * Builds a Target constructed with 4, with its position taken from the lon and lat attributes
   * plus the altitude from ele, its name and time from children, and a fixed icon. It returns null
   * when size3 is below 2 or when any value fails to parse.
   */
  private static Target parseWaypointNode(PropertyRecord record)
  {
    Target waypoint = null;
    String lon = null;
    GeoPoint location = null;
    while (record != null)
    {
      if (record.size3() < 2)
      {
        break;
      }
      try
      {
        waypoint = new Target(4);
        location = new GeoPoint();
        lon = record.valueFor(null, "lon");
        location.lon = Double.parseDouble(lon);
        lon = record.valueFor(null, "lat");
        location.lat = Double.parseDouble(lon);
        for (int i = 0; i < record.size(); i++)
        {
          PropertyRecord child;
          if ((child = record.getElement(i)) == null)
          {
            continue;
          }
          // The name tag is matched case-sensitively here, unlike the other tags, so an element
          // written as "Name" is skipped.
          if (child.getCategory().equals("name"))
          {
            waypoint.setName(child.getString(0));
          }
          else if (child.getCategory().equalsIgnoreCase("time"))
          {
            waypoint.setTimestamp(parseTime(child));
          }
          else if (child.getCategory().equalsIgnoreCase("ele"))
          {
            location.alt = parseElevation(child);
          }
        }
        // The position is set after the loop so that an ele child read anywhere in it is included.
        waypoint.setPosition(location);
        waypoint.setIcon("target_icon_900");
        break;
      }
      catch (NumberFormatException ex)
      {
        waypoint = null;
        break;
      }
      catch (Exception exNum)
      {
        waypoint = null;
        break;
      }
    }
    return waypoint;
  }

  /**
   * Reads the first non-null string as an ISO 8601 time by fixed character positions: year 0-3,
   * month 5-6, day 8-9, hour 11-12, minute 14-15, second 17-18. It returns milliseconds since the
   * epoch in GMT. A string of 19 or fewer characters, or a node with no string, gives 0. Anything
   * after position 19, such as a zone suffix or fraction, is ignored, so the time is always read
   * as GMT. Non-digits throw NumberFormatException to the caller.
   */
  private static final long parseTime(PropertyRecord record)
  {
    long val = 0L;
    boolean exit = false;
    for (int i = 0; i < record.size() && exit == false; i++)
    {
      if (record.getString(i) != null)
      {
        String date = record.getString(i);
        if (date.length() > 19)
        {
          Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
          int year = Integer.parseInt(date.substring(0, 4));
          int month = Integer.parseInt(date.substring(5, 7));
          int day = Integer.parseInt(date.substring(8, 10));
          int hour = Integer.parseInt(date.substring(11, 13));
          int minute = Integer.parseInt(date.substring(14, 16));
          int second = Integer.parseInt(date.substring(17, 19));
          cal.set(Calendar.YEAR, year);
          // The month is clamped into the calendar's zero-based range: 0 maps to January, 13 to
          // December, and 7 to value 6.
          if (month < 1)
          {
            cal.set(Calendar.MONTH, Calendar.JANUARY);
          }
          else if (month < 13)
          {
            cal.set(Calendar.MONTH, month - 1);
          }
          else
          {
            cal.set(Calendar.MONTH, Calendar.DECEMBER);
          }
          cal.set(Calendar.DAY_OF_MONTH, day);
          cal.set(Calendar.HOUR_OF_DAY, hour);
          cal.set(Calendar.MINUTE, minute);
          cal.set(Calendar.SECOND, second);
          cal.set(Calendar.MILLISECOND, 0);
          val = cal.getTime().getTime();
        }
        // Only the first non-null string is examined, even when it is too short to parse.
        exit = true;
      }
    }
    return val;
  }

  /**
   * Returns the first non-null string of the node as a double, or 0 when the record is null or
   * holds no string; a malformed number throws NumberFormatException to the caller.
   */
  private static final double parseElevation(PropertyRecord record)
  {
    double val = 0.0D;
    if (record != null)
    {
      boolean exit = false;
      for (int i = 0; i < record.size() && exit == false; i++)
      {
        if (record.getString(i) != null)
        {
          val = Double.parseDouble(record.getString(i));
          exit = true;
        }
      }
    }
    return val;
  }

  /**
   * Returns the name of the first rte or trk child that has a name element, using that element's
   * first non-null string. An rte or trk without a name is skipped in favour of the next one. It
   * returns "" for null data, a missing or non-gpx root, or when no name is found.
   */
  public static final String getRouteName(XmlDocumentParser data)
  {
    String val = null;
    if (data != null)
    {
      PropertyRecord root = data.getRootElement();
      if (root != null)
      {
        if (root.getCategory().equalsIgnoreCase("gpx"))
        {
          for (int i = 0; i < root.size(); i++)
          {
            PropertyRecord record;
            if ((record = root.getElement(i)) == null)
            {
              continue;
            }
            if (record.getCategory().equalsIgnoreCase("rte") 
                || record.getCategory().equalsIgnoreCase("trk"))
            {
              for (int j = 0; j < record.size(); j++)
              {
                PropertyRecord child;
                if ((child = record.getElement(j)) == null)
                {
                  continue;
                }
                if (child.getCategory().equalsIgnoreCase("name"))
                {
                  for (int k = 0; k < child.size(); k++)
                  {
                    if (child.getString(k) != null)
                    {
                      val = child.getString(k);
                      break;
                    }
                  }
                  // Returning here stops at the first name element, and gives null when that
                  // element holds no string.
                  return val;
                }
              }
            }
          }
          val = "";
        }
        else
        {
          val = "";
        }
      }
      else
      {
        val = "";
      }
    }
    else
    {
      val = "";
    }
    return val;
  }
}
