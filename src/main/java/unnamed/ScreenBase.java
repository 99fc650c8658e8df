/*
 * Base screen that shows the given option ids in a bordered paged list, with a selection list
 * added after it as a scroll bar.
 */
package unnamed;

public abstract class ScreenBase extends BaseScreen3
{
	public ScreenBase(ViewBase app, int[] options, String optionLeftString)
	{
		super(app, optionLeftString);
		
		content.setItems(options);
		content.setBorderColor(UiResources.getColor(200));
		
		scrollBar = new SelectionList2(2);
		scrollBar.setMode(2);
		
		addItem(content);
		addItem(scrollBar);
	}
	
	protected PagedItemList content = new PagedItemList();
	protected SelectionList2 scrollBar;
}
