package unnamed;

/**
 * Main application events. Every model or submodule in the system can listen
 * to the event system and react depending on the current state.
 *
 */
public class AppEvent {

	/**
	 * Also used in toString as the key for an engine name.
	 */
	private int resultCode = 0;
	private int type = 0;
	private Object payload = null;
	
	/**
	 * Creates a new application wide event.
	 * @param type event type id
	 * @param obj optional payload
	 */
	public AppEvent(int type, Object obj) {
		this.type = type;
		this.payload = obj;
	}

	/**
	 * Returns the event type id.
	 * @return Event type id.
	 */
	public final int getType() {
		return type;
	}

	/**
	 * Returns the optional data payload.
	 * @return optional data payload, maybe <code>null</code>.
	 */
	public final Object getPayload() {
		return payload;
	}

	/**
	 * Used by internal modules to store internal process results.
	 * @param code Arbitrary return code.
	 */
	public final void setResultCode(final int code) {
		this.resultCode = code;
	}

	/**
	 * Used by event processors to found out if an operation was success- or unsuccessful.
	 * @return Internal module's return code.
	 */
	public final int getResultCode() {
		return this.resultCode;
	}

	/**
	 * Names the engine from resultCode, not from type.
	 */
	public final String toString() {
		return new StringBuffer()
					.append(EngineManager.getEngineName(this.resultCode))
					.append(" event (").append(this.type).append(")")
					.toString();
	}
}
