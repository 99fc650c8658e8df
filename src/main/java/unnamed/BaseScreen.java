/*
 * A base screen that adds a wrapped text view, a toolbar list and a footer list as items, in that
 * order; isSpecialMode always returns true.
 */
package unnamed;

public abstract class BaseScreen extends BaseScreen3 {

    protected WrappedTextView content = new WrappedTextView();
    protected SelectionList2 toolbar = null;
    protected SelectionList footer = new SelectionList(true);

    public BaseScreen(ViewBase view, String title) {
        super(view, title);
        toolbar = new SelectionList2(2);
        toolbar.setMode(3);
        addItem(content);
        addItem(toolbar);
        addItem(footer);
    }

    public final boolean isSpecialMode()
    {
        return true;
    }
}
