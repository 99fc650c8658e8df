package unnamed;

import java.util.Vector;

/**
* A screen listing the stored tracks to load onto the map.
*/
public final class TrackListScreen
extends ScreenBase {
	
	/**
	 * One shared instance; only the view is replaced on later calls.
	 */
	private static TrackListScreen instance = null;

	/** Commands of this event menu */
	private static final int[] commandIds = {0,
		16050,
		0
	};
	
	/** 
	* Lists of tracks being shown on the screen.<br>
	* The elements are arrays of strings whose second element
	* is the track name.
	*/
	private Vector tracks = null;
	
	private TrackListScreen(final ViewBase viewBase) {
		super(viewBase, commandIds, Resources.getLocalisedString("MENUITEM_LOAD_TRACKS_TO_MAP"));
		// Item 1 is the load command, which onShow and onCommand enable or disable.
		content.setItems(commandIds);
	}

	public static BaseScreen3 getInstance(final ViewBase viewBase) {
		if (instance == null) {
		  instance = new TrackListScreen(viewBase);
		} else {
		  instance.view = viewBase;
		}
		return instance;
	}

	/** 
	* First add information to the screen.
	*/
	public final void onShow() {
		scrollBar.clearItems();
    if (content != null) {
		  content.setItemEnabled(1, false); //Disable load command until some items are selected
    }
  
		// Update tracks from the track log engine
    tracks = EngineManager.getTrackLogEngine().getTracks();
    scrollBar.setEmptyText(Resources.getLocalisedString("TEXT_NO_TRACKS"));
    if (tracks != null) {
		  for (int i = 0; i < tracks.size(); i++) {
        String[] track;
        try {
          // Elements that are not String[] are skipped, but the checkbox index i then stops
          // matching the scroll bar item positions.
          track = (String[])tracks.elementAt(i);
        } catch (Exception e) {
          track = null;
        }
        if (track != null) {
		      // track[1] is assumed to exist and to be the name.
		      scrollBar.addItem(track[1], true);
          scrollBar.setSelected(i, false);
        }
		  }
    }

    // The items are filled in before the base class shows the screen.
    super.onShow();
	}

	/** Releases data used for displaying messages. */
	public final void onHide() {
    super.onHide();
		scrollBar.clearItems();
	}
	
	/** 
	* Invoked when the user selects or unselects an item.
	* The load command is only enabled if at least one item is selected.
	*/
	protected final void onCommand(final int index) {
	  // Toggle the current field from "checked" or "unchecked"
	  boolean flag = scrollBar.isChecked(index);
	  scrollBar.setSelected(index, !flag);
  
	  // Enable or disable the load command depending on number of checked items
	  int checkedItems = scrollBar.countSelected();
	  if (checkedItems > 0) {
		  if (content != null) {
				content.setItemEnabled(1, true);
      }
	  } else {
		  if (content != null) {
				content.setItemEnabled(1, false);
      }
	  }
	}

	/** Handles the command; returns true if it belongs to this screen. */
	public final boolean isCommandEnabled(final int commandId) {
	  boolean result = false;
	  int checkedItems = scrollBar.countSelected();
	  switch (commandId) {
		  case 16050: // load checked tracks
        if (checkedItems > 0) {
          Vector openedTracks = new Vector(0, 1);
          // Relies on the scroll bar index matching the track index.
          for (int i = 0; i < tracks.size(); i++) {
            if (scrollBar.isChecked(i)) {
              openedTracks.addElement(tracks.elementAt(i));
            }
          }
          EngineManager.getTrackLogEngine().postLoadTracks(openedTracks.elements());
          // After loading, control moves on through command 10010.
          dispatchCommand(10010);
        }
        // Returns true for 16050 even when nothing is checked and nothing is loaded.
        result = true;
        break;
	  }
	  return result;
	}
  
}
