/*
 * Thread-safe int queue on a fixed ring of 20 slots. One slot always stays empty, so it holds at
 * most 19 values. When put() makes head catch up with tail, the oldest value is dropped.
 */
package unnamed;

public final class IntRingBuffer {
	private int[] buffer = null;
	private int head = 0;
	private int tail = 0;

	public IntRingBuffer(int capacity) {
		this.buffer = new int[10 * 2];
	}

	public final synchronized void put(int item) {
		this.buffer[this.head] = item;
		this.head = ((this.head + 1) % this.buffer.length);
		if (this.head == this.tail) {
			this.buffer[this.tail] = 0;
			this.tail = ((this.tail + 1) % this.buffer.length);
		}
		notifyAll();
	}

	public final synchronized int take() {
		// Waits only once, so a wake-up that leaves the ring empty, for example after clear(),
		// makes take() return 0.
		if (this.tail == this.head) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		if (this.tail != this.head) {
			int value = this.buffer[this.tail];
			this.buffer[this.tail] = 0;
			this.tail = ((this.tail + 1) % this.buffer.length);
			return value;
		}
		return 0;
	}

	public final synchronized void clear() {
		while (this.tail != this.head) {
			this.buffer[this.tail] = 0;
			this.tail = ((this.tail + 1) % this.buffer.length);
		}
		notifyAll();
	}
}
