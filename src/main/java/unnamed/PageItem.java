/*
 * Singleton menu for one map layer with two commands: locate the layer's tile and show the info
 * view there, or ask to delete the layer. show reuses the instance, rebinds its view, and stores
 * the layer, name and tile count, but returns null without storing them when the layer or name is
 * null. A delete confirmation is tracked by the id returned from the alert. Only a positive answer
 * for that id submits the layer and name to the map engine, shows progress, resets the zoom,
 * recenters the map and dispatches a command.
 */
package unnamed;

public final class PageItem extends SmartMenu implements ActionHandler
{
    private static PageItem instance = null;

    private static final int[] ids =
    {
        0, 10101, 10111
    };

    private MapLayer layer = null;
    private String layerName = null;
    private int tileCount = 0;
    private int confirmId = -1;

    private PageItem(ViewBase a)
    {
        super(a, ids);
    }


    public static BaseScreen3 show(ViewBase a, MapLayer mapLayer, String name, int count)
    {
        if(instance == null)
        {
            instance = new PageItem(a);
        }
        else
        {
            // The view is rebound even when the input below is null, and in that case the previous
            // layer fields stay in place.
            instance.view = a;
        }

        if((mapLayer == null) || (name == null))
        {
            return null;
        }

        instance.layer = mapLayer;
        instance.layerName = name;
        instance.tileCount = count;

        return instance;
    }


    public final void onShow()
    {
        super.onShow();
        setTitle(layerName);
    }


    /**
     * Carries out the command rather than only testing it; the result tells whether it was
     * handled.
     */
    public final boolean isCommandEnabled(int command)
    {
        boolean result = false;

        if(command == 10101)
        {
            if(layer != null)
            {
                GeoPoint p = layer.locateTile(layerName);
                if(p != null)
                {
                    ViewManager.getInfoView().setLayer(layer);
                    ViewManager.getInfoView().showInfo(p);
                    result = true;
                }
            }
        }
        else if(command == 10111)
        {
            if(layer != null && layerName != null)
            {
                confirmId = DisplayQueue.pushAlert(this, Resources.getFormattedString("CONFIRM_DELETE_LAYER", layerName) + " " + Resources.getFormattedString("LAYER_TILE_AMOUNT", String.valueOf(tileCount)), null);
                result = true;
            }
        }

        return result;
    }


    public final void onConfirmation(int id, boolean result, String unused)
    {
        if(id == confirmId)
        {
            if(result)
            {
                if(layer != null && layerName != null)
                {
                    EngineManager.getMapEngine().submit(new Object[]
                    {
                        layer, layerName
                    });
                    DisplayQueue.pushTypedAlert(null, Resources.getLocalisedString("PROGRESS_REMOVING_LAYER"), 6);

                    ZoomLevel.setCurrentIndex(0);

                    // The bound view must be a MapScreen; any other view throws ClassCastException
                    // here.
                    MapScreen ms = (MapScreen)this.view;
                    ms.recenter();

                    dispatchCommand(10010);
                }
            }

            // The id is reset after both yes and no, so a repeated callback with the same id does
            // nothing.
            confirmId = -1;
        }
    }
}
