/*
 * Holds a vertical list of text rows and keeps one selected index. Each row is painted with an
 * optional check icon, and a prebuilt rounded highlight sits behind the selected row. setItems
 * appends rows and sets the starting selection; setBounds then fixes the visible row count, lifts
 * the box above the screen bottom, builds both highlight images and anchors each existing row, and
 * paint draws from those anchors and images. Key groups 1 and 2 step the selection with
 * wraparound, pointer input picks a row by height, and each row's check state is its MenuItem's
 * expanded flag.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List of text items, each drawn with a check icon in front of its text.
 * Moving past the first or last item wraps around.
 */
public final class ChoiceList extends ScrollableList {
    
    /**
     * Internal mode: 1 plain, 2 check icons, 3 single-check; setMode maps its 0/4/5 argument onto
     * these.
     */
    private int mode = 1;
    /**
     * Horizontal room for the check icon plus a large margin on each side; 0 in plain mode, so
     * text then starts at the row's small margin.
     */
    private int iconWidth = 0;
    private Vector items = new Vector();
    /**
     * Row that key group 3 restores as the selection.
     */
    private int initialIndex = 0;
    private Font font;
    private int fontHeight;
    /**
     * Static, so setColors changes the text colors of every ChoiceList at once.
     */
    private static int normalColor = UiResources.getColor(703);
    private static int selectedColor = UiResources.getColor(703);
    /**
     * Both highlight images stay null until setBounds supplies a positive content size.
     */
    private Image unfocusedHighlight = null;
    private Image focusedHighlight = null;
    private int padding = 0;
    /**
     * Row width left after padding, and after the right-hand column when scrollable; the highlight
     * images are built at this width.
     */
    private int contentWidth = 0;
    /**
     * Row selected by the last pointer press, or -1; onPointerReleased compares it with the
     * current selection.
     */
    private int pressedIndex = -1;
    
    public ChoiceList() {
        font = UiResources.textFont;
        fontHeight = font.getHeight();
        // Row pitch is the font height plus a small margin above and below, e.g. font 16 and
        // margin 2 give 20 pixels.
        itemHeight = fontHeight + 2 * UiResources.getMarginSmall();
        if (mode == 2 || mode == 3) {
            iconWidth = UiResources.getCheckedRadioImage(true).getWidth() + (UiResources.getMarginLarge() << 1);
        }
        padding = UiResources.getPaddingSmall();
    }
    
    /**
     * Sets the list mode. Modes 4 and 5 reserve room for the check icon in front of the item text;
     * in mode 5 only one item can be checked at a time. Any other value selects plain items.
     */
    public final synchronized void setMode(int mode) {
        switch (mode) {
            case 0:
                this.mode = 1;
                break;
            case 4:
                this.mode = 2;
                break;
            case 5:
                this.mode = 3;
                break;
			default:
				this.mode = 1;
				break;
        }
        
        // Icon room is the checked-radio image width plus twice the large margin, e.g. 12 + 2 * 4
        // = 20 pixels of text shift.
        if (this.mode == 2 || this.mode == 3) {
            iconWidth = UiResources.getCheckedRadioImage(true).getWidth() + (UiResources.getMarginLarge() << 1);
        } else {
            iconWidth = 0;
        }
        
        // itemCount is refreshed from the vector so the scroll state below matches the current
        // rows.
        itemCount = this.items.size();
        // Restores the selection to initialIndex through group 3.
        onKeyPressed(3);        

        // Scrolling is on only when rows exceed what fits, e.g. 8 rows with 5 visible.
        if (itemCount > visibleCount) {
            scrollable = true;
        } else {
            scrollable = false;
        }
        // Called after the selection and scrollable flag are updated, so it works on the new
        // values.
        clampScroll();
    }
    
    /**
     * Outside mode 3 only the given row changes and index must be below the row count; in mode 3
     * every row is rewritten, e.g. index 2 of 4 leaves only row 2 checked, and an index past the
     * end leaves none checked.
     */
    public final synchronized void setItemChecked(int index, boolean state) {
        if (mode != 3) {
            getItem(index).setExpanded(state);
        } else {
            // radio-style: only the given item stays checked
            for (int i = 0; i < this.items.size(); i++) {
                if (i == index) {
                    this.getItem(i).setExpanded(true);
                } else {
                    this.getItem(i).setExpanded(false);
                }
            }
        }
        return;
    }

    public final synchronized boolean isItemChecked(int index) {
        return getItem(index).isExpanded();
    }

