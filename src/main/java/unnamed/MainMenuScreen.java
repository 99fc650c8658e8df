/*
 * The main menu view: a PagedItemList of fixed item ids centred over a full-screen gradient image,
 * with key bindings taken from idTable. onLayout rebuilds the background for the current screen
 * size and centres the menu, drawContent paints only that background, and pause queues engine
 * loading before passing control to the base view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends ViewBase
{
  private static final int[] typeIds = new int[] { 9010, 9030, 
    9020, 9060, 10010, 10020, 9100, 9050, 9580 };

  /**
   * Rows of four ints that the constructor assigns as keyBindings.
   */
  private static final int[][] idTable = new int[][]
  { 
    new int[] { 21, 0, 10010, 0 }, 
    new int[] { 22, 0, 9060, 0 }, 
    new int[] { 23, 0, 9180, 0 }, 
    new int[] { 24, 0, 9050, 0 }, 
    new int[] { 26, 0, 9080, 0 }, 
    new int[] { 27, 0, 0, 0 }, 
    new int[] { 29, 0, 9090, 0 }, 
    new int[] { 12, 0, 9100, 0 }, 
    new int[] { 10, 0, 0, 10620 }
  };
  private ImageWidget map = null;
  private PagedItemList menu = null;

  public MainMenuScreen()
  {
    keyBindings = idTable;
    leftKeyId = 1060;
    fireKeyId = 1060;
    rightKeyId = 1010;

    menu = new PagedItemList();
    menu.setItems(typeIds);

    map = new ImageWidget(UiResources.getGradientImage(getScreenWidth(), 
                          getScreenHeight()), 3);
    map.setBackground(UiResources.getColor(804));

    addItem(menu);
  }

  public final void onLayout()
  {
    // The gradient is recreated at each layout so it always matches the current screen size.
    map = new ImageWidget(
        UiResources.getGradientImage(getScreenWidth(), getScreenHeight()), 
        3);
    map.setBackground(UiResources.getColor(804));
    map.setBounds(0, 0, getScreenWidth(), getScreenHeight());

    int h = viewBottom - contentOffset;
    int menuHeight = menu.measure(h, getScreenWidth());
    // The menu is centred in the space below contentOffset: with viewBottom 300, contentOffset 40
    // and menu height 200, h is 260, margin is 30 and the menu starts at y 70.
    int margin = (h - menuHeight) / 2;
    menu.disableCycling(false);
    menu.setBounds(0, contentOffset + margin, getScreenWidth(), menuHeight);
    menu.onKeyPressed(3);

    // Setting 33 chooses where the status bar leaves room for the soft-key buttons: on the
    // right, on the left, or nowhere.
    switch (Settings.getInt(33))
    {
    case 1:
      mapView.setRightOffset(pagerBar.getWidth2());
      break;
    case 2:
      mapView.setLeftOffset(pagerBar.getWidth2());
      break;
    default:
      mapView.setRightOffset(0);
      break;
    }
  }

  public final void initBuffer()
  {
    super.initBuffer();
    mapView.onEnter(3, 
                     Resources.getFormattedString("HEADER_MAIN", 
                     AppDataStore.appProductName));
  }

  public final void drawContent(Graphics g)
  {
    if (map != null)
    {
      map.paint(g);
    }
  }

  public final void pause()
  {
    if (resumable)
    {
      // The confirm alert is queued only when setting 37 is on and no dialog is pending; clearing
      // 37 afterwards makes it a one-time prompt. In every other case checkClock2 runs with the
      // current time instead.
      if (Settings.getBoolean(37)
          && pendingDialogId == -1)
      {
        pendingDialogId = 
          DisplayQueue.pushAlert(this, 
                                 Resources.getLocalisedString(
                                 "CONFIRM_GO_TO_MAP"), null);
        Settings.setBoolean(37, false);
      }
      else
      {
        EngineManager.checkClock2(Settings.now());
      }
      DisplayQueue.pushTypedAlert(null, Resources.getLocalisedString(
          "PROGRESS_LOADING_PLEASE_WAIT"), 
          6);
      EngineManager.getLineEngine().requestLoad();
      // Tracks are loaded only when the target engine reports it has loaded.
      if (EngineManager.getTargetEngine().isLoaded() == true)
      {
        EngineManager.getTrackLogEngine().loadTracks();
      }
    }
    // The base pause runs last, after the alerts and load requests have been queued.
    super.pause();
  }
}
