/*
 * An abstract screen base that holds a PagedItemList of item ids and a SelectionList, added to the
 * screen in that order. The shorter constructors chain to the four-argument one, which defaults
 * the header to the localised MENUHEADER_SMART text. The seven-argument constructor builds the
 * SelectionList with the given fonts and padding instead.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public abstract class MenuScreen extends BaseScreen3
{
  protected PagedItemList list = new PagedItemList();
  protected SelectionList header2;

  public MenuScreen(ViewBase parent, int[] items)
  {
    this(parent, items, Resources.getLocalisedString("MENUHEADER_SMART"), false);
  }

  public MenuScreen(ViewBase parent, int[] items, String header)
  {
    this(parent, items, header, false);
  }

  public MenuScreen(ViewBase parent, int[] items, String header, boolean override)
  {
    super(parent, header);
    list.setItems(items);
    list.setBackground(UiResources.getColor(200));

    header2 = new SelectionList(false);

    addItem(list);
    addItem(header2);
  }

  public MenuScreen(ViewBase parent, int[] items, String header, 
                    boolean background, Font font, Font heavy_font, int padding)
  {
    super(parent, header);
    list.setItems(items);
    list.setBackground(UiResources.getColor(200));

    header2 = new SelectionList(true, font, heavy_font, padding);

    addItem(list);
    addItem(header2);
  }

  protected final void setItems(int[] source)
  {
    // After replacing the items, key code 3 is sent to the list, the same call the main menu makes
    // on layout.
    list.setItems(source);
    list.onKeyPressed(3);
  }
}
