/*
 * A vertical list of MenuItem rows, drawn on a Graphics canvas, in which each row may carry icons
 * and an optional integer slider that keys or horizontal touches adjust. positionItems anchors
 * rows in unscrolled list coordinates, and paint draws them shifted by the inherited scrollOffset.
 * While drawing a slider, paint writes its screen bounds back into that row's shared int[10] state
 * array, and handleTouchOnItem reads those bounds for hit testing. Selection lives in the
 * inherited selectedIndex, where -1 means none and -2 is set when moving down past the last row.
 * The clampScroll override rebuilds the three highlight images whenever the inherited check
 * reports a change.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SelectionList
extends ScrollableList
{
  /**
   * Holds the MenuItem rows in display order; a row's index here is the index used by
   * selectedIndex, getItem and every per-item setter.
   */
  protected Vector/*<MenuItem>*/ items = new Vector();

  /**
   * Text that paint centres in the list when there are no items; when set, measure also reserves
   * up to three rows of height for an empty list instead of returning 0.
   */
  private String emptyText = null;

  /**
   * Number of repeated slider adjustments since isKeyHeld last cleared it; isKeyRepeatable
   * switches to larger non-duration steps once it reaches 10.
   */
  private int repeatCount = 0;

  /**
   * Draws each row's main text and the slider value; its height is cached beside it because paint
   * uses it in many y coordinates.
   */
  private Font primaryFont;

  private int primaryFontHeight;

  /**
   * Assigned only in the two-row style; otherwise it stays null and secondaryFontHeight stays 0,
   * while paint's sub-text and slider drawing both rely on them, so sliders and sub-text expect
   * the two-row style.
   */
  private Font secondaryFont;

  private int secondaryFontHeight;

  /**
   * When true, measure sizes the list to its items, capped by the rows that fit; when false it
   * always claims every whole row that fits.
   */
  protected boolean autoWidth = true;

  /**
   * Snapshot written by saveState and read by restoreState; saved reports through isSaved whether
   * a snapshot is pending.
   */
  private int savedScroll;

  private int savedIndex;

  private boolean saved = false;

  /**
   * Row-sized highlight images built by createArrowImage from itemWidth and itemHeight: normal is
   * used for the selected row while the list is disabled, selected while it is enabled, and
   * checked for a flagged row.
   */
  private Image normalArrow = null;

  private Image checkedArrow = null;

  private Image selectedArrow = null;

  /**
   * Inset from the edges of the list's bounds; row anchors, the paint clip and measured heights
   * all add it.
   */
  private int padding = 0;

  /**
   * Usable row width: width minus two paddings, or, when the list is scrollable, width minus one
   * row height and three paddings, leaving a strip beside the rows.
   */
  protected int itemWidth = 0;

  /**
   * Row selected by the last press, or -1; a drag onto another row resets it, so onPointerReleased
   * only reports a tap when press and release stay on one row.
   */
  private int pressedIndex = -1;

  /**
   * Pointer x from the previous press or drag; handleTouchOnItem compares the current x with it to
   * decide whether a slider drag steps up or down.
   */
  private int lastX = 0;

  /**
   * Sets itemHeight from the fonts: two text rows with large margins above, between and below
   * them, or one row with a margin above and below. For example, a 16 px bold font, a 14 px text
   * font and a 4 px margin give 16 + 14 + 12 = 42.
   */
  public SelectionList(boolean isTwoRowStyle)
  {
    if (isTwoRowStyle)
    {
      this.primaryFont = UiResources.boldTextFont;
      this.primaryFontHeight = this.primaryFont.getHeight();
      this.secondaryFont = UiResources.textFont;
      this.secondaryFontHeight = this.secondaryFont.getHeight();
      this.itemHeight =
          this.secondaryFontHeight + this.primaryFontHeight + 3 * UiResources.getMarginLarge();
    }
    else
    {
      this.primaryFont = UiResources.titleFont;
      this.primaryFontHeight = this.primaryFont.getHeight();
      this.itemHeight = this.primaryFontHeight + 2 * UiResources.getMarginLarge();
    }

    this.padding = UiResources.getPaddingSmall();
    // Uses whatever width the base class holds at construction; setBounds recomputes itemWidth
    // from the real bounds.
    this.itemWidth = this.width - 2 * this.padding;
  }

  /**
   * Follows the same layout rules as the other constructor, but with caller-given fonts and
   * spacing in place of the UiResources fonts and large margin. A single-row example: font height
   * 20 and spacing 5 give a 30 px row. The padding still comes from UiResources.
   */
  public SelectionList(boolean isTwoRowStyle, Font primaryFont, Font secondaryFont, int spacing)
  {
    if (isTwoRowStyle)
    {
      this.primaryFont = primaryFont;
      this.primaryFontHeight = this.primaryFont.getHeight();
      this.secondaryFont = secondaryFont;
      this.secondaryFontHeight = this.secondaryFont.getHeight();
      this.itemHeight = this.secondaryFontHeight + this.primaryFontHeight + spacing * 3;
    }
    else
    {
      this.primaryFont = primaryFont;
      this.primaryFontHeight = this.primaryFont.getHeight();
      this.itemHeight = this.primaryFontHeight + spacing * 2;
    }

    this.padding = UiResources.getPaddingSmall();
    this.itemWidth = this.width - 2 * this.padding;
  }

  /**
   * Turns the item at index key into a slider by attaching a fresh state array as its palette. key
   * must be a valid index, because getItem returns null otherwise and setPalette then throws
   * NullPointerException. The bounds stay -1 until paint fills them, so no touch can pass the hit
   * test before the first paint.
   */
  public final void setItemRange(int key, int minimum, int maximum, int value)
  {
    // 0 min, 1 max, 2 value, 3-6 slider bounds (set while painting),
    // 7 mode (2 = duration in seconds), 9 previous value
    int[] state = new int[10];
    state[0] = minimum;
    state[1] = maximum;
    state[2] = value;
    state[3] = -1;
    state[4] = -1;
    state[5] = -1;
    state[6] = -1;
    state[7] = 1;
    state[8] = 1;
    state[9] = value;
    getItem(key).setPalette(state);
  }

  public final void setBounds(int x, int y, int width, int height)
  {
    // visibleCount counts whole rows that fit inside the padding, and the height passed to the
    // base class is rounded down to those rows. For example, height 200, padding 4 and itemHeight
    // 30 give (200 - 8) / 30 = 6 rows and a 180 px height.
    this.visibleCount = (height - (this.padding << 1)) / this.itemHeight;
    super.setBounds(x, y, width, this.visibleCount * this.itemHeight);

    // Clamping runs before the width choice below, which reads scrollable.
    clampScroll();

    // firstIndex is reset here whatever clampScroll returned.
    this.firstIndex = 0;

    if (!this.scrollable)
    {
      this.itemWidth = width - 2 * this.padding;
    }
    else
    {
      this.itemWidth = width - (UiResources.getRowHeight() + 3 * this.padding);
    }

    // The three highlight images (1 normal, 2 checked, 3 selected) are rebuilt at the new row
    // size, and the rows are re-anchored, because both depend on the bounds just set.
    createArrowImage(this.itemWidth, this.itemHeight, 1);
    createArrowImage(this.itemWidth, this.itemHeight, 2);
    createArrowImage(this.itemWidth, this.itemHeight, 3);
    positionItems();
  }

  public final boolean isSelectable()
  {
    if (this.items.size() > 0)
    {
      return true;
    }

    return false;
  }

  /**
   * Key 0 disables the list and clears the selection to -1; keys 1 and 3 select the first row and
   * key 2 the last, each only when rows exist. Other keys are ignored.
   */
  public final void onKeyPressed(int key)
  {
    switch (key)
    {
      case 0:
      {
        setEnabled(false);
        setSelection(-1);
        break;
      }

      case 1:
      case 3:
      {
        if (this.items.size() > 0)
        {
          setSelection(0);
        }

        break;
      }

      case 2:
      {
        if (this.items.size() > 0)
        {
          setSelection(this.items.size() - 1);
        }

        break;
      }
    }
  }

  /**
   * Stores the index unchecked through setSelection, which then lets clampScroll react to it.
   */
  public final void selectItem(int index)
  {
    setSelection(index);
  }

  /**
   * Appends a row built with MenuItem(text, false, true) and returns its index. itemCount is kept
   * equal to the vector size for the base class, clampScroll may rebuild the highlight images, and
   * positionItems gives the new row its anchor.
   */
  public final int addItem(String text, boolean hasSubText)
  {
    MenuItem newItem = new MenuItem(text, false, true);
    this.items.addElement(newItem);

    int position = this.items.size() - 1;

    this.itemCount = this.items.size();
    clampScroll();
    positionItems();

    return position;
  }

  /**
   * Empties the list and resets to the unscrolled, full-width layout; selectedIndex and any saved
   * snapshot are left as they are.
   */
  public synchronized void clearItems()
  {
    this.items.removeAllElements();
    this.itemCount = 0;
    this.firstIndex = 0;
    this.scrollable = false;
    this.itemWidth = this.width - 2 * this.padding;
  }

  public final int getItemCount()
  {
    return this.items.size();
  }

  /**
   * The main icon is drawn at the row's left and pushes the text right by its width plus two
   * margins.
   */
  public final void setItemIcon(int index, Image icon)
  {
    getItem(index).setIcon(icon);
  }

  /**
   * Stored as the item's left icon, which paint draws just past itemWidth on the row's right side.
   */
  public final void setItemCheckedIcon(int index, Image icon)
  {
    getItem(index).setLeftIcon(icon);
  }

  /**
   * Stored as the item's right icon; setItemStatus uses this slot for the status symbol.
   */
  public final void setItemSelectedIcon(int index, Image icon)
  {
    getItem(index).setRightIcon(icon);
  }

  /**
   * Shows the track-log state of a target (Target.getStatus) as the row's right icon: recording,
   * paused, stopped, or none.
   */
  public final void setItemStatus(int index, int status)
  {
    // Any status outside 1 to 5, including 0, gets the transparent image rather than clearing the
    // icon, so the row still has a right icon.
    switch (status)
    {
      case 1:
      case 2:
      case 4:
        setItemSelectedIcon(index, UiResources.getRecordImage());
        break;
      case 3:
        setItemSelectedIcon(index, UiResources.getPauseImage());
        break;
      case 5:
        setItemSelectedIcon(index, UiResources.getStopImage());
        break;
      default:
        setItemSelectedIcon(index, UiResources.getTransparentImage());
        break;
    }
  }

  /**
   * Has no range check: -1 and out-of-range indexes are stored as given, and getSelectedItem then
   * yields null.
   */
  private void setSelection(int index)
  {
    this.selectedIndex = index;
    clampScroll();
  }

  /**
   * Snapshots the scroll position and selection for restoreState; isSaved stays true until
   * restoreState runs.
   */
  public final void saveState()
  {
    this.savedScroll = this.firstIndex;
    this.savedIndex = this.selectedIndex;
    this.saved = true;
  }

  /**
   * Reapplies the snapshot against the current item count, which may have changed since saveState.
   */
  public final void restoreState()
  {
    this.firstIndex = this.savedScroll;

    // A saved first row past the end is pulled back to itemCount - visibleCount - 1; with 10 rows,
    // 6 visible and a saved value of 12, the list restarts at row 3.
    if (this.firstIndex >= this.itemCount)
    {
      this.firstIndex = this.itemCount - this.visibleCount - 1;
    }

    // An unscrollable list always starts at row 0; the width follows the same rule as in
    // setBounds.
    if (!this.scrollable)
    {
      this.firstIndex = 0;
      this.itemWidth = this.width - 2 * this.padding;
    }
    else
    {
      this.itemWidth = this.width - (UiResources.getRowHeight() + 3 * this.padding);
    }

    // The selection is clamped to the last row, which is -1 for an empty list.
    if (this.savedIndex >= this.itemCount)
    {
      this.selectedIndex = this.itemCount - 1;
    }
    else
    {
      this.selectedIndex = this.savedIndex;
    }

    this.saved = false;
  }

  /**
   * Handles a single key press and returns whether the key was used. Keys 1 and 2 move the
   * selection up and down; keys 3 and 4 step the selected row's slider down and up.
   */
  public final boolean isKeyAccepted(int key)
  {
    boolean result = false;

    // In scroll mode 3 every key goes to the inherited scrollBy. Any other key event switches to
    // mode 1, the only mode in which paint highlights the selected row and getText and getValue
    // report it.
    if (this.scrollMode == 3)
    {
      return scrollBy(key);
    }

    this.scrollMode = 1;

    switch (key)
    {
      case 1:
      {
        // Above row 0 the selection moves up, and with -1 it wraps to the last row. At row 0 it
        // becomes -1 without clampScroll, and false is returned so the key is not consumed.
        if (this.selectedIndex > 0)
        {
          setSelection(this.selectedIndex - 1);
          result = true;
        }
        else if (this.selectedIndex == -1)
        {
          setSelection(this.items.size() - 1);
          result = true;
        }
        else
        {
          this.selectedIndex = -1;
        }

        break;
      }

      case 2:
      {
        // Below the last row the selection moves down, and from -1 the first test already holds,
        // so it goes to row 0. At the last row it becomes -2 and false is returned.
        if (this.selectedIndex < this.items.size() - 1)
        {
          setSelection(this.selectedIndex + 1);
          result = true;
        }
        else if (this.selectedIndex == -2)
        {
          setSelection(0);
          result = true;
        }
        else
        {
          this.selectedIndex = -2;
        }

        break;
      }

      case 3:
      {
        // Flagged rows and rows without a slider are left unchanged, but the key is still reported
        // as used.
        if (getSelectedItem() != null && !getSelectedItem().isFlagged())
        {
          int[] state = getSelectedItem().getPalette();
          if (state != null)
          {
            int stepSize = 1;
            // Duration sliders (mode 2) step by stepSize and others by 1; state[9] keeps the value
            // from before the step.
            if (state[7] == 2)
            {
              stepSize = stepSize(1, state[2]);
            }

            // A value already at or below the minimum is set to the minimum instead of stepped. In
            // a duration example, 45 s steps down by stepSize(1, 45) = 15 to 30.
            if (state[2] > state[0])
            {
              state[9] = state[2];
              state[2] -= stepSize;
            }
            else
            {
              state[2] = state[0];
            }

            getSelectedItem().setPalette(state);
          }
        }

        result = true;
        break;
      }

      case 4:
      {
        if (getSelectedItem() != null && !getSelectedItem().isFlagged())
        {
          int[] state = getSelectedItem().getPalette();
          if (state != null)
          {
            int stepSize = 1;
            if (state[7] == 2)
            {
              stepSize = stepSize(2, state[2]);
            }

            // Mirrors key 3 in the upward direction: a duration of 3600 with a larger maximum
            // steps by stepSize(2, 3600) = 1800 to 5400.
            if (state[2] < state[1])
            {
              state[9] = state[2];
              state[2] += stepSize;
            }
            else
            {
              state[2] = state[1];
            }

            getSelectedItem().setPalette(state);
          }
        }

        return true;
      }
    }

    return result;
  }

  /**
   * For keys 3 and 4 this only clears repeatCount, so the next repeated slider adjustment starts
   * again from the smaller steps; it always returns false.
   */
  public final boolean isKeyHeld(int key)
  {
    boolean result = false;

    switch (key)
    {
      case 3:
      {
        this.repeatCount = 0;
        result = false;
        break;
      }

      case 4:
      {
        this.repeatCount = 0;
        result = false;
        break;
      }
    }

    return result;
  }

  /**
   * Handles one auto-repeat of a key. Keys 1 and 2 and duration sliders reuse isKeyAccepted; other
   * sliders use a step that grows with the range and the repeat count. When no unflagged slider
   * row is selected, the method returns false.
   */
  public final boolean isKeyRepeatable(int key)
  {
    boolean result = false;

    if (key == 1 || key == 2)
    {
      return isKeyAccepted(key);
    }

    if (getSelectedItem() != null && !getSelectedItem().isFlagged())
    {
      int[] state = getSelectedItem().getPalette();
      if (state != null)
      {
        if (state[7] == 2)
        {
          return isKeyAccepted(key);
        }

        this.repeatCount++;
        int stepSize = 0;

        // larger steps for wider ranges, and larger still once the key has repeated a while
        int span = state[1] - state[0];
        // With a range of 0 to 40, the first nine repeats step by 2 and later ones by 5; a range
        // of 0 to 2000 steps by 20 and then by 100.
        if (this.repeatCount < 10)
        {
          if (span < 10)
          {
            stepSize = 1;
          }
          else if (span < 50)
          {
            stepSize = 2;
          }
          else if (span < 100)
          {
            stepSize = 5;
          }
          else
          {
            stepSize = 20;
          }
        }
        else
        {
          if (span < 10)
          {
            stepSize = 1;
          }
          else if (span < 100)
          {
            stepSize = 5;
          }
          else if (span < 1000)
          {
            stepSize = 20;
          }
          else
          {
            stepSize = 100;
          }
        }

        switch (key)
        {
          case 3:
          {
            // The step can pass the minimum, so the value is clamped afterwards: with a range of 5
            // to 80 and a step of 5, a value of 7 goes to 2 and then back to 5.
            if (state[2] > state[0])
            {
              state[2] -= stepSize;
              getSelectedItem().setPalette(state);
            }

            if (state[2] < state[0])
            {
              state[2] = state[0];
            }

            result = true;
            break;
          }

          case 4:
          {
            // The same clamp applies toward the maximum.
            if (state[2] < state[1])
            {
              state[2] += stepSize;
              getSelectedItem().setPalette(state);
            }

            if (state[2] > state[1])
            {
              state[2] = state[1];
            }

            result = true;
            break;
          }
        }
      }
    }
    else
    {
      return result;
    }

    return result;
  }

  /**
   * Starts a touch: scroll mode 2 returns to 1, the list is enabled and the base class may claim
   * the touch first. Otherwise the row or slider under the pointer is handled, and the resulting
   * selection is kept in pressedIndex for onPointerReleased.
   */
  public final boolean onPointerPressed(int x, int y)
  {
    boolean result = false;
    int realY = 0;

    this.lastX = x;

    if (this.scrollMode == 2)
    {
      this.scrollMode = 1;
    }

    setEnabled(true);

    if (super.onPointerPressed(x, y))
    {
      result = true;
    }
    else
    {
      // handleTouchOnItem adds scrollOffset back to this y, so its comparisons use the raw pointer
      // y.
      result = handleTouchOnItem(x, y - this.scrollOffset);
      this.pressedIndex = this.selectedIndex;
    }

    return result;
  }

  /**
   * Continues a touch in the same way as a press; handleTouchOnItem clears pressedIndex when the
   * drag reaches another row. lastX is updated only after handling, so the handler sees the x of
   * the previous event.
   */
  public final boolean onPointerDragged(int x, int y)
  {
    boolean result = false;
    int realY = 0;

    setEnabled(true);

    if (super.onPointerDragged(x, y))
    {
      result = true;
    }
    else
    {
      result = handleTouchOnItem(x, y - this.scrollOffset);
    }

    this.lastX = x;

    return result;
  }

  /**
   * Disables the list again and reports the release as handled when the base class takes it, or
   * when it ends a press that stayed on the row it selected; pressedIndex is then cleared.
   */
  public final boolean onPointerReleased(int x, int y)
  {
    boolean result = false;

    setEnabled(false);

    if (super.onPointerReleased(x, y))
    {
      result = true;
    }
    else if (this.pressedIndex >= 0 && this.pressedIndex == this.selectedIndex)
    {
      this.pressedIndex = -1;
      result = true;
    }

    return result;
  }

  /**
   * A touch outside the selected row selects the row under it, and a touch on the selected row
   * adjusts its slider. Any touch outside the selected row returns true even when no row is hit. A
   * touch on a flagged row or a row without a slider returns false.
   */
  private boolean handleTouchOnItem(int x, int y)
  {
    boolean result = false;
    int size = this.items.size();

    // Row tops here are measured from this.y plus scrollOffset without the padding, and the y
    // tests use the raw pointer y.
    int topY = this.y + this.scrollOffset + this.selectedIndex * this.itemHeight;

    if ((y + this.scrollOffset < topY) || (y + this.scrollOffset > topY + this.itemHeight))
    {
      result = true;
      this.pressedIndex = -1;

      // The scan starts at firstIndex and sets selectedIndex directly, without clampScroll.
      for (int i = 0; this.firstIndex + i < size; i++)
      {
        topY = this.y + this.scrollOffset + i * this.itemHeight;

        if (y + this.scrollOffset >= topY && y + this.scrollOffset <= topY + this.itemHeight)
        {
          this.selectedIndex = this.firstIndex + i;
          result = true;
          return true;
        }
      }
    }
    else
    {
      if (!getSelectedItem().isFlagged())
      {
        int[] state = getSelectedItem().getPalette();
        if (state != null)
        {
          result = true;
          // only touches inside the slider bar change the value
          if (x > state[3] && y + this.scrollOffset > state[4] && x < state[5] + state[3]
              && y + this.scrollOffset < state[6])
          {
            int i = 0;
            // A drag to the right (x above lastX) steps up, and anything else steps down. Duration
            // sliders use stepSize and others move by 1; once a bound is reached the value is set
            // to it, and state[9] keeps the value from before each step.
            if (state[7] == 2)
            {
              if (x - this.lastX > 0)
              {
                int stepSize = stepSize(2, state[2]);
                if (state[2] < state[1])
                {
                  state[9] = state[2];
                  state[2] += stepSize;
                }
                else
                {
                  state[2] = state[1];
                }
              }
              else
              {
                int stepSize = stepSize(1, state[2]);
                if (state[2] > state[0])
                {
                  state[9] = state[2];
                  state[2] -= stepSize;
                }
                else
                {
                  state[2] = state[0];
                }
              }
            }
            else
            {
              if (x - this.lastX > 0)
              {
                if (state[2] < state[1])
                {
                  state[9] = state[2];
                  state[2]++;
                }
                else
                {
                  state[2] = state[1];
                }
              }
              else
              {
                if (state[2] > state[0])
                {
                  state[9] = state[2];
                  state[2]--;
                }
                else
                {
                  state[2] = state[0];
                }
              }
            }

            getSelectedItem().setPalette(state);
          }
        }
      }
    }

    return result;
  }

  /**
   * Draws either the empty text or the on-screen rows, each with highlight, text, icons and an
   * optional slider, all shifted by scrollOffset. Drawing a slider also stores its screen bounds
   * in the state array for touch hit testing.
   */
  public final synchronized void paint(Graphics g)
  {
    super.paint(g);

    if (this.items.size() == 0)
    {
      // With no rows and no emptyText nothing is drawn and the clip is left as it was, since
      // clipTo has not run yet.
      if (this.emptyText == null)
      {
        return;
      }

      clipTo(g);

      UiResources.drawColoredString(
          g, UiResources.textFont, UiResources.getColor(206), this.emptyText,
          (this.x + this.width) / 2, this.scrollOffset + this.y + this.height / 2,
          Graphics.HCENTER | Graphics.BASELINE);
    }
    else
    {
      clipTo(g);
      // The clip is narrowed to the list's own area, starting one padding below its top.
      g.setClip(this.x, this.y + this.padding, this.width, this.height);
      Image img = null;
      MenuItem item = null;

      int start = 0;
      int elementHeight = this.itemHeight;
      // Finds the first row whose top is not above the view, then also draws the row before it
      // because that row may be partly visible. With itemHeight 30 and scrollOffset -75, the loop
      // stops at row 3 and drawing starts at row 2, whose top sits 15 px above the first row
      // position.
      for (int i = 0; i < this.items.size(); i++)
      {
        if (-(i * elementHeight) <= this.scrollOffset)
        {
          start = i;
          break;
        }
      }

      if (start > 0)
      {
        start--;
      }

      int firstOnScreenElement = start;
      // visibleCount + 1 rows are drawn from there, so a partial row at the bottom is also
      // covered.
      int lastOnScreenElement = firstOnScreenElement + this.visibleCount + 1;

      for (int i = firstOnScreenElement; i < this.items.size() && i < lastOnScreenElement; i++)
      {
        if ((item = (MenuItem)this.items.elementAt(i)) == null)
        {
          continue;
        }

        boolean selected = (i == this.selectedIndex);
        boolean enabled = isEnabled();
        int fontColor = UiResources.getColor(703);

        if (item.isFlagged())
        {
          fontColor = UiResources.getColor(827);
        }

        // Only in scroll mode 1 does the selected row get a highlight image and its own text
        // colour. A flagged row uses the checked image; other rows use the selected image while
        // enabled and the normal image when disabled.
        if (this.scrollMode == 1)
        {
          if (selected)
          {
            if (item.isFlagged())
            {
              img = this.checkedArrow;
            }
            else
            {
              img = enabled ? this.selectedArrow : this.normalArrow;
            }

            if (img != null)
            {
              g.drawImage(img, item.getAnchorX(), item.getAnchorY() + this.scrollOffset,
                  Graphics.TOP | Graphics.LEFT);
            }

            if (item.isFlagged())
            {
              fontColor = UiResources.getColor(828);
            }
            else
            {
              fontColor = UiResources.getColor(706);
            }
          }
        }

        // Text starts one large margin in, or after the icon plus two more margins when the row
        // has an icon.
        int textOffset = UiResources.getMarginLarge();
        if (item.getIcon() != null)
        {
          textOffset += item.getIcon().getWidth() + 2 * UiResources.getMarginLarge();
        }

        int itemWidth = item.adjustWidth(this.itemWidth);

        int x = item.getAnchorX();
        int y = item.getAnchorY() + this.scrollOffset;

        // The main text is truncated to fit before the row width minus two margins; its bottom
        // sits one margin plus the primary font height below the row top.
        UiResources.drawColoredString(
            g, this.primaryFont, fontColor,
            item.getTruncatedText(
                itemWidth - textOffset - (UiResources.getMarginLarge() << 1), this.primaryFont),
            x + textOffset, y + UiResources.getMarginLarge() + this.primaryFontHeight,
            Graphics.LEFT | Graphics.BOTTOM);

        // The sub-text is bottom-aligned one margin and one secondary-font height below the main
        // text.
        if (item.hasSubText())
        {
          UiResources.drawColoredString(
              g, this.secondaryFont, fontColor,
              item.getTruncatedSubText(
                  itemWidth - textOffset - (UiResources.getMarginLarge() << 1), this.secondaryFont),
              x + textOffset,
              y + UiResources.getMarginLarge() + this.primaryFontHeight + UiResources
                  .getMarginLarge() + this.secondaryFontHeight, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (item.getIcon() != null)
        {
          g.drawImage(item.getIcon(), x + UiResources.getMarginLarge(), y + this.itemHeight / 2,
              Graphics.LEFT | Graphics.VCENTER);
        }

        // Left and right icons sit beyond itemWidth, vertically centred; when both are present the
        // left icon comes first and the right one follows it, offset by the left icon's width.
        if (item.getLeftIcon() != null)
        {
          if (item.getRightIcon() != null)
          {
            g.drawImage(item.getLeftIcon(), x + itemWidth + UiResources.getMarginLarge(), y
                + this.itemHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            g.drawImage(item.getRightIcon(),
                x + itemWidth + item.getLeftIcon().getWidth() + UiResources.getMarginLarge(), y
                    + this.itemHeight / 2, Graphics.LEFT | Graphics.VCENTER);
          }
          else
          {
            g.drawImage(item.getLeftIcon(), x + itemWidth + item.getLeftIcon().getWidth()
                - UiResources.getMarginLarge(), y + this.itemHeight / 2, Graphics.RIGHT
                | Graphics.VCENTER);
          }
        }
        else if (item.getRightIcon() != null)
        {
          g.drawImage(item.getRightIcon(), x + itemWidth - item.getRightIcon().getWidth()
              + UiResources.getMarginLarge(), y + this.itemHeight / 2, Graphics.LEFT
              | Graphics.VCENTER);
        }

        int[] state;
        // The slider bar occupies the band where sub-text would go, inset by two margins on each
        // side. Its minimum and maximum are printed at the bar's ends and the current value is
        // centred.
        if ((state = item.getPalette()) != null)
        {
          boolean isFlagged = item.isFlagged();

          itemWidth = item.adjustWidth(this.itemWidth);

          x = item.getAnchorX();
          y = item.getAnchorY() + this.scrollOffset;

          // span must not be 0, because the marker position below divides by it. For example, a
          // range of 0 to 100, a bar width of 200 and a value of 25 put the marker 50 px from the
          // bar's left end.
          int span = (state[1] - state[0]);

          int x1 = 0;
          int width = 0;
          int barWidth = 0;
          int value = 0;

          x1 = x + 2 * UiResources.getMarginLarge();
          width = itemWidth - 4 * UiResources.getMarginLarge();
          barWidth = itemWidth - 4 * UiResources.getMarginLarge();
          // horizontal position of the value marker inside the bar
          value = (state[2] * width - state[0] * width) / span;

          if (isFlagged)
          {
            g.setColor(UiResources.getColor(827));
          }
          else
          {
            g.setColor(UiResources.getColor(703));
          }

          g.drawRect(x1, y + UiResources.getMarginLarge() + this.primaryFontHeight
              + UiResources.getMarginLarge(), barWidth - 1, this.secondaryFontHeight);

          g.drawRect(x1 - 1, y + UiResources.getMarginLarge() + this.primaryFontHeight
              + UiResources.getMarginLarge() + 1, barWidth + 1, this.secondaryFontHeight - 2);

          g.setColor(UiResources.getColor(205));

          g.fillRect(x1, y + UiResources.getMarginLarge() + this.primaryFontHeight
              + UiResources.getMarginLarge() + 1, barWidth, this.secondaryFontHeight - 1);

          // These are the bounds handleTouchOnItem tests: left x, top y, width and bottom y, in
          // screen coordinates that include the scrollOffset at paint time.
          state[3] = x1;
          state[4] = y + UiResources.getMarginLarge() + this.primaryFontHeight
              + UiResources.getMarginLarge() + 1;
          state[5] = barWidth;
          state[6] = y + UiResources.getMarginLarge() + this.primaryFontHeight
              + UiResources.getMarginLarge() + this.secondaryFontHeight;

          g.setColor(UiResources.getColor(100));
          g.setFont(this.secondaryFont);
          g.drawString(Integer.toString(state[0]), x1 + 2, y + UiResources.getMarginLarge()
              + this.primaryFontHeight + UiResources.getMarginLarge() + this.secondaryFontHeight,
              Graphics.LEFT | Graphics.BOTTOM);
          g.drawString(Integer.toString(state[1]), x1 + barWidth - 2, y + UiResources.getMarginLarge()
              + this.primaryFontHeight + UiResources.getMarginLarge() + this.secondaryFontHeight,
              Graphics.RIGHT | Graphics.BOTTOM);

          if (isFlagged)
          {
            g.setColor(UiResources.getColor(827));
          }
          else
          {
            g.setColor(UiResources.getColor(703));
          }

          g.setFont(this.primaryFont);
          int decodedValue = state[2];

          String s = "";
          // Duration values in seconds are split into days, hours, minutes and seconds with
          // localised units, and zero parts are left out. So 90061 becomes 1 day, 1 hour, 1 minute
          // and 1 second, and 0 gives an empty string.
          if (state[7] == 2)
          {
            int days = decodedValue / 60 / 60 / 24;
            int hours = (decodedValue - (days * 60 * 60 * 24)) / 60 / 60;
            int minutes = (decodedValue - (days * 60 * 60 * 24) - hours * 60 * 60) / 60;
            int seconds = decodedValue - (days * 60 * 60 * 24) - (hours * 60 * 60) - (minutes * 60);

            if (days > 0)
            {
              s += days + Resources.getLocalisedString("TEXT_TIME_UNIT_DAYS") + " ";
            }

            if (hours > 0)
            {
              s += hours + Resources.getLocalisedString("TEXT_TIME_UNIT_HOURS") + " ";
            }

            if (minutes > 0)
            {
              s += minutes + Resources.getLocalisedString("TEXT_TIME_UNIT_MINUTES") + " ";
            }

            if (seconds > 0)
            {
              s += seconds + Resources.getLocalisedString("TEXT_TIME_UNIT_SECONDS");
            }
          }
          else
          {
            s = Integer.toString(state[2]);
          }

          g.drawString(s, x1 + (barWidth) / 2, y + UiResources.getMarginLarge()
              + this.primaryFontHeight + UiResources.getMarginLarge() + this.secondaryFontHeight,
              Graphics.HCENTER | Graphics.BOTTOM);

          // The marker is a triangle 10 px wide and 6 px tall, centred on the value position. Its
          // top edge is 3 px above the bar, so its tip reaches 3 px into it; it is filled first
          // and then outlined.
          g.setColor(UiResources.getColor(205));
          g.fillTriangle(x1 + value - 5, y + UiResources.getMarginLarge() + this.primaryFontHeight
              + UiResources.getMarginLarge() - 3, x1 + value + 5, y + UiResources.getMarginLarge()
              + this.primaryFontHeight + UiResources.getMarginLarge() - 3, x1 + value, y
              + UiResources.getMarginLarge() + this.primaryFontHeight + UiResources.getMarginLarge()
              - 3 + 6);

          g.setColor(UiResources.getColor(101));
          g.drawLine(x1 + value - 5, y + UiResources.getMarginLarge() + this.primaryFontHeight
              + UiResources.getMarginLarge() - 3, x1 + value + 5, y + UiResources.getMarginLarge()
              + this.primaryFontHeight + UiResources.getMarginLarge() - 3);
          g.drawLine(x1 + value + 5, y + UiResources.getMarginLarge() + this.primaryFontHeight
              + UiResources.getMarginLarge() - 3, x1 + value, y + UiResources.getMarginLarge()
              + this.primaryFontHeight + UiResources.getMarginLarge() - 3 + 6);
          g.drawLine(x1 + value - 5, y + UiResources.getMarginLarge() + this.primaryFontHeight
              + UiResources.getMarginLarge() - 3, x1 + value, y + UiResources.getMarginLarge()
              + this.primaryFontHeight + UiResources.getMarginLarge() - 3 + 6);
        }
      }
    }

    restoreClip(g);

    return;
  }

  /**
   * Returns the row's slider value, or -1 when the index is out of range or the row has no slider.
   */
  public final int getItemValue(int index)
  {
    int[] state;

    if (getItem(index) != null)
    {
      if ((state = getItem(index).getPalette()) != null)
      {
        return state[2];
      }
    }

    return -1;
  }

  public final void setAutoWidth(boolean autoWidth)
  {
    this.autoWidth = autoWidth;
  }

  public final void setEmptyText(String emptyText)
  {
    this.emptyText = emptyText;
  }

  /**
   * Returns the height the list asks for within the given height, and sets visibleCount to the
   * number of whole rows that fit inside the padding.
   */
  @Override
  public int measure(int height, int width)
  {
    int result = 0;

    double availableHeight = ((double)height / (double)this.itemHeight) * this.itemHeight;

    // listHeight is used only for an empty list with emptyText, which claims at most three rows:
    // with itemHeight 30, that is up to 90 px, less when less height is given.
    int listHeight = this.itemHeight * Math.max(3, this.items.size());

    if (this.autoWidth)
    {
      this.visibleCount = (int)(availableHeight - 2 * this.padding) / this.itemHeight;

      if (this.emptyText != null && this.items.size() == 0)
      {
        result = Math.min(listHeight, (int)availableHeight);
      }
      else if (this.items.size() == 0)
      {
        result = 0;
      }
      else
      {
        // Example with height 200, padding 4 and itemHeight 30: visibleCount is 6, so 4 rows ask
        // for 128 px and 10 rows for 188 px.
        if (this.visibleCount > this.items.size())
        {
          result = this.items.size() * this.itemHeight + 2 * this.padding;
        }
        else
        {
          result = this.visibleCount * this.itemHeight + 2 * this.padding;
        }
      }
    }
    else
    {
      // Without autoWidth the list claims every whole row that fits, whatever its item count.
      this.visibleCount = ((int)availableHeight - 2 * this.padding) / this.itemHeight;
      result = this.visibleCount * this.itemHeight + 2 * this.padding;
    }

    return result;
  }

  /**
   * Returns the selected row's full text while in scroll mode 1 with a valid row selected, and
   * null otherwise.
   */
  public final String getText()
  {
    if (this.scrollMode == 1 && getItem(this.selectedIndex) != null)
    {
      return getItem(this.selectedIndex).getFullText();
    }

    return null;
  }

  /**
   * Returns the selected index in scroll mode 1, which can be the -1 or -2 marker, and -1 in any
   * other mode.
   */
  public final int getValue()
  {
    if (this.scrollMode == 1)
    {
      return this.selectedIndex;
    }

    return -1;
  }

  /**
   * Checks for -1 here; -2 and other out-of-range indexes also give null through getItem's range
   * check.
   */
  public final MenuItem getSelectedItem()
  {
    if (this.selectedIndex != -1)
    {
      return getItem(this.selectedIndex);
    }

    return null;
  }

  /**
   * Returns the step in seconds for a duration slider. From a week up it is a day; from a day, 12
   * hours; from 5 hours, an hour; from an hour, 30 minutes; from 10 minutes, 10 minutes; from a
   * minute, a minute; from 30 s, 15 s; from 10 s, 5 s; below that, 1 s.
   */
  static private int stepSize(int direction, int value)
  {
    // Upward steps (direction 2) use >= and downward steps use >, so a step is reversed exactly at
    // band edges. For example, 3600 goes up by 1800 to 5400 and comes back down by 1800, while
    // 3600 goes down by 600 to 3000 and comes back up by 600.
    if (direction == 2)
    {
      if (value >= 7 * 60 * 60 * 24)
      {
        return 60 * 60 * 24;
      }
      else if (value >= 60 * 60 * 24)
      {
        return 60 * 60 * 12;
      }
      else if (value >= 60 * 60 * 5)
      {
        return 60 * 60 * 1;
      }
      else if (value >= 60 * 60 * 1)
      {
        return 60 * 30;
      }
      else if (value >= 60 * 10)
      {
        return 60 * 10;
      }
      else if (value >= 60)
      {
        return 60 * 1;
      }
      else if (value >= 30)
      {
        return 15;
      }
      else if (value >= 10)
      {
        return 5;
      }
      else
      {
        return 1;
      }
    }
    else
    {
      if (value > 7 * 60 * 60 * 24)
      {
        return 60 * 60 * 24;
      }
      else if (value > 60 * 60 * 24)
      {
        return 60 * 60 * 12;
      }
      else if (value > 60 * 60 * 5)
      {
        return 60 * 60 * 1;
      }
      else if (value > 60 * 60 * 1)
      {
        return 60 * 30;
      }
      else if (value > 60 * 10)
      {
        return 60 * 10;
      }
      else if (value > 60)
      {
        return 60 * 1;
      }
      else if (value > 30)
      {
        return 15;
      }
      else if (value > 10)
      {
        return 5;
      }
      else
      {
        return 1;
      }
    }
  }

  public final boolean isSaved()
  {
    return this.saved;
  }

  /**
   * Builds a row-sized highlight image with transparent corners and stores it in the field chosen
   * by colorTheme: 2 checked, 3 selected, any other value normal. A non-positive size clears all
   * three images at once.
   */
  private void createArrowImage(int width, int height, int colorTheme)
  {
    if (width > 0 && height > 0)
    {
      int cornerRadius = 0;
      Image tmpImage = null;

      int itemSize = UiResources.getItemSize();

      tmpImage = Image.createImage(width, height);
      Graphics g = tmpImage.getGraphics();

      // background color that is turned fully transparent afterwards
      int transparentColor = UiResources.toDeviceColor(0x123456);

      g.setColor(transparentColor);
      g.fillRect(0, 0, tmpImage.getWidth(), tmpImage.getHeight());

      int topStartColor = 0x000000;
      int bottomEndColor = 0x000000;
      switch (colorTheme)
      {
        case 2:
        {
          topStartColor = UiResources.getColor(825);
          bottomEndColor = UiResources.getColor(826);
          break;
        }

        case 3:
        {
          topStartColor = UiResources.getColor(845);
          bottomEndColor = UiResources.getColor(845);
          break;
        }

        default:
        {
          topStartColor = UiResources.getColor(806);
          bottomEndColor = UiResources.getColor(807);
          break;
        }
      }

      // A row taller than two itemSize units gets rounded caps at top and bottom with a gradient
      // between them; a shorter row gets a single rounded shape in the bottom colour.
      if (itemSize < height / 2)
      {
        UiResources.fillRoundedFrame(g, 0, 0, width, itemSize, 0, itemSize, topStartColor, 0);

        UiResources.fillRoundedFrame(g, 0, height - itemSize, width, height, 0, itemSize, bottomEndColor, 0);

        UiResources.drawGradient(g, topStartColor, bottomEndColor, 0, 0 + itemSize / 2, width, height
            - itemSize, 0);
      }
      else
      {
        UiResources.fillRoundedFrame(g, 0, 0, width, height, 0, itemSize, bottomEndColor, 0);
      }

      g.drawImage(tmpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      int[] rgbData = new int[tmpImage.getWidth() * tmpImage.getHeight()];
      tmpImage.getRGB(rgbData, 0, tmpImage.getWidth(), 0, 0, tmpImage.getWidth(), tmpImage
          .getHeight());

      // Pixels still holding the key colour are made fully transparent, and createRGBImage is told
      // the data carries alpha, so those pixels stay see-through.
      for (int i = 0; i < rgbData.length; i++)
      {
        if (rgbData[i] == transparentColor)
        {
          rgbData[i] = 0x00000000;
        }
      }

      switch (colorTheme)
      {
        case 2:
        {
          this.checkedArrow = Image.createRGBImage(rgbData, tmpImage.getWidth(), tmpImage
              .getHeight(), true);
          break;
        }

        case 3:
        {
          this.selectedArrow = Image.createRGBImage(rgbData, tmpImage.getWidth(), tmpImage
              .getHeight(), true);
          break;
        }

        default:
        {
          this.normalArrow = Image.createRGBImage(rgbData, tmpImage.getWidth(), tmpImage
              .getHeight(), true);
          break;
        }
      }
    }
    else
    {
      this.normalArrow = this.selectedArrow = this.checkedArrow = null;
    }
  }

  /**
   * Performs a range-checked lookup that returns null for negative or too-large indexes, including
   * the -1 and -2 selection markers.
   */
  public final MenuItem getItem(int index)
  {
    if (this.items != null)
    {
      if (index >= 0 && index < this.items.size())
      {
        return (MenuItem)this.items.elementAt(index);
      }
    }

    return null;
  }

  /**
   * Flags every row. Flagged rows are drawn in the flagged colours with the checked highlight, and
   * their sliders ignore key and touch changes.
   */
  public final void invalidateItems()
  {
    if (this.items != null)
    {
      for (int i = 0; i < this.items.size(); i++)
      {
        getItem(i).markFlagged(true);
      }
    }
  }

  /**
   * Anchors row i at the padded top-left plus i * itemHeight, in unscrolled coordinates, and paint
   * adds scrollOffset itself. It must run again after the bounds change or rows are added, which
   * setBounds and addItem do.
   */
  private void positionItems()
  {
    if (this.items != null)
    {
      MenuItem item = null;

      for (int i = 0; i < this.items.size(); i++)
      {
        if ((item = (MenuItem)this.items.elementAt(i)) == null)
        {
          continue;
        }

        item.setAnchor(this.x + this.padding, this.y + this.padding + i * this.itemHeight);
      }
    }
  }

  /**
   * When the inherited clamp reports a change, the list returns to row 0 and recomputes itemWidth
   * for scrollability. The highlight images are then rebuilt, because their width follows
   * itemWidth.
   */
  protected final boolean clampScroll()
  {
    if (super.clampScroll())
    {
      this.firstIndex = 0;

      if (!this.scrollable)
      {
        this.itemWidth = this.width - 2 * this.padding;
      }
      else
      {
        this.itemWidth = this.width - (UiResources.getRowHeight() + 3 * this.padding);
      }

      createArrowImage(this.itemWidth, this.itemHeight, 1);
      createArrowImage(this.itemWidth, this.itemHeight, 2);
      createArrowImage(this.itemWidth, this.itemHeight, 3);
      return true;
    }

    return false;
  }

  /**
   * Fixed at two rows plus top and bottom padding whatever the item count: 68 px for itemHeight 30
   * and padding 4.
   */
  public final int getContentHeight()
  {
    return 2 * this.itemHeight + 2 * this.padding;
  }

  /**
   * With a valid selection in scroll mode 1, the result is the selected row's isActive, since
   * getValue returns -1 in other modes. Otherwise, including for an empty list, the result is
   * true.
   */
  public final boolean isVisible()
  {
    boolean result = false;
    result = (this.items.size() > 0);

    if (result && getValue() >= 0 && getValue() < this.items.size())
    {
      MenuItem item = null;
      if ((item = (MenuItem)this.items.elementAt(getValue())) != null)
      {
        return item.isActive();
      }
    }

    return true;
  }
}
