package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Titled screen with a paged item list and a SelectionList header below it.
 */
public abstract class MenuScreen extends TitledScreen
{
  protected PagedItemList list = new PagedItemList();
  protected SelectionList header2;

  public MenuScreen(AppContext2 parent, int[] items)
  {
    this(parent, items, Messages.getLocalisedString("MENUHEADER_SMART"), false);
  }

  public MenuScreen(AppContext2 parent, int[] items, String header)
  {
    this(parent, items, header, false);
  }

  /**
   * override is accepted but not read; the header list is always built without the custom font.
   */
  public MenuScreen(AppContext2 parent, int[] items, String header, boolean override)
  {
    super(parent, header);
    list.setItems(items);
    list.setBackground(UiResources.getColor(200));

    header2 = new SelectionList(false);

    add(list);
    add(header2);
  }

  public MenuScreen(AppContext2 parent, int[] items, String header, 
                    boolean background, Font font, Font heavy_font, int padding)
  {
    super(parent, header);
    list.setItems(items);
    list.setBackground(UiResources.getColor(200));

    header2 = new SelectionList(true, font, heavy_font, padding);

    add(list);
    add(header2);
  }

  /**
   * Resets the items and sends key code 3 so the first item is selected.
   */
  protected final void setItems(int[] source)
  {
    list.setItems(source);
    list.onKeyPressed(3);
  }
}
