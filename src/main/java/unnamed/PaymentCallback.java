package unnamed;

/**
 * Receives the end of a purchase started with PaymentManager.start: 1 paid, 0 failed, 3 cancelled.
 */
public interface PaymentCallback {
    /**
     * SelectableForm goes back to its item list whatever the result.
     */
    void onResult(int result);
}
