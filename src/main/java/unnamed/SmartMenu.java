/*
 * Menu screen that shows item IDs in a PagedItemList under either a default localized header or a
 * given one.
 */
package unnamed;

public class SmartMenu extends BaseScreen3
{
	protected PagedItemList items2;
	
	public SmartMenu(ViewBase view, int[] itemIDs)
	{
		this(view, itemIDs, Resources.getLocalisedString("MENUHEADER_SMART"));
	}
	
	public SmartMenu(ViewBase view, int[] itemIDs, String headerText)
	{
		super(view, headerText);
		items2 = new PagedItemList();
		items2.setItems(itemIDs);
		
		addItem(items2);
	}
	
	protected final void setItems(int[] itemIDs)
	{
		items2.setItems(itemIDs);
		// After the items are replaced, key code 3 is sent to the list.
		items2.onKeyPressed(3);
	}
}