    /**
     * Appends to the rows already held, so clear is needed first to replace them; new rows get
     * anchors only on the next setBounds.
     */
    public final void setItems(Enumeration strings, int initialIndex) {
        this.initialIndex = initialIndex;
        while (strings.hasMoreElements()) {
            items.addElement(new MenuItem((String)strings.nextElement()));
        }
        // Restarts the view at the top and, through group 3, puts the selection on initialIndex.
        firstIndex = 0;
        itemCount = items.size();
        onKeyPressed(3);        
        
        if (itemCount > visibleCount) {
            scrollable = true;
        } else {
            scrollable = false;
        }
    }
    
    public final void setBounds(int x, int y, int w, int h) {
        int screenHeight;

        // First estimate subtracts one small padding; measure below recomputes it with two.
        visibleCount = (h - UiResources.getPaddingSmall()) / itemHeight;        
        width = w;

        // measure returns the content height capped at h.
        height = measure(h, w);
        this.x = x;
        this.y = y;
        screenHeight = GameCanvas.getInstance().getHeight();
        // A box that would run past the canvas bottom is moved up to end there, e.g. screen 320, y
        // 300, height 45 gives y 275.
        if (this.y + height > screenHeight) {
            this.y = screenHeight - height;
        }
        super.setBounds(this.x, this.y, this.width, height);
       
        clampScroll();
        // Unscrolled rows lose padding on both sides, e.g. 200 - 4 = 196; scrollable rows also
        // lose the row height and a third padding, e.g. 200 - (16 + 6) = 178.
        if (!scrollable) {
            firstIndex = 0;
            contentWidth = w - (2 * padding);
        } else {
            contentWidth = w - (UiResources.getRowHeight() + (3 * padding));
        }

        // create the highlight images
        createHighlightImages(contentWidth, itemHeight, 1);
        createHighlightImages(contentWidth, itemHeight, 3);
        
        // update item bounds
        if (items != null) {
            MenuItem item = null;
            for (int i = 0; i < items.size(); i++) {
                item = (MenuItem)items.elementAt(i);
                if (item != null) {
                    // Anchors are unscrolled positions: row i sits i * itemHeight below the top
                    // padding; paint adds scrollOffset.
                    item.setAnchor(this.x + this.padding, this.y + padding + i * itemHeight);
                }         
            }
        }        
    }
    
    public final boolean isSelectable() {
        return true;
    }

    /**
     * Group 1 selects the first row, 2 the last (-1 on an empty list), 3 initialIndex, and 0
     * disables the widget and clears the selection to -1; other groups change nothing.
     */
    public final void onKeyPressed(int group) {
        switch (group) {
        case 1:
            this.selectedIndex = 0;
            break;
        case 2:
            this.selectedIndex = items.size() - 1;                
            break;
        case 3:
            this.selectedIndex = initialIndex;
            break;
        case 0:
            this.setEnabled(false);
            selectedIndex = -1;
        default:
            break;
        }
    }
    
    /**
     * In scroll mode 3 keys scroll instead of selecting; otherwise selection mode 1 is forced and
     * group 1 moves up, group 2 down, both wrapping, e.g. with 5 rows up from 0 gives 4 and down
     * from 4 gives 0. Up with no selection (-1) only sets row 0 and returns false; other groups
     * return false.
     */
    public final boolean isKeyAccepted(int keyState) {
        boolean result = false;
        
        if (scrollMode == 3) {
            return scrollBy(keyState);
        } else {
            scrollMode = 1;
        }          

        switch (keyState) {
            case 1:
                if (selectedIndex > 0) {
                    setIndex(selectedIndex - 1);
                    result = true;
                } else if (selectedIndex == 0 ) {
                    setIndex(items.size() - 1);
                    result = true;
                } else {
                    selectedIndex = 0;
                }
                break;
            case 2:
                if (selectedIndex < items.size() - 1) {
                    setIndex(selectedIndex + 1);
                    result = true;
                } else if (selectedIndex == items.size() - 1) {
                    setIndex(0);
                    result = true;
                } else {
                    selectedIndex = items.size() - 1;
                }
                break;
        }
        clampScroll();
        return result;
    }
    
    /**
     * Only groups 1 and 2 repeat while held, each repeat taking the same step.
     */
    public final boolean isKeyRepeatable(int keyState) {
        if (keyState == 1 ||
            keyState == 2) {
            return isKeyAccepted(keyState);
        }
        return false;
    }

