/*
 * Plain holder for a fix's time, type, quality and satellite count.
 */
package unnamed;

public final class GpsFixData {
	public long timestamp = 0L;

	public int fixType = -1;

	public int fixQuality = -1;

	public int satelliteCount = -1;
}
