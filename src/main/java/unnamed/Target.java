package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A target: a device, friend, waypoint, mark, the own position or a route point. The flag word is
 * the type: 1 device, 2 friend, 4 waypoint, 8 mark, 16 own position, 32 route point, 128 created
 * from an SMS; 7 means any category and 63 all of them.
 *
 * The name is the file key (targets/<name>.gpx). The id is the first name ever set; copy() keeps
 * it and later renames do not change it, so a renamed copy still finds the track recorded for the
 * original. The label is what the user sees and falls back to the name; it is not stored in GPX.
 */
public class Target extends BitFlags {

    /** Fixes kept in a target's history. */
    private static final int HISTORY_SIZE = 50;

    /**
     * Set once, by the first non-null name. Afterwards only copy sets it.
     */
    private String id = null;
    private String name = null;
    private String label = null;
    private String phoneNumber = null;
    private String iconName = null;
    /** Never null: the origin (0,0) stands for "no position" (see hasPosition). */
    private GeoPoint position = new GeoPoint();
    private long timestamp = 0L;
    private boolean locationAuth = false;
    private boolean dirty = false;

    /** The newest fix; never null, an empty point until the first fix. */
    private TrackPoint2 lastTrackPoint = new TrackPoint2();
    /**
     * Created by the first fix and null until then.
     */
    private FixHistory history = null;

    /** The route this route point belongs to. */
    private Route route = null;

    /** The messages received from this target. */
    private Vector messages = null;

    /** Screen position cache of the map: set by setScreenPosition. */
    public int screenX = 0;
    public int screenY = 0;
    public boolean visible = false;

    public Target(int type) {
        this.flags = type;
    }

    public final int getType() {
        return this.flags;
    }

    public final void setType(int type) {
        this.flags = type;
    }

    public final String getId() {
        return this.id;
    }

    /** The name; a route point without one answers its route's name. */
    public final String getName() {
        if (this.name == null && this.route != null) {
            return this.route.getName();
        }
        return this.name;
    }

    /**
     * The first name set also becomes the id.
     */
    public final void setName(String name) {
        this.name = name;
        // A null first name leaves the id unset, so the next name still becomes the id.
        if (this.id == null) {
            this.id = name;
        }
    }

    public final boolean hasName() {
        // An empty name counts as no name.
        return this.name != null && this.name.length() > 0;
    }

