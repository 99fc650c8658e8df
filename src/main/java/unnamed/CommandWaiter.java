package unnamed;

/**
 * Created once when PaymentManager starts; it holds nothing.
 */
public final class CommandWaiter {
}
