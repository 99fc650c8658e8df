/*
 * Fixed-size circular FIFO shared between threads: put() never blocks and, once the buffer is
 * full, drops and returns the oldest item, while take() waits for an item. head indexes the oldest
 * item and tail the next free slot; equal indices mean empty, so capacity n holds at most n - 1
 * items.
 */
package unnamed;

/**
 * Simple ring buffer.
 */
public final class RingBuffer {
	private Object[] items = null;
	private int tail = 0;
	private int head = 0;

	public RingBuffer(int capacity) {
		this.items = new Object[capacity];
	}

	public final synchronized boolean contains(Object item) {
		int length = 0;
		if ((length = this.size()) > 0) {
			for(int i = 0; i < length; i++) {
				if (this.items[(this.head + i + this.items.length) % 
						this.items.length].equals(item)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	public final synchronized Object put(Object item) {
		Object out = null;
		this.items[this.tail] = item;
		this.tail = (this.tail + 1) % this.items.length;
		// With capacity 3, after a and b tail is 2; putting c wraps tail to 0, which equals head,
		// so a is evicted and returned and head moves to 1.
		if (this.tail == this.head) {
			out = this.items[this.head];
			this.items[this.head] = null;
			this.head = (this.head + 1) % this.items.length;
		}
		this.notifyAll();
		return out;
	}

	public final synchronized Object take() {
		// Waits only once; if the buffer is still empty on waking (after an interrupt or clear()),
		// take() returns null.
		if (this.head == this.tail) {
			try {
				this.wait();
			} catch (InterruptedException ie) {
			}
		}
		if (this.head != this.tail) {
			Object out = this.items[this.head];
			this.items[this.head] = null;
			this.head = (this.head + 1) % this.items.length;
			return out;
		}
		return null;
	}

	public final int size() {
		return (this.tail - this.head + this.items.length) % this.items.length;
	}

	public final synchronized void clear() {
		while (this.head != this.tail) {
			this.items[this.head] = null;
			this.head = (this.head + 1) % this.items.length;
		}
		this.notifyAll();
	}
}