    /**
     * The label, or the name when no label is set.
     */
    public final String getLabel() {
        if (this.label != null) {
            return this.label;
        }
        return getName();
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public String toString() {
        return getLabel();
    }

    public final String getPhoneNumber() {
        return this.phoneNumber;
    }

    public final void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public final boolean hasPhoneNumber() {
        return this.phoneNumber != null && this.phoneNumber.length() > 0;
    }

    public final GeoPoint getPosition() {
        return this.position;
    }

    public final void setPosition(GeoPoint position) {
        this.position = position;
    }

    /**
     * False when no position is set or it is the origin (0,0), which stands for "not set".
     */
    public final boolean hasPosition() {
        return this.position != null && !this.position.isOrigin();
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** Whether this target may locate us (the automatic reply to its position requests). */
    public final boolean getLocationAuth() {
        return this.locationAuth;
    }

    public final void setLocationAuth(boolean locationAuth) {
        this.locationAuth = locationAuth;
    }

    public final String getIconName() {
        return this.iconName;
    }

    public final void setIcon(String iconName) {
        this.iconName = iconName;
    }

    /**
     * The icon image of the icon name; a target without one (the own position) has the map's
     * target icon, as the menus and map buttons draw it unchecked. Null for an unknown name.
     */
    public final Image getIcon() {
        return UiResources.getTargetIcon(this.iconName != null ? this.iconName : "target_icon_901");
    }

    /**
     * The icon shown while this target is selected: the same icon.
     */
    public final Image getSelectedIcon() {
        return getIcon();
    }

    public final boolean isSearchable() {
        return true;
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    public final void markDirty() {
        this.dirty = true;
    }

    public final void markSaved() {
        this.dirty = false;
    }

    /**
     * A deep copy that keeps the id.
     */
    public Target copy() {
        Target t = new Target(this.flags);
        t.id = this.id;
        t.name = this.name;
        t.label = this.label;
        t.phoneNumber = this.phoneNumber;
        t.iconName = this.iconName;
        // A new point, so moving the copy does not move the original.
        t.position = (this.position != null) ? new GeoPoint(this.position) : null;
        t.timestamp = this.timestamp;
        t.locationAuth = this.locationAuth;
        t.dirty = this.dirty;
        // Copied into the copy's own point, not shared.
        t.lastTrackPoint.copyFrom(this.lastTrackPoint);
        if (this.history != null) {
            // Each point is added again as a new history of HISTORY_SIZE.
            t.history = new FixHistory(HISTORY_SIZE);
            for (int i = 0; i < this.history.size(); i++) {
                t.history.add(this.history.elementAt(i).getFix());
            }
        }
        // The route is shared, not copied.
        t.route = this.route;
        if (this.messages != null) {
            // A new Vector holding the same Message2 objects. Marking one read shows in both
            // targets.
            t.messages = new Vector(this.messages.size());
            for (int i = 0; i < this.messages.size(); i++) {
                t.messages.addElement(this.messages.elementAt(i));
            }
        }
        return t;
    }

    /**
     * Returns the warning for an empty name or a name another managed target (one with another
     * id) already has, ignoring case; null when the name can be used.
     */
    public final String checkName() {
        if (!hasName()) {
            return Resources.getLocalisedString("WARNING_TARGET_NAME_EMPTY");
        }
        // The lookup may return this very target, which the test below skips.
        Target other = TargetManager.getTargetByName(this.name);
        // Only a name in use counts: a renamed target still answers to its old name as its id.
        if (other != null && other != this && this.name.equalsIgnoreCase(other.name)
                && (other.id == null || !other.id.equals(this.id))) {
            return Resources.getLocalisedString("WARNING_TARGET_NAME_EXISTS");
        }
        return null;
    }

    /**
     * Returns WARNING_COORDINATES_NOT_SET when a target that needs a position has none. Devices
     * and friends (1, 2) report their position by message, so they may start without one.
     */
    public final String checkPosition() {
        if (!hasFlag(3) && !hasPosition()) {
            return Resources.getLocalisedString("WARNING_COORDINATES_NOT_SET");
        }
        return null;
    }

    // ---- motion: the newest fix and its history ----

    public final TrackPoint2 getLastTrackPoint() {
        return this.lastTrackPoint;
    }

    public final void setLastTrackPoint(TrackPoint2 point) {
        this.lastTrackPoint = point;
    }

    public final TrackPoint2 getLastFix() {
        return this.lastTrackPoint;
    }

    public final boolean hasHistory() {
        return this.history != null && this.history.size() > 0;
    }

    public final FixHistory getHistory() {
        return this.history;
    }

    /** Speed flag 16 of the newest fix; its distance field holds the speed in km/h. */
    public final boolean hasSpeed() {
        return this.lastTrackPoint != null && this.lastTrackPoint.hasFlag(16);
    }

    public final double getSpeed() {
        return hasSpeed() ? this.lastTrackPoint.distance : 0.0D;
    }

    /** Course flag 8 of the newest fix; its index field holds the course in degrees. */
    public final boolean hasBearing() {
        return this.lastTrackPoint != null && this.lastTrackPoint.hasFlag(8);
    }

    public final int getBearing() {
        return hasBearing() ? this.lastTrackPoint.index : 0;
    }

    /**
     * Takes a new fix: the newest fix, the history and, when the fix has a position (flags 1 and
     * 2), the position and the time.
     */
    public final void addFix(TrackPoint2 fix) {
        if (fix == null) {
            return;
        }
        // The fix is copied, so the caller may reuse its point. The same copy is both the newest
        // fix and the history entry.
        TrackPoint2 last = new TrackPoint2();
        last.copyFrom(fix);
        this.lastTrackPoint = last;
        // Only a fix with flags 1 and 2 moves the position. Any other fix still becomes the newest
        // fix and enters the history.
        if (fix.hasFlag(1) && fix.hasFlag(2)) {
            this.position = new GeoPoint(fix.position);
            // A time of 0 keeps the previous time.
            if (fix.timestamp > 0L) {
                this.timestamp = fix.timestamp;
            }
        }
        if (this.history == null) {
            this.history = new FixHistory(HISTORY_SIZE);
        }
        this.history.add(last);
    }

    /**
     * Copies the GPS engine's current fix into this target (used for the own position).
     */
    public final void refresh() {
        GpsEngineImpl gps = EngineManager.getGpsEngine();
        // With no engine or no current data, the target stays as it is.
        if (gps != null && gps.getCurrentGpsData() != null) {
            addFix(gps.getCurrentGpsData().position);
        }
    }

    // ---- route point ----

    public final Route getRoute() {
        return this.route;
    }

    public final void setRoute(Route route) {
        this.route = route;
    }

    public final boolean hasRoute() {
        return this.route != null;
    }

    /** True when the route has no next point left. */
    public final boolean isRouteDone() {
        // A target without a route also counts as done.
        return this.route == null || this.route.getCurrentPoint() == null;
    }

    // ---- map screen cache ----

    public final void setScreenPosition(int x, int y, boolean visible) {
        this.screenX = x;
        this.screenY = y;
        this.visible = visible;
    }

    /**
     * The state of the track recorded for this target (TrackLogEngine.getTrackState), 0 without
     * a track log engine or an id.
     */
    public final int getStatus() {
        TrackLogEngine engine = EngineManager.getTrackLogEngine();
        return (engine != null && this.id != null) ? engine.getTrackState(this.id) : 0;
    }

    // ---- messages ----

    /**
     * Keeps a message received from this target. A valid position report also becomes the
     * target's newest fix, with its speed (km/h) and heading when the message has them.
     */
    public final void addMessage(Message2 msg) {
        if (msg == null) {
            return;
        }
        if (this.messages == null) {
            // Starts empty and grows by one element at a time.
            this.messages = new Vector(0, 1);
        }
        this.messages.addElement(msg);
        // An invalid report or a plain text is kept but does not move the target.
        if (msg.valid && msg.fix != null) {
            TrackPoint2 fix = msg.fix.toWaypoint();
            // Flags 1 and 2 make addFix take the position.
            fix.setFlag(1 | 2 | 4 | 32, true);
            // -1 means not reported. A heading of 0 is kept.
            if (msg.heading >= 0) {
                fix.index = msg.heading;
                fix.setFlag(8, true);
            }
            // -1.0 means not reported. A speed of 0 is kept.
            if (msg.speed >= 0.0D) {
                fix.distance = msg.speed;
                fix.setFlag(16, true);
            }
            addFix(fix);
        }
    }

    /**
     * The number of messages from this target not yet read; drawn on the message icon.
     */
    public final int getPointCount() {
        int count = 0;
        if (this.messages != null) {
            for (int i = 0; i < this.messages.size(); i++) {
                if (!((Message2) this.messages.elementAt(i)).handled) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Forgets the messages kept from this target.
     */
    public final void clearPending() {
        if (this.messages != null) {
            // Only the list is emptied. The position and the history stay.
            this.messages.removeAllElements();
        }
    }

    /**
     * Starts a new fix history, so the answer to a new position request starts afresh.
     */
    public final void resetState() {
        if (this.history != null) {
            // The history object is kept and emptied. The newest fix and the position stay.
            this.history.clear();
        }
    }

    /**
     * Reads a target of the old binary targets.dat (migrated once to GPX). Layout: int type, UTF
     * name, UTF label, UTF phone number, UTF icon name (an empty string for none), then lon, lat
     * and alt as UTF numbers, long timestamp and boolean location permit.
     */
    public static Target readTarget(DataInputStream in) throws IOException {
        // Fields are read in the layout order. Any other order misreads everything after it.
        Target t = new Target(in.readInt());
        // setName here also sets the id.
        t.setName(emptyToNull(in.readUTF()));
        t.setLabel(emptyToNull(in.readUTF()));
        t.setPhoneNumber(emptyToNull(in.readUTF()));
        t.setIcon(emptyToNull(in.readUTF()));
        // The coordinates are stored as text. A malformed number throws NumberFormatException.
        double lon = Double.parseDouble(in.readUTF());
        double lat = Double.parseDouble(in.readUTF());
        double alt = Double.parseDouble(in.readUTF());
        t.setPosition(new GeoPoint(lon, lat, alt));
        t.setTimestamp(in.readLong());
        t.setLocationAuth(in.readBoolean());
        return t;
    }

    private static String emptyToNull(String s) {
        return (s == null || s.length() == 0) ? null : s;
    }
}
