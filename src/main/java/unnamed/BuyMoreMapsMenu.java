/*
 * A form that lists three fixed ids when shown; choosing index 0, 1 or 2 records it in pendingId
 * and shows the terms, while any other index is ignored.
 */
package unnamed;

public final class BuyMoreMapsMenu extends SelectableForm
{
  public BuyMoreMapsMenu()
  {
    super(Resources.getLocalisedString("BUY_MORE_MAPS"), 0);
  }

  protected final void onItemChosen(int pendingId)
  {
    if (pendingId < 0 || pendingId > 2)
    {
      return;
    }
    this.pendingId = pendingId;
    showTerms();
  }

  public final void onShow()
  {
    ids.addElement(new Integer(16081));
    ids.addElement(new Integer(16082));
    ids.addElement(new Integer(16083));
    showList();
  }
}
