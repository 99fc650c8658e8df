package unnamed;

import java.util.Vector;

/**
 * What GpxParser.parseGpx read from one GPX document. The flags tell which parts were found:
 * 1 a route (rte), 2 a track (trk), 4 waypoints (wpt).
 */
public final class GpxData extends BitFlags {

    /** The route of the first rte, or null. */
    public Route route = null;

    /** The track of the first trk, or null. */
    public TrackRecorder track = null;

    /** The waypoints (Target), or null when the document has no wpt. */
    public Vector waypoints = null;
}
