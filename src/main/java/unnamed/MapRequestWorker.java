/*
 * Runs one minimum-priority thread that takes Request objects from a ten-slot RingBuffer, lets the
 * subclass fill an ActivationResponse in handleRequest, and hands a copy of that response to the
 * MapEngine listener on the request. enqueue feeds the queue and shares both the queue and
 * currentRequest with that thread, and stop ends the loop through a flag. After each enqueue and
 * each served request, the queue size is reported to callback through setZoom.
 */
package unnamed;

public abstract class MapRequestWorker implements Runnable {
    private RingBuffer queue = new RingBuffer(10);
    private Request currentRequest = null;
    private Thread thread = null;
    private MapEngine listener = null;
    GpsMapScreen callback;
    private boolean stopped = false;

    public MapRequestWorker(MapEngine listener, String name) {
        this.listener = listener;
        if (this.thread == null) {
            // The name given here prefixes every line written by log.
            this.thread = new Thread(this, name);
            this.thread.setPriority(1);
            this.stopped = false;
            this.thread.start();
        }

    }

    protected abstract void handleRequest(Request request, ActivationResponse response);

    public final boolean enqueue(Request mapRequest) {
        // Duplicates are rejected, including the request being served now. Equality is defined by
        // Request.
        if (!this.queue.contains(mapRequest) && !mapRequest.equals(this.currentRequest)) {
            // An object returned by put is treated as displaced from the queue and passed to the
            // listener's dispatchTile.
            Request dropped = (Request) this.queue.put(mapRequest);
            this.dispatchResult();
            if (dropped != null && this.listener != null) {
                this.listener.dispatchTile(dropped);
            }

            return true;
        } else {
            return false;
        }
    }

    public void run() {
        this.log("Thread started");

        while (!this.stopped) {
            try {
                while (!this.stopped) {
                    this.currentRequest = (Request) this.queue.take();
                    if (this.currentRequest != null) {
                        // Only requests whose pixelX equals the current ZoomLevel.revision are
                        // handled; others are logged and discarded without a listener call.
                        if (this.currentRequest.pixelX == ZoomLevel.revision) {
                            ActivationResponse response = new ActivationResponse();
                            this.handleRequest(this.currentRequest, response);
                            // Codes 0 and 12 are not logged; any other code logs the request, the
                            // code and the cause.
                            if (response.errCode != 0 && response.errCode != 12) {
                                this.log((new StringBuffer("service(): Request: ")).append(this.currentRequest).toString());
                                this.log("service(): Returned error:");
                                this.log((new StringBuffer("service(): - code: ")).append(response.errCode).append(" cause: ").append(response.errCause).toString());
                            }

                            Request request = this.currentRequest;
                            if (this.listener != null) {
                                // This is checked again after handleRequest, so a request whose
                                // pixelX stopped matching ZoomLevel.revision while it was handled
                                // is logged instead of delivered.
                                if (request.pixelX == ZoomLevel.revision) {
                                    // The listener receives a fresh ActivationResponse copied from
                                    // the local one and attached to the request as extras.
                                    request.extras = new ActivationResponse();
                                    request.extras.copyFrom(response);
                                    this.listener.handleTileRequest(request);
                                } else {
                                    this.log((new StringBuffer("service(): wrong map searchId: ")).append(String.valueOf(request.pixelX)).toString());
                                }
                            } else {
                                this.log("service(): no map listener");
                            }
                        } else {
                            this.log((new StringBuffer("service(): Request: ")).append(this.currentRequest).toString());
                            this.log((new StringBuffer("service(): - wrong map request searchId: ")).append(String.valueOf(this.currentRequest.pixelX)).toString());
                        }
                    } else {
                        this.log("service(): Request null");
                    }

                    // Clearing currentRequest lets enqueue accept an equal request again.
                    this.currentRequest = null;
                    this.dispatchResult();
                }
            } catch (Throwable e) {
                this.log(e.toString());
            }
        }

        this.listener = null;
        this.thread = null;
        this.log("Thread stopped");
    }

    /**
     * The loop checks the flag only between requests, so a request in progress still finishes; on
     * exit run clears listener and thread.
     */
    protected final void stop() {
        this.stopped = true;
        this.queue.clear();
    }

    private final void dispatchResult() {
        if (this.callback != null) {
            this.callback.setZoom(this.queue.size());
        }

    }

    /**
     * Logs only while the thread reference is set, so nothing is written after run has exited.
     */
    protected final void log(String message) {
        if (this.thread != null) {
            Log2.debug((new StringBuffer(String.valueOf(this.thread.getName()))).append(": ").append(message).toString());
        }

    }
}
