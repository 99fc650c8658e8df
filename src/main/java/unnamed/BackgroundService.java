/*
 * Runs a service on a single background thread fed by a priority queue of PrioritizedItem tasks,
 * and passes its events to the shared EventDispatcher. A subclass starts its loop with
 * startThread, queues work with addTask and takes it with nextTask, which blocks while the queue
 * is empty; purgeTasks drops queued work by code. shutdown sets the shutdown flag and notifies the
 * task queue, the thread object and this object's monitor, so a loop blocked in nextTask, waitFor
 * or awaitSignal can resume and see the flag. Events leave carrying the service id as their result
 * code.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public abstract class BackgroundService implements ActionHandler {
    private String tag = null;
    /**
     * Registered message handlers; addListener keeps nulls and duplicates out. The initial
     * capacity of 15 only sizes the Vector, which grows as needed.
     */
    private Vector listeners = new Vector(15);
    /**
     * Fetched once in the constructor; while it is null, fireEvent and sendEvent dispatch nothing.
     */
    private EventDispatcher eventHub = null;
    private int serviceId = 0;
    /**
     * Set by shutdown and cleared again when startThread creates a thread.
     */
    protected boolean shutdown = false;
    /**
     * Non-null while a thread exists; shutdown nulls it so a later startThread can create a new
     * one.
     */
    private Thread serviceThread = null;
    /**
     * Pending tasks in descending priority value; its own monitor guards every access and is the
     * object nextTask waits on.
     */
    private Vector tasks = new Vector(20);

    public BackgroundService(MessageHandler handler, int id) {
        this.serviceId = id;
        this.eventHub = EventDispatcher.getInstance();
        addListener(handler);
    }

    public abstract void setSuspended(boolean suspended);

    public abstract void setRunning(boolean running);

    /**
     * Does nothing while a thread already exists, so repeated calls start at most one thread; a
     * class named Worker gives the thread name "Worker-Service".
     */
    protected final void startThread(Runnable runnable) {
        if (this.serviceThread == null) {
            this.serviceThread = new Thread(runnable, new StringBuffer().append(toString()).append("-Service").toString());
            this.shutdown = false;
            this.serviceThread.start();
        }
    }

    protected final void shutdown() {
        // Second and later calls only log, until startThread runs again.
        if (this.shutdown) {
            log("already shut down");

            return;
        }

        log("shutting down...");

        this.shutdown = true;
        try {
            // Wakes one thread blocked in nextTask, which then returns, with null if nothing is
            // queued.
            synchronized (this.tasks) {
                this.tasks.notify();
            }
        } catch (Exception e) {
            log(new StringBuffer().append("tasks.notifyAll() EX: ").append(e.toString()).toString());
        }
        try {
            // If no thread was ever started the field is null, so this block throws and the catch
            // logs it.
            synchronized (this.serviceThread) {
                this.serviceThread.notify();
            }
        } catch (Exception e) {
            log(new StringBuffer().append("serviceThread.notify() EX: ").append(e.toString()).toString());
        }

        this.serviceThread = null;
        // Releases threads in waitFor or awaitSignal, which wait on this object's monitor.
        wakeAll();
    }

    protected final void purgeTasks(int code) {
        // The walk runs from the end so removing an element never shifts an index still to be
        // visited; the final notify wakes a waiting nextTask even when nothing was removed.
        synchronized (this.tasks) {
            PrioritizedItem task = null;
            // drops queued tasks with the given code
            for (int i = this.tasks.size() - 1; i >= 0; i--) {
                task = (PrioritizedItem) this.tasks.elementAt(i);
                if (task.getCode() == code) {
                    this.tasks.removeElementAt(i);
                }
            }
            this.tasks.notify();
        }
    }

    protected final void addTask(PrioritizedItem item) {
        synchronized (this.tasks) {
            int priority = item.getPriority();
            // Stays 0 for an empty queue.
            int index = 0;

            int i = 0;
            int size = this.tasks.size();
            // The loop steps back over trailing tasks whose priority is less than or equal to the
            // new one. Inserting 4 into [5,4,3] stops at index 1 and gives [5,4(new),4,3]; since
            // nextTask takes from the end, the lowest value runs first and equal values run in
            // arrival order.
            if (size > 0) {
                // keep the queue ordered by priority; tasks are taken from the end
                for (i = size; (i > 0) &&
                        (((PrioritizedItem) this.tasks.elementAt(i - 1)).getPriority() <= priority); i--) {
                }
                index = i;
            }

            this.tasks.insertElementAt(item, index);
            this.tasks.notify();
        }
    }

    protected final PrioritizedItem nextTask() {
        synchronized (this.tasks) {
            try {
                // Waits only once: a notify from purgeTasks or shutdown with nothing queued leaves
                // the queue empty, and the method then returns null.
                if (this.tasks.isEmpty()) {

                    this.tasks.wait();
                }
            } catch (Exception e) {
                // An interrupted or failed wait is logged and yields null.
                log(new StringBuffer().append("getNextTask - tasks.wait() EX: ").append(e.toString()).toString());

                return null;
            }

            PrioritizedItem task = null;
            int size = this.tasks.size();
            if (size > 0) {
                task = (PrioritizedItem) this.tasks.elementAt(size - 1);
                this.tasks.removeElementAt(size - 1);
            }

            log(new StringBuffer().append("task: ").append(task).toString());
            return task;
        }
    }

    /**
     * Timed pause on this object's monitor; wakeAll or shutdown ends it early, and an interrupt
     * ends it silently.
     */
    protected final synchronized void waitFor(long millis) {
        try {
            wait(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Blocks until wakeAll or shutdown notifies this object; an interrupt also ends it without
     * notice.
     */
    protected final synchronized void awaitSignal() {
        try {
            wait();
        } catch (InterruptedException e) {
        }
    }

    protected final synchronized void wakeAll() {
        notifyAll();
    }

    public final void addListener(MessageHandler handler) {
        // Null and already registered handlers are ignored, so each handler is held at most once.
        if ((this.listeners != null) && (handler != null) && (!this.listeners.contains(handler))) {
            this.listeners.addElement(handler);
        }
    }

    public final void removeListener(MessageHandler handler) {
        if ((this.listeners != null) && (handler != null) && (this.listeners.contains(handler))) {
            this.listeners.removeElement(handler);
        }
    }

    public final Enumeration listeners() {
        return this.listeners.elements();
    }

    protected final void fireEvent(AppEvent event) {
        // Stamps this service's id as the result code and dispatches through the hub
        // synchronously.
        if (this.eventHub != null) {
            event.setResultCode(this.serviceId);
            this.eventHub.dispatchSync(event);
        }

        // A type 3 event removes all listeners, even when no hub was available to dispatch it.
        if (event.getType() == 3) {

            this.listeners.removeAllElements();
        }
    }

    protected final void sendEvent(AppEvent event) {
        // Unlike fireEvent, this hands the event to post and never clears listeners; with no hub
        // the event is dropped.
        if (this.eventHub != null) {
            event.setResultCode(this.serviceId);
            this.eventHub.post(event);
        }
    }

    public void onConfirmation(int id, boolean confirmed, String text) {
    }

    /**
     * Caches the class name without its package, so a.b.Worker gives Worker; a name with no dot,
     * or with its only dot at index 0, stays whole.
     */
    public String toString() {
        if (this.tag == null) {
            this.tag = getClass().getName();
            if (this.tag.lastIndexOf('.') > 0) this.tag = this.tag.substring(this.tag.lastIndexOf('.') + 1);
        }
        return this.tag;
    }

    /**
     * Prefixes each message with toString, so lines read "Worker: message".
     */
    protected final void log(String message) {
        Log.log(new StringBuffer().append(toString()).append(": ").append(message).toString());
    }
}
