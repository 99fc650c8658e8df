/*
 * Holds an ordered list of TrackPoint objects with two scale values that start at 50 and are
 * restored by reset.
 */
package unnamed;

import java.util.Vector;

public final class RoutePath extends BitFlags {
  public Vector points = new Vector(12);
  public double scaleX = 50;
  public double scaleY = 50;
  
  public final void reset() {
    clear();
    scaleX = 50.0;
    scaleY = 50.0;
    points.removeAllElements();
  }
  
  /**
   * Each point is copied into a new TrackPoint, so later changes to either path's points do not
   * affect the other.
   */
  public final void copyFrom(RoutePath other) {
    this.flags = other.flags;
    this.scaleX = other.scaleX;
    this.scaleY = other.scaleY;
    points.removeAllElements();
    for (int i = 0; i < other.points.size(); i++) {
      TrackPoint p = new TrackPoint();
      p.copyFrom((TrackPoint) other.points.elementAt(i));
      points.addElement(p);
    }
  }
}
