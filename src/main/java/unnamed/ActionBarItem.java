/*
 * A selectable bar entry that pairs a text label with an icon at its right edge. setBounds lays
 * the label over the full width and places the icon over the label's right end, and key or pointer
 * input swaps the icon between the unselected and selected back images. Both its text and its
 * value come from itemId.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActionBarItem extends BaseWidget
{
  private static int padding = 1;
  public TextLabel content = null;
  private ImageWidget icon = null;
  private int itemId = 1520;

  public ActionBarItem(TextLabel content, ImageWidget icon)
  {
    this.content = content;
    this.content.setAnchor2(2);
    this.icon = icon;
  }

  public final void paint(Graphics g)
  {
    super.paint(g);

    content.paint(g);
    icon.paint(g);
  }

  public final void setBounds(int x, int y, int width, int height)
  {
    super.setBounds(x, y, width, height);
    // The label is styled for the width left over after the icon and padding: width 100 with a
    // 20-pixel icon leaves 79.
    int txtWidth = width - icon.getPreferredWidth(width) - padding;
    content.setTextStyle(txtWidth);

    int iconWidth = icon.getPreferredWidth(width);
    // The icon's x is the same 79 pixels in from x, so it sits flush with the right edge minus
    // padding, one pixel above y.
    icon.setBounds(x + width - iconWidth - padding, 
        y - padding, 
        iconWidth, height);

    int textBoxHeight = content.measure(height, width);
    if (icon != null)
    {
      // The label is made at least as tall as the unselected back image plus padding on both
      // sides: a 16-pixel image gives 18, so a label measuring 12 is stretched to 18.
      int buttonHeight = UiResources.getTopbarImage("backunselected").getHeight()
                         + (padding << 1);
      int local_h = buttonHeight;
      if (local_h > textBoxHeight)
      {
        content.setBounds(x, y, width, local_h);
      }
      else
      {
        content.setBounds(x, y, width, textBoxHeight);
      }
    }
    else
    {
      content.setBounds(x, y, width, textBoxHeight);
    }
  }

  public final boolean isKeyAccepted(int keyCode)
  {
    return (keyCode == 3 
        || keyCode == 4);
  }

  public final boolean onPointerPressed(int x, int y)
  {
    // A pointer press goes through the key path, so it shows the selected image just as a key
    // would.
    onKeyPressed(3);
    return false;
  }

  public final boolean onPointerReleased(int x, int y)
  {
    return true;
  }

  public final boolean isSelectable()
  {
    return true;
  }

  public final void onKeyPressed(int keyCode)
  {
    // Only code 0 restores the unselected image; every other code shows the selected one.
    switch (keyCode)
    {
    case 0:
      icon.setImage(UiResources.getTopbarImage("backunselected"));
      break;
    default:
      icon.setImage(UiResources.getTopbarImage("backselected"));
    }
  }

  public final int measure(int width, int height)
  {
    // The result is the larger of the label height and the button height, capped by the first
    // argument.
    int textBoxHeight = content.measure(width, height);
    if (icon != null)
    {
      int buttonHeight = UiResources.getTopbarImage("backunselected").getHeight()
                         + 2 * padding;
      if (buttonHeight > textBoxHeight)
      {
        return (Math.min(buttonHeight, width));
      }
      else
      {
        return (Math.min(textBoxHeight, width));
      }
    }
    return (Math.min(textBoxHeight, width));
  }

  public final String getText()
  {
    return Resources.getLocalisedText(itemId);
  }

  public final int getValue()
  {
    return itemId;
  }

  public final void setItemId(int itemId)
  {
    this.itemId = itemId;
  }
}
