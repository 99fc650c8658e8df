package unnamed;

public final class ScreenFactory extends SmartMenu
{
    private static ScreenFactory instance = null;

    private CoordinateEditor editor;

    private static int[] ids =
    {
        10350, 10370, 0
    };


    private ScreenFactory(HostScreen a, int[] ids)
    {
        super(a, ids, Resources.get("CMDITEM_SET_MY_POSITION"));

        super.list.setGradientEnd(UiResources.getColor(200));

        this.editor = new CoordinateEditor(UiResources.titleFont, UiResources.getColor(206));

        this.primaryCommand = 1030;
        this.secondaryCommand = 1540;

        addItem(editor);
    }


    public static BaseScreen3 create(HostScreen a)
    {
        if(instance == null)
        {
            instance = new ScreenFactory(a, ids);
        }
        else
        {
            instance.host = a;
        }

        return instance;
    }


    public final void update()
    {
        PagedItemList itemList = super.list;

        itemList.setIconProvider(EngineManager.getTargetEngine().getSelectedTarget());
        itemList.setItems(ids);
        editor.setValue(ViewManager.getInfoView().currentPosition());

        super.update();
    }


    public final boolean handleCommand(int command)
    {
        switch(command)
        {
            case 1030:
            {
                GeoPoint p = editor.getValue(Settings.getInt(12));

                if((p != null) && (p.isValid()))
                {
                    EngineManager.getGpsEngine().setPosition(p);
                }

                dispatch(10000);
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
                GeoPoint p = EngineManager.getGpsEngine().getStatus().fix.position;

                editor.setValue(p);
                return true;
            }
            case 10370:
            {
                TargetEngine te = EngineManager.getTargetEngine();

                Target st = te.getSelectedTarget();
                GeoPoint p = st.getPosition();

                editor.setValue(p);
                return true;
            }
        }

        return false;
    }
}
