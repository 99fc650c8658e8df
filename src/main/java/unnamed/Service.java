package unnamed;

public interface Service {
	/**
	 * reference identifies the request; ScreenFactory2 compares it with its stored alert id.
	 */
	void onResult(int reference,boolean success, String status);
}
