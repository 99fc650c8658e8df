package unnamed;

/**
 * The card payment server's answer: result code (0 ok), price in cents, tax rate in thousandths of
 * a percent and tax in cents.
 */
public final class PaymentResult {

    public final int resultCode;
    /**
     * Example: 499 is 4.99 in the main currency unit.
     */
    public final int price;
    /**
     * Example: 19000 is 19 percent.
     */
    public final int rate;
    public final int tax;

    public PaymentResult(int httpCode, int resultCode, int price, int rate, int tax) {
        this.resultCode = resultCode;
        this.price = price;
        this.rate = rate;
        this.tax = tax;
    }
}
