package unnamed;

/** A record of six values read in order from a config reader */
public final class TrackRecord {
	public final String name;
	public final float distance;
	public final int rank;
	public final float speed;
	public final String url;
	public final String description;

	/**
	 * The six values must be read in exactly this order; a missing or non-numeric value makes the
	 * float or int parse throw.
	 */
	public TrackRecord(ConfigReader mapFile) {
		this.name = mapFile.nextValue();
		this.distance = Float.parseFloat(mapFile.nextValue());
		this.rank = Integer.parseInt(mapFile.nextValue());
		this.speed = Float.parseFloat(mapFile.nextValue());
		this.url = mapFile.nextValue();
		this.description = mapFile.nextValue();
	}
}