    public final void paint(Graphics g) {
        MenuItem item = null;
        int x, y, anchorY, w;
        boolean isItemHilited;
		boolean isWidgetFocused;
        int textColor;
        Image highlight;
        
        // An empty list draws nothing, not even the base widget.
        if (items.size() <= 0) {
            return;
        }
       
        super.paint(g);
        clipTo(g);

        // The clip starts below the top padding, so rows scrolled upward are cut at the inner
        // edge.
        g.setClip(this.x, this.y + padding, this.width, height - padding);
        
        int itemCount = items.size(); 
        item = null;
        for (int i = 0; i < itemCount; i++) {
            if ((item = (MenuItem)items.elementAt(i)) != null) {
                // get values for hilite, texcolor and widgetfocus
                isItemHilited = (i == this.selectedIndex);
                isWidgetFocused = this.isEnabled();

                // init values
                x = item.getAnchorX();                
                anchorY = item.getAnchorY();
                // scrollOffset shifts every row by the same amount from its fixed anchor.
                y = scrollOffset + anchorY;
                w = item.adjustWidth(contentWidth);
                
                // hilite background if applicable
                highlight = null;
                // Only in selection mode 1 does the selected row get a highlight and the selected
                // color; the enabled state picks the focused image.
                if ((scrollMode == 1) && (isItemHilited)) {
                    if (isWidgetFocused) {
                        highlight = focusedHighlight;
                    } else {
                        highlight = unfocusedHighlight;
                    }                
                    if (highlight != null) {
                        g.drawImage(highlight, x, y, Graphics.LEFT | Graphics.TOP);
                    }
                    textColor = selectedColor;
                } else {
                    textColor = normalColor;
                }
                
                // draw checked radio image
                int textWidth;
                // The icon is drawn only in the modes that leave room for it (iconWidth above 0).
                if (iconWidth > 0 && UiResources.getCheckedRadioImage(item.isExpanded()) != null) {
                    // The icon is centred on the middle of the text line, a small margin below the
                    // row top.
                    g.drawImage(UiResources.getCheckedRadioImage(item.isExpanded()),
                                x + UiResources.getMarginSmall(), y + UiResources.getMarginSmall() + fontHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                }
                                
                // draw string                
                textWidth = w - (UiResources.getMarginSmall() << 1) - iconWidth;
                // BOTTOM anchoring at margin + fontHeight places the text baseline area inside the
                // row's top margin.
                UiResources.drawColoredString(g,
                                              font,
                                              textColor,
                                              item.getTruncatedText(textWidth, font),
                                              x + UiResources.getMarginSmall() + iconWidth,
                                              y + UiResources.getMarginSmall() + fontHeight,
                                              Graphics.LEFT | Graphics.BOTTOM);
            }
        }

        restoreClip(g);
    }
    
    /**
     * Returns -1 after key group 0 has cleared the selection.
     */
    public final int getValue() {
        return this.selectedIndex;
    }

    /**
     * Height is two paddings, the smaller of the row count and visible count times the row pitch,
     * and 1 pixel; e.g. h 100, padding 2, pitch 20: 3 rows give 65, 10 rows give 4 * 20 + 5 = 85,
     * never above h.
     */
    public final int measure(int h, int w) {
        visibleCount = (h - 2 * UiResources.getPaddingSmall()) / itemHeight;

        int height;
        if (visibleCount > items.size()) {
            height = 2 * UiResources.getPaddingSmall() + items.size() * itemHeight + 1;
        } else {
            height = 2 * UiResources.getPaddingSmall() + visibleCount * itemHeight + 1;
        }
        return Math.min(h, height);
    }
    
    private void setIndex(int index) {
        this.selectedIndex = index;
        clampScroll();
    }
    
    /**
     * Removes every row; selectedIndex and the highlight images are left as they are.
     */
    public final synchronized void clear() {
        items.removeAllElements();
        itemCount = 0;
        firstIndex = 0;
        scrollable = false;
    }

    public final int getMode() {
        return mode;
    }
    
    /**
     * Sets the normal and selected item text colors.
     * @param normal
     * @param selected
     */
    public static void setColors(int normal, int selected) {
        ChoiceList.normalColor = normal;
        ChoiceList.selectedColor = selected;
    }
    
    /**
     * Builds the highlight image for the given focus state.
     * @param w width in pixels of the highlight image
     * @param h height in pixels of the highlight image
     * @param focusState 3 for the focused highlight, anything else for the unfocused one
     */
    private void createHighlightImages(int w, int h, int focusState) {
        // Paints the rounded shape on an opaque image pre-filled with a key color, then copies the
        // pixels with every key-colored one set fully transparent, giving an image with alpha.
        Image temp = null;
        Graphics g = null;        
        int[] pixels = null;
        int width, height;
        int bg, gradBottom, gradTop;
        int radius = UiResources.getItemSize();
        
        if (w <= 0 || h <= 0) {
            // dimensions not known yet; images are built on a later call
            focusedHighlight = unfocusedHighlight = null;
            return;
        }
        
        temp = Image.createImage(w, h);
        g = temp.getGraphics();
        
        // Fill with solid color that will be converted to transparent
        bg = UiResources.toDeviceColor(1193046);
        g.setColor(bg);
        g.fillRect(0, 0, temp.getWidth(), temp.getHeight());
        
        // get the colors for the given focus level
        switch (focusState) {
            // The focused highlight is one flat color; the unfocused one fades from a top to a
            // bottom color.
            case 3:
                gradTop = UiResources.getColor(845);
                gradBottom = UiResources.getColor(845);
                break;
            case 1:
            default:
                gradTop = UiResources.getColor(806);
                gradBottom = UiResources.getColor(807);
                break;
        }
        
        // When the corner radius is under half the height, rounded top and bottom bands plus a
        // gradient between them make the shape, e.g. h 20 and radius 6; otherwise one rounded
        // frame in the bottom color fills it.
        if (radius < (h/2)) {            
            UiResources.fillRoundedFrame(g, 0, 0, w, radius, 0, radius, gradTop, 0);
            UiResources.fillRoundedFrame(g, 0, h - radius, w, h, 0, radius, gradBottom, 0);
            UiResources.drawGradient(g, gradTop, gradBottom, 0, radius/2, w, h - radius, 0);
        } else {
            UiResources.fillRoundedFrame(g, 0, 0, w, h, 0, radius, gradBottom, 0);
        }
        
        g.drawImage(temp, 0, 0, Graphics.LEFT | Graphics.TOP);
        
        // Put transparent pixels where solid bg color was
        pixels = new int[temp.getWidth() * temp.getHeight()];
        temp.getRGB(pixels, 0, temp.getWidth(), 0, 0, temp.getWidth(), temp.getHeight());
        width = temp.getWidth();
        height = temp.getHeight();
        // Key-colored pixels become alpha 0; all others keep the value read back from the image.
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == bg) {
                pixels[i] = 0x00000000;
            }
        }
        
