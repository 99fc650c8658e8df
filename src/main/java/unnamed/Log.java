/*
 * Static logger guarded by one lock. It writes each message as a line to a PrintStream wrapped
 * around the stream given to setOutput, flushing after every line. Until an output is set, or
 * after disable, messages are dropped.
 */
package unnamed;

import java.io.OutputStream;
import java.io.PrintStream;

public final class Log {
	private static int counter = 0;
	private static PrintStream stream = null;
	private static Object lock = new Object();

	/**
	 * A null output is ignored and the current stream stays in use. Otherwise the previous stream
	 * is flushed and closed before it is replaced.
	 */
	public static final void setOutput(OutputStream output) {
		if (output != null) {
			synchronized (lock) {
				if (stream != null) {
					stream.flush();
					stream.close();
				}
				stream = new PrintStream(output);
			}
		}
	}

	public static final void disable() {
		synchronized (lock) {
			if (stream != null) {
				// Written while the stream is still open, so this note is the last line. The lock
				// is re-entrant, so this nested call does not block.
				log("Logging disabled");
				stream.flush();
				stream.close();
				stream = null;
			}
		}
	}

	public static final void log(String message) {
		synchronized (lock) {
			if (stream != null) {
				stream.println(message);
				counter = 0;
				stream.flush();
			}
		}
	}
}
