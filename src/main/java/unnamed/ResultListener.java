package unnamed;

/**
 * Receives a payment provider's result: 1 ok, 2 cancel, 3 partial payment deleted, -1 and -2 fail.
 */
public interface ResultListener {
    /**
     * Negative codes are failures. The positive ones are the other outcomes.
     */
    void onResult(int result);
}