        // Build the highlight image for the given focus state
        switch (focusState) {
            case 3:
                focusedHighlight = Image.createRGBImage(pixels, width, height, true);
                break;
            case 1:
            default:
                unfocusedHighlight = Image.createRGBImage(pixels, width, height, true);
                break;
        }
        
        return;
    }


    /**
     * Leaves drag-scroll mode 2, enables the widget and lets the base class handle the press
     * first; otherwise the row under the pointer, in unscrolled coordinates, is selected and
     * remembered.
     */
    public final boolean onPointerPressed(int x, int y) {
        if (scrollMode == 2) {
            scrollMode = 1;
        }
        setEnabled(true);
        if (super.onPointerPressed(x, y)) {
            return true;
        }
        
        boolean result = selectByY(y - scrollOffset);
        // Set after selectByY, so pressedIndex always equals the selection after a press that
        // reaches this line.
        pressedIndex = selectedIndex;
        return result;
    }

    /**
     * A drag that lands on another row reselects it and clears pressedIndex.
     */
    public final boolean onPointerDragged(int x, int y) {
        setEnabled(true);
        if (super.onPointerDragged(x, y)) {
            return true;
        } else {
            return selectByY(y - scrollOffset);
        }
    }

    /**
     * Returns true when no drag has moved the selection since the press, so a plain tap on any row
     * counts as a choice; pressedIndex is reset then.
     */
    public final boolean onPointerReleased(int x, int y) {
        setEnabled(false);
        if (super.onPointerReleased(x, y)) {
            return true;
        } else if (pressedIndex >= 0 && pressedIndex == selectedIndex) {
            // Released while pointer pressed over already selected item -> user selection
            pressedIndex = -1;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns false when relY lies within the selected row's span, both edges included; otherwise
     * scans the visible rows, e.g. top 50, pitch 20, firstIndex 0: relY 95 falls in 90 to 110 and
     * selects row 2.
     */
    private boolean selectByY(int relY) {
        int last = items.size();
        int yPos;
        int startY;
        int endY;

        // Check if on the current selection
        startY = y + selectedIndex * itemHeight;
        endY = startY + itemHeight;

        if ((relY >= startY) && (relY <= endY)) {
            return false;
        }
        
        pressedIndex = -1;
        // Returns true even when no row is hit; only the visible rows starting at firstIndex are
        // tested, at their positions in unscrolled content.
        for (int i = 0; (i < visibleCount) && (firstIndex + i < last); i++) {
            yPos = y + (firstIndex + i) * itemHeight;
            if (relY >= yPos && relY <= yPos + itemHeight) {
                selectedIndex = firstIndex + i;
                break;
            }
        }  
        
        return true;
    }
    
    /**
     * Indexes at or past the end give null; callers such as paint and getText check for it.
     */
    private MenuItem getItem(int i) {
        if (items != null && i < items.size()) {
            return (MenuItem)items.elementAt(i);
        } else {
            return null;
        }
    }
    
    /**
     * Text is given only in selection mode 1 with a valid selected row, otherwise null.
     */
    public final String getText() {
        if (scrollMode == 1 && selectedIndex >= 0 && getItem(selectedIndex) != null) {
            return getItem(selectedIndex).getText();
        }
        return null;
    }

}
