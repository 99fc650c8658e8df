package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Flag bits 0x1 lon, 0x2 lat, 0x4 alt, 0x8 index, 0x10 distance, 0x20 timestamp; 63 covers all
 * six.
 */
public final class TrackPoint2 extends BitFlags{

	public GeoPoint position = new GeoPoint(0.0D, 0.0D, 0.0D);
	public int index = -1;
	public double distance = 0.0D;
	public long timestamp = 0L;

	public TrackPoint2() {
		reset(63);
	}

	/**
	 * Zeroes each selected field and clears the same bits in flags; the index resets to 0, not to
	 * its initial -1.
	 */
	public final void reset(int paramInt) {
		if ((paramInt & 0x1) != 0) {
			this.position.lon = 0.0D;
		}
		if ((paramInt & 0x2) != 0) {
			this.position.lat = 0.0D;
		}
		if ((paramInt & 0x4) != 0) {
			this.position.alt = 0.0D;
		}
		if ((paramInt & 0x8) != 0) {
			this.index = 0;
		}
		if ((paramInt & 0x10) != 0) {
			this.distance = 0.0D;
		}
		if ((paramInt & 0x20) != 0) {
			this.timestamp = 0L;
		}
		this.flags &= (paramInt ^ 0xFFFFFFFF);
	}

	public final void copyFrom(TrackPoint2 paramTrackPoint) {
		this.flags = paramTrackPoint.flags;
		this.index = paramTrackPoint.index;
		this.distance = paramTrackPoint.distance;
		this.timestamp = paramTrackPoint.timestamp;
		this.position.copyFrom(paramTrackPoint.position);
	}

	public final String toString() {
		return this.position.toString();
	}

	/**
	 * Reads flags, lon/lat/alt, index, distance and timestamp in that order; doubles are stored as
	 * UTF strings, so a bad string throws NumberFormatException.
	 */
	public static final TrackPoint2 read(DataInputStream paramDataInputStream)
	throws IOException {
		TrackPoint2 p2 = new TrackPoint2();
		p2.flags = paramDataInputStream.readInt();
		p2.position = new GeoPoint(Double.parseDouble(paramDataInputStream
				.readUTF()), Double.parseDouble(paramDataInputStream.readUTF()),
				Double.parseDouble(paramDataInputStream.readUTF()));
		p2.index = paramDataInputStream.readInt();
		p2.distance = Double.parseDouble(paramDataInputStream.readUTF());
		p2.timestamp = paramDataInputStream.readLong();
		return p2;
	}
}
