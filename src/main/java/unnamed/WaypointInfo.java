/*
 * An immutable holder for a waypoint Target together with the name, title, selection state and url
 * given to its constructor.
 */
package unnamed;

public final class WaypointInfo
{
  private String title = null;
  private Target waypoint = null;
  private String name = null;
  private boolean selected = false;
  private String url = null;

  public WaypointInfo(Target waypoint, String name, String title, 
                      boolean selected, String url)
  {
    this.waypoint = waypoint;
    this.title = title;
    this.name = name;
    this.selected = selected;
    this.url = url;
  }

  public final String getTitle()
  {
    return title;
  }

  public final String getName()
  {
    return name;
  }

  public final Target getWaypoint()
  {
    return waypoint;
  }

  public final boolean isSelected()
  {
    return selected;
  }

  public final String getUrl()
  {
    return url;
  }

  public final String getDisplayName()
  {
    // The display name prefers the waypoint's own name; the stored name is used only when there is
    // no waypoint, so a null waypoint with the name "A" shows "A".
    if (waypoint != null)
    {
      return waypoint.getName();
    }
    return name;
  }
}
