package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One SMS message: a position report (kind 100, "!LOC"), a position request (kind 200, "?LOC")
 * or any other text (kind -1). GpsSentenceParser fills the fix fields; RecordPersister keeps the
 * message in the store "MyWayOutMessages" (store key 3).
 */
public final class Message2 extends StoredItem {

    /**
     * writeState writes these with writeUTF, so address and body must be set before the message is
     * stored.
     */
    private String address = null;
    private String body = null;
    private String source = null;

    /** UTC time the message was received. */
    public long timestamp = 0;
    /** False when a position report could not be parsed. */
    public boolean valid = true;
    /** True once the message is read. */
    public boolean handled = false;
    /** 100 position report, 200 position request, -1 other text. */
    public int kind = -1;
    public int dialogId = -1;
    /**
     * -1 means not reported. Target.addMessage uses heading and speed only when they are not
     * negative.
     */
    public int battery = -1;
    public int heading = -1;
    public int signalQuality = -1;
    public int satellites = -1;
    /**
     * writeState does not write dialogId, partIndex or partCount, so a message read back from the
     * store has -1 in them.
     */
    public int partIndex = -1;
    public int partCount = -1;
    public double speed = -1.0d;
    public TimedPoint fix = null;
    /** The drift track points of a trailing "*E" record. */
    public Vector extraRecords = null;
    /** The target whose phone number sent the message, or null. */
    public Target target = null;
    /** Set when the message answers a request of ours. */
    public Object pending = null;

    /**
     * A message read back from the store; it was counted and shown when it arrived.
     */
    public Message2(int id) {
        // The record id in the message store. Key 3 marks the store.
        setSlot(id);
        setKey(3);
        handled = true;
    }

    /**
     * A newly received message. Its slot stays -1 until RecordPersister stores it.
     */
    public Message2(String address, String body, int kind, String source) {
        this.address = address;
        this.body = body;
        this.kind = kind;
        this.source = source;
        setKey(3);
    }

    public final String getAddress() {
        return address;
    }

    public final String getBody() {
        return body;
    }

    /** The port the message came from: "0", "16381" or null. */
    public final String getSource() {
        return source;
    }

    /** The target name, or the phone number when the sender is no target. */
    public final String getSender() {
        if (target != null) {
            return target.getName();
        }
        return address;
    }

    /** Local date and time of reception. */
    public final String getTimeLabel() {
        return MeasureFormat.formatDateTime(Settings.toLocalTime(timestamp));
    }

    /** The type flags of the sender's target, 0 for an unknown sender. */
    public final int getTargetType() {
        if (target != null) {
            return target.getType();
        }
        return 0;
    }

    /**
     * True when the sender is the target the map (infoView) or the compass shows now.
     */
    public final boolean accept(boolean infoView) {
        if (target == null) {
            return false;
        }
        if (infoView) {
            return target == TargetManager.getCurrentTarget();
        }
        return target == TargetManager.getSelectedTarget();
    }

    /**
     * Reads the fields in exactly the order writeState writes them, so the two methods must change
     * together.
     */
    public final synchronized void readState(DataInputStream in) throws IOException {
        address = in.readUTF();
        body = in.readUTF();
        source = in.readUTF();
        // An empty string stands for a null source (see writeState).
        if (source.length() == 0) {
            source = null;
        }
        kind = in.readInt();
        timestamp = in.readLong();
        valid = in.readBoolean();
        if (in.readBoolean()) {
            // Java evaluates arguments left to right, so lon and lat land in the order they were
            // written. Altitude is not stored, so a read-back fix has altitude 0.
            fix = new TimedPoint(in.readDouble(), in.readDouble(), 0.0d, in.readLong());
        }
        battery = in.readInt();
        heading = in.readInt();
        signalQuality = in.readInt();
        satellites = in.readInt();
        speed = in.readDouble();
        // The target is not stored. It is looked up again by phone number, so it is null when no
        // target matches now.
        target = TargetManager.findTargetBySuffix(address);
    }

    public final synchronized void writeState(DataOutputStream out) throws IOException {
        out.writeUTF(address);
        out.writeUTF(body);
        // writeUTF cannot take null, so a null source is written as "". readState turns it back
        // into null.
        out.writeUTF(source != null ? source : "");
        out.writeInt(kind);
        out.writeLong(timestamp);
        out.writeBoolean(valid);
        // This presence flag tells readState whether lon, lat and the fix time follow.
        out.writeBoolean(fix != null);
        if (fix != null) {
            out.writeDouble(fix.lon);
            out.writeDouble(fix.lat);
            out.writeLong(fix.timestamp);
        }
        out.writeInt(battery);
        out.writeInt(heading);
        out.writeInt(signalQuality);
        out.writeInt(satellites);
        out.writeDouble(speed);
    }

    /** The same message: same sender, text and time of reception. */
    public final boolean matches(StoredItem item) {
        if (item instanceof Message2) {
            Message2 m = (Message2) item;
            return m.timestamp == timestamp && m.body.equals(body) && m.address.equals(address);
        }
        return false;
    }

    /**
     * A message is found by its record id.
     */
    public final boolean accepts(int id) {
        return id == getSlot();
    }
}
