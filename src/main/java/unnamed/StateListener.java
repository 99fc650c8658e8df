/*
 * Callback for a state change, passing a flag and an integer code.
 */
package unnamed;

public interface StateListener
{
	void onStateChanged(boolean stateFlag, int stateCode);
}
