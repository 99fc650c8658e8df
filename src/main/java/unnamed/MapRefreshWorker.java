package unnamed;

// Using a background thread avoids display delays while images
// are downloading.

/**
 * Tile request processor that runs in a background thread
 */
final class MapRefreshWorker extends Thread {
 
  private MapEngine owner;
  /** True if the thread is ready to process a request */
  private boolean ready;
  /** The new map tile request to process */
  private Request request;
  
  /**
   * Creates a worker
   * @param owner
   */
  private MapRefreshWorker(MapEngine owner) {
    this.owner = owner;
    this.ready = false;
    this.request = null;
  }
  
  /**
   * Signals that a new request is available for processing
   */ 
  public final synchronized void signal() {
    // A signal that arrives while no one is waiting is kept in ready, so it is not lost.
    ready = true;
    notify();
  }

  /**
   * Returns when a new request is available. If a request is present,
   * ready is set to false and the method returns true. If a request is not
   * pending, the method returns false. This method waits for a signal
   * if no request is pending.
   * @return true if a request is ready
   */
  private final synchronized boolean awaitRequest() {
    // Wait for a new request
    if (!ready) {
      try {
        wait();
      } catch (InterruptedException ie)
      {
        //Ignore Exception
      }
    }
    // If ready, initialize new request
    if (ready) {
      // The request is built from the client's state at wakeup time. Several signals sent before
      // that are merged into one request.
      request = new Request(MapEngine.getClient(owner).position);
      request.copyFrom(MapEngine.getClient(owner));
      ready = false;
      return true;
    }
    // Not ready, fail
    return false;
  }

  // Runnable interface
  public final void run() {
    // The loop continues while isRunning(owner) returns false and ends once it returns true. A
    // Throwable is reported without stopping the thread.
    while (!MapEngine.isRunning(owner)) {
      try {
        // Refresh tiles when a new request is received.
        if (awaitRequest()) {
          MapEngine.updateTile(owner, MapEngine.currentMap(owner), request);
        }
      } catch (Throwable e) {
        MapEngine.showMessage(owner, "MAPRefreshThread - run() EX: " + e.toString());
      }
    }
  }

  /**
   * Creates a worker for the given engine
   * @param owner
   * @param unused
   */
  MapRefreshWorker(MapEngine owner, MapRefreshWorker unused) {
    this(owner);
  }
}
