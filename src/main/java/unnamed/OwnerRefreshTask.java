package unnamed;

import java.util.TimerTask;

// Wake up repeatedly while track logs are loaded,
// but sleep after all track logs have been closed

/**
 * A task that repeatedly posts updates for the tracks this engine owns
 */
final class OwnerRefreshTask extends TimerTask {
  private TrackLogEngine owner;
  
  /**
   * Creates the timer task
   * @param owner
   */
  public OwnerRefreshTask(TrackLogEngine owner) {
    this.owner = owner;
  }

  /**
   * Reposts all the tracks and reschedules itself
   */
  public final void run() {
    TrackRecorder curTrack = null;
    // Only tracks whose getWidth() returns 4 are reposted. Null entries in the list are skipped.
    for (int i = 0; i < TrackLogEngine.getLoadedTracks().size(); i++) {
      curTrack = (TrackRecorder) TrackLogEngine.getLoadedTracks().elementAt(i);
      if (curTrack != null && curTrack.getWidth() == 4) {
        // Update track logs every 15 seconds
        owner.postTrackDisplay(curTrack);
      }
    }

    // Cancel after each refresh attempt
    TrackLogEngine.getTimerTask().cancel();
    TrackLogEngine.setTimerTask(null);
      
    // Wake up later if track logs still exist
    if (TrackLogEngine.getLoadedTracks().size() > 0) {
      TrackLogEngine.setTimerTask(new OwnerRefreshTask(owner));
      TrackLogEngine.getTimer().schedule(TrackLogEngine.getTimerTask(), 
        15000L);
    }
  }
}
