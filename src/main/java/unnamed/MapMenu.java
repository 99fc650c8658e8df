/*
 * Singleton screen holding a grid selector. Choosing an entry by command or by pointer sets the
 * current zoom index, recenters the map and dispatches 10010 to return. The view is cast to
 * MapScreen, so it must be one.
 */
package unnamed;

public final class MapMenu extends BaseScreen3
{
	private static MapMenu instance = null;
	
	private GridSelector selector;
	
	private MapMenu(ViewBase view)
	{
		super(view, Resources.getLocalisedString("MENUHEADER_MAPS"));
		selector = new GridSelector();
		addItem(selector);
	}
	
	/**
	 * The single instance is reused with only its view replaced, so the selector keeps its state.
	 */
	public static BaseScreen3 getInstance(ViewBase view)
	{
		if (instance == null)
		{
			instance = new MapMenu(view);
		}
		else
		{
			instance.view = view;
		}
		return instance;
	}
	
	public final void onCommand(int command)
	{
		// The command value is used directly as the zoom index.
		ZoomLevel.setCurrentIndex(command);
		((MapScreen)view).recenter();
		// Go back to map screen:
		dispatchCommand(10010);
	}
	
	public final void update()
	{
		super.update();
	}
	
	public final boolean pointerDragged(int x, int y)
	{
		// Acts on the pointer-up, using the selector's release test.
		if (selector.onPointerReleased(x, y))
		{
			// These are the same steps as onCommand, using the selector's value.
			ZoomLevel.setCurrentIndex(selector.getValue());
			((MapScreen)view).recenter();
			dispatchCommand(10010);
			return true;
		}
		return false;
	}
}
