/*
 * Runs one background thread that takes queued AppEvent objects off a ring buffer and hands each
 * one to every listener of the engine picked by the event's result code. post enqueues from any
 * thread, run drains the queue through dispatchSync, and dispatchSync can also be called directly.
 * getInstance creates and starts the thread on first use. Once shutdown has set the static stopped
 * flag, getInstance returns null and post only empties the queue.
 */
package unnamed;

import java.util.Enumeration;

public final class EventDispatcher extends Thread {

    /**
     * Stays null after shutdown, because getInstance will not build a new dispatcher while stopped
     * is set.
     */
    private static EventDispatcher instance = null;

    private static boolean stopped = false;

    private RingBuffer queue = null;

    private EventDispatcher(final String threadName) {
        super(threadName);
        queue = new RingBuffer(30);
    }

    public static EventDispatcher getInstance() {
        if (EventDispatcher.instance == null && !stopped) {
            EventDispatcher.instance = new EventDispatcher("EventDispatcher");
            EventDispatcher.instance.start();
        }
        return EventDispatcher.instance;
    }

    public static void shutdown() {
        stopped = true;
        // stopped is already true here, so this post clears the queue instead of enqueuing the
        // null.
        EventDispatcher.instance.post(null);
        EventDispatcher.instance = null;
    }

    public final void post(final AppEvent event) {
        if (!stopped) {
            queue.put(event);
        } else {
            queue.clear();
        }
    }

    /**
     * synchronized keeps direct callers and the dispatcher thread from running listeners at the
     * same time. A Throwable from any listener ends delivery of this event to the remaining
     * listeners; the log names the handler that was running.
     */
    public final synchronized void dispatchSync(final AppEvent event) {
        MessageHandler handler = null;
        try {
            final BackgroundService engine = EngineManager.getEngine(
                event.getResultCode()
            );
            final Enumeration list = engine.listeners();
            while (list.hasMoreElements()) {
                handler = (MessageHandler) list.nextElement();
                handler.handle(event);
            }
        } catch (final Throwable e) {
            Log2.log(
                "dispatchSyncEvent(): EventDispatcher Exception " + e
                    + " with " + event + " at " + handler
            );
        }
    }

    public final void run() {
        while (!stopped) {
            try {
                AppEvent event = null;
                // A Throwable escaping this inner loop is swallowed and the outer loop re-enters
                // it, so the thread ends only when stopped is set.
                while (!stopped) {
                    // Null results from take are skipped, so dispatchSync never sees a null event
                    // from the queue.
                    if ((event = (AppEvent) queue.take()) != null) {
                        dispatchSync(event);
                    }
                }
            } catch (final Throwable e) {
            }
        }
        // Cleanup runs only after shutdown; the queue field is null from here on.
        queue.clear();
        queue = null;
        System.gc();
    }

}
