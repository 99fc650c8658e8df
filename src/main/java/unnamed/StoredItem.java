package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A record that RecordPersister keeps in a record store: slot is its record id (-1 = not stored
 * yet) and key the store it belongs to (1 settings, 2 map levels, 3 messages).
 */
public abstract class StoredItem {
	private int slot = -1;
	/**
	 * -1 until the subclass sets its store, as Message2 sets 3.
	 */
	private int key = -1;

	public final int getSlot() {
		return slot;
	}

	public final void setSlot(int slot) {
		this.slot = slot;
	}

	public final int getKey() {
		return key;
	}

	public final void setKey(int key) {
		this.key = key;
	}

	/**
	 * Must read exactly the fields that writeState writes, in the same order.
	 */
	public abstract void readState(DataInputStream in) throws IOException;

	public abstract void writeState(DataOutputStream out) throws IOException;

	/**
	 * True when other stands for the same record (for example the same setting key).
	 */
	public abstract boolean matches(StoredItem other);

	/**
	 * True when this item is the record with the id valueId (a setting key, a level number).
	 */
	public abstract boolean accepts(int valueId);
}
