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
		this.name = mapFile.readField();
		this.distance = Float.parseFloat(mapFile.readField());
		this.rank = Integer.parseInt(mapFile.readField());
		this.speed = Float.parseFloat(mapFile.readField());
		this.url = mapFile.readField();
		this.description = mapFile.readField();
	}
}
