/*
 * Callback that receives a confirmation's reference number, success flag and status text.
 */
package unnamed;

public interface ActionHandler {
	void onConfirmation(int reference,boolean success, String status);
}
