package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class CardMenu extends MenuScreen {

  /** The static instance */
  private static CardMenu instance = null;

  private Vector cards = null;

  private final static int[] menuIds = { 9210,
      10491,
      10511,
  };

  private CardMenu(ViewBase context) {
    super(context, menuIds, Resources.getLocalisedString("MENUHEADER_NAVIGATION"));
  }

    /**
     * Returns the single menu instance
     * @param context
     * @return the single menu instance
     */
  public static BaseScreen3 getInstance(ViewBase context) {
    // Only one instance is kept. Later calls just swap in the new context.
    if (instance == null) {
      instance = new CardMenu(context);
    } else {
      instance.view = context;
    }
    return instance;
  }

  /** Called before the menu is shown */
  public void onShow() {
    // The list is rebuilt on every show, with the point of interest first and then the recent
    // targets that still resolve by name.
    super.onShow();

    // Clear the list
    header2.clearItems();
    if (cards != null) {
      cards.removeAllElements();
    } else {
      cards = new Vector(0, 1);
    }

    // Add recently viewed targets
    Enumeration names = TargetManager.getRecentTargets();
    EngineManager.getTargetEngine();
    Target poi = TargetManager.getPoiTarget();

    // Add the Point of Interest to the top of the list
    if (poi != null) {
        cards.addElement(poi);
    }

    String name = null;
    Target target = null;
    while (names.hasMoreElements()) {
        name = (String) names.nextElement();
        if (name == null) {
            continue;
        }
        // Add the Target to the list
        target = TargetManager.getTargetByName(name);
        if (target != null) {
            cards.addElement(target);
        }
    }

      // Menu item i corresponds to cards element i. onCommand relies on this, taking the command
      // id as an index into cards.
      for (int i = 0; i < cards.size(); i++) {
          target = (Target) cards.elementAt(i);
          if (target != null) {
              header2.addItem(target.toString(), true);
          }
      }
  }

  /** Called when the menu is hidden */
  public void onHide() {
    super.onHide();
    header2.clearItems();
    // Dropping the list on hide makes onCommand ignore commands until the next onShow.
    cards = null;
  }

  /** Tells whether a command is enabled */
  public boolean isCommandEnabled(int id) {
    return false;
  }

  /** Called when a command is selected */
  public void onCommand(int id) {
    // Ids at or beyond the list size are ignored. Negative ids are not checked.
    if (cards != null && id < cards.size()) {
      Target card = (Target) cards.elementAt(id);
      if (card != null) {
        EngineManager.getTargetEngine().setSelectedTarget(card);
        dispatchCommand(10000);
      }
    }
  }
}
