package unnamed;

/**
 * This is a menu screen using a WrappedTextView to display the menu.
 */
public abstract class BaseMenuScreen extends BaseScreen3
{
	/**
	 * Created before the constructor runs, so setMenu always receives a non-null view.
	 */
	protected WrappedTextView menu = new WrappedTextView();

	public BaseMenuScreen(ViewBase application, String title)
	{
		super(application, title);
		addItem(menu);
	}
}
