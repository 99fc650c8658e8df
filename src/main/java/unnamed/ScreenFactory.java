/*
 * Singleton menu for setting a position by hand. A coordinate editor is filled from the info view,
 * the GPS fix or the selected target, and command 1030 passes the edited point to the GPS engine.
 * create reuses the instance and only rebinds its view. update refreshes the icon provider, the
 * item list and the editor value before the base update runs.
 */
package unnamed;

public final class ScreenFactory extends SmartMenu
{
    private static ScreenFactory instance = null;

    private CoordinateEditor editor;

    private static int[] ids =
    {
        10350, 10370, 0
    };


    private ScreenFactory(ViewBase a, int[] ids)
    {
        super(a, ids, Resources.getLocalisedString("CMDITEM_SET_MY_POSITION"));

        super.items2.setBorderColor(UiResources.getColor(200));

        this.editor = new CoordinateEditor(UiResources.titleFont, UiResources.getColor(206));

        this.leftSoftKey = 1030;
        this.rightSoftKey = 1540;

        addItem(editor);
    }


    public static BaseScreen3 create(ViewBase a)
    {
        if(instance == null)
        {
            instance = new ScreenFactory(a, ids);
        }
        else
        {
            instance.view = a;
        }

        return instance;
    }


    public final void update()
    {
        PagedItemList itemList = super.items2;

        itemList.setIconProvider(EngineManager.getTargetEngine().getSelectedTarget());
        itemList.setItems(ids);
        editor.setValue(ViewManager.getInfoView().currentPosition());

        super.update();
    }


    /**
     * Runs the command's action and returns true for the four ids handled below, false for any
     * other.
     */
    public final boolean isCommandEnabled(int command)
    {
        switch(command)
        {
            case 1030:
            {
                // A null or invalid point is ignored, but command 10000 is dispatched either way.
                GeoPoint p = editor.getValue(Settings.getInt(12));

                if((p != null) && (p.isValid()))
                {
                    EngineManager.getGpsEngine().onFix(p);
                }

                dispatchCommand(10000);
                return true;
            }
            case 10350:
            {
                GeoPoint p = ViewManager.getInfoView().currentPosition();

                editor.setValue(p);
                return true;
            }
            case 10360:
            {
                GeoPoint p = EngineManager.getGpsEngine().getCurrentGpsData().position.position;

                editor.setValue(p);
                return true;
            }
            case 10370:
            {
                TargetManager te = EngineManager.getTargetEngine();

                // A null selected target makes getPosition throw NullPointerException.
                Target st = te.getSelectedTarget();
                GeoPoint p = st.getPosition();

                editor.setValue(p);
                return true;
            }
        }

        return false;
    }
}
