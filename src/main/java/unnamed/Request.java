/*
 * Holds the state of one map request: a geographic point, its column and row on a tiled layer,
 * bounds, and links to a zoom filter, route entry, layer and activation data. copyFrom takes
 * settings from another request while this one keeps its identity and position, and equals
 * identifies requests by id, pixelX and screen coordinates.
 */
package unnamed;

public final class Request {
    public int stateIdle = 1;

    public int requestId = 2;

    public int pixelX = 0;

    public int screenX = 0;
    public int screenY = 0;

    public GeoPoint position = null;

    public int minX = 0;
    public int minY = 0;
    public int maxX = 0;
    public int maxY = 0;

    public ZoomLevel filter = null;

    public RouteEntry preferences = null;

    public MapLayer projection = null;

    public boolean enabled = false;

    public ActivationResponse extras = null;

    private int lastKey = -1;

    public Request(GeoPoint point) {
        this.position = new GeoPoint(point);
    }

    /**
     * Copies bounds, filter, projection, enabled, extras and lastKey; requestId, stateIdle,
     * pixelX, screen coordinates, position and preferences keep their own values, and when other
     * has no extras this request keeps its existing ones.
     */
    public final void copyFrom(Request other) {
        this.maxY = other.maxY;
        this.maxX = other.maxX;
        this.minY = other.minY;
        this.minX = other.minX;
        this.filter = other.filter;
        this.projection = other.projection;
        this.enabled = other.enabled;
        if (other.extras != null) {
            this.extras = new ActivationResponse();
            this.extras.copyFrom(other.extras);
        }
        this.lastKey = other.lastKey;
    }

    /**
     * Without a tiled layer the previous screen coordinates stay.
     */
    public final void updateScreenPosition(MapLayer layer) {
        if ((layer != null) && (layer.hasTiles())) {
            this.screenX = layer.columnOf(this.position);
            this.screenY = layer.rowOf(this.position);
        }
    }

    /**
     * Shows the layer id, or ???? when no projection is set.
     */
    public final String toString() {
        if (this.projection != null) {
            return new StringBuffer().append("Request [").append(this.requestId).append("/").append(this.projection.layerId).append("] <")
                    .append(this.screenX).append(",").append(this.screenY).append(">").toString();
        }
        return new StringBuffer().append("Request [").append(this.requestId).append("/????] <").append(this.screenX)
                .append(",").append(this.screenY).append(">").toString();
    }

    /**
     * Position, bounds and linked objects play no part in equality.
     */
    public final boolean equals(Object obj) {
        if ((obj == null) || (!(obj instanceof Request))) return false;
        Request other = (Request) obj;
        if ((this.requestId == other.requestId) && (this.pixelX == other.pixelX) &&
                (this.screenX == other.screenX) && (this.screenY == other.screenY))
            return true;
        return false;
    }
}
