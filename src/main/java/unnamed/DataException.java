package unnamed;

/**
 * Thrown when a map server reply can not be turned into a tile (no connection object, no parent
 * layer for the tile). Not an IOException, so it does not narrow the server client's retry mask.
 */
public final class DataException extends Exception {

    /**
     * Carries only a message; no cause is attached.
     */
    public DataException(String message) {
        super(message);
    }
}
