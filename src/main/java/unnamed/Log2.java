package unnamed;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The application log: the startup log (mwstart.log) and later the runtime log of the data folder.
 * It is separate from Log, the message log. Without an output stream, entries go to System.out
 * until disable() is called.
 */
public final class Log2 {
	private static Log2 instance = null;
	/**
	 * One lock guards both creating the instance and using the stream, so entries from different
	 * threads do not interleave.
	 */
	private static final Object lock = new Object();

	private PrintStream stream = null;
	private boolean startup = false;
	private boolean disabled = false;

	private Log2() {
	}

	public static Log2 getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new Log2();
			}
			return instance;
		}
	}

	/**
	 * Sends the log to output, closing the previous one. startup marks the startup log, whose
	 * entries are also echoed to System.out.
	 */
	public final void setOutput(OutputStream output, boolean startup) {
		// A null output is ignored and the current stream is kept.
		if (output != null) {
			synchronized (lock) {
				if (stream != null) {
					stream.flush();
					stream.close();
				}
				stream = new PrintStream(output);
				this.startup = startup;
				// A new output turns logging back on after disable().
				disabled = false;
			}
		}
	}

	/**
	 * Stops logging; the stream is flushed and released.
	 */
	public final void disable() {
		synchronized (lock) {
			if (stream != null) {
				stream.flush();
				// Unlike close(), the stream is dropped without closing. After disable(), entries
				// are discarded instead of going to System.out.
				stream = null;
			}
			disabled = true;
		}
	}

	public final void close() {
		synchronized (lock) {
			if (stream != null) {
				stream.flush();
				stream.close();
				stream = null;
			}
		}
	}

	public final boolean isOpen() {
		// Read without the lock, so the answer can be stale when another thread changes the
		// output.
		return stream != null;
	}

	public final boolean isEnabled() {
		return stream != null;
	}

	public final void error(String message) {
		log("ERROR: " + message);
	}

	public static void log(String message) {
		Log2 log = getInstance();
		synchronized (lock) {
			if (log.stream != null) {
				log.stream.println(message);
				// Each entry is flushed at once, so none waits in the buffer.
				log.stream.flush();
				if (log.startup) {
					System.out.println(message);
				}
			} else if (!log.disabled) {
				System.out.println(message);
			}
		}
	}

	public static void debug(String message) {
		log(message);
	}

	public static void write(String message) {
		log(message);
	}
}
