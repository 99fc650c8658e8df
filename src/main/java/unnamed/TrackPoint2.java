/*
 * Track point holding a GeoPoint position, an index, a distance and a timestamp, plus the flags
 * inherited from BitFlags. reset() zeroes the fields chosen by a bit mask and clears the matching
 * flag bits. copyFrom() takes another point's values, and read() builds a point from a
 * DataInputStream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TrackPoint2 extends BitFlags{

	public GeoPoint position = new GeoPoint(0.0D, 0.0D, 0.0D);
	public int index = -1;
	public double distance = 0.0D;
	public long timestamp = 0L;

	public TrackPoint2() {
		// 63 sets all six mask bits, so index ends at 0 rather than its -1 initializer.
		reset(63);
	}

	/**
	 * Mask bits: 0x1 lon, 0x2 lat, 0x4 alt, 0x8 index, 0x10 distance, 0x20 timestamp. The same
	 * bits are cleared in flags, since mask ^ 0xFFFFFFFF equals ~mask. Example: reset(0x3) zeroes
	 * lon and lat and clears flag bits 0 and 1.
	 */
	public final void reset(int mask) {
		if ((mask & 0x1) != 0) {
			this.position.lon = 0.0D;
		}
		if ((mask & 0x2) != 0) {
			this.position.lat = 0.0D;
		}
		if ((mask & 0x4) != 0) {
			this.position.alt = 0.0D;
		}
		if ((mask & 0x8) != 0) {
			this.index = 0;
		}
		if ((mask & 0x10) != 0) {
			this.distance = 0.0D;
		}
		if ((mask & 0x20) != 0) {
			this.timestamp = 0L;
		}
		this.flags &= (mask ^ 0xFFFFFFFF);
	}

	public final void copyFrom(TrackPoint2 other) {
		this.flags = other.flags;
		this.index = other.index;
		this.distance = other.distance;
		this.timestamp = other.timestamp;
		// Position goes through GeoPoint.copyFrom rather than reference assignment, so this point
		// keeps its own GeoPoint.
		this.position.copyFrom(other.position);
	}

	public final String toString() {
		return this.position.toString();
	}

	/**
	 * Stream order: int flags, three UTF decimal strings passed in order to the GeoPoint
	 * constructor, int index, UTF distance, long timestamp. A malformed number throws
	 * NumberFormatException.
	 */
	public static final TrackPoint2 read(DataInputStream in)
	throws IOException {
		TrackPoint2 p2 = new TrackPoint2();
		p2.flags = in.readInt();
		p2.position = new GeoPoint(Double.parseDouble(in
				.readUTF()), Double.parseDouble(in.readUTF()),
				Double.parseDouble(in.readUTF()));
		p2.index = in.readInt();
		p2.distance = Double.parseDouble(in.readUTF());
		p2.timestamp = in.readLong();
		return p2;
	}
}
