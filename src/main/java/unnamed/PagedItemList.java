package unnamed;

import java.util.Vector;

/** Implements a grid of icon items, also pointer-operated */
public final class PagedItemList extends ScrollableList {

    private int columns = 0;
    private int rows = 0;
    private int maxRows = -1;
    private Vector items;
    private int selectedIndex2;
    private int pressedIndex = -1;
    private int cellWidth = 0;

    private int borderWidth = 1;

    private boolean cycling;

    private javax.microedition.lcdui.Image focusImage = null;
    private javax.microedition.lcdui.Image selectedImage = null;

    /** Constructor */
    public PagedItemList() {
        cycling = true;
        items = new Vector(9);
        onKeyPressed(0);
    }

    /** Fills the list with one item per non-zero id */
    public final void setItems(int[] idList) {
        items.removeAllElements();

        for (int i = 0; i < idList.length; i++) {
            if (idList[i] != 0) {
                items.addElement(new MapLabel(idList[i],
                        Resources.getIconFlagged(idList[i],
                        false, false),
                        Resources.getLocalisedText(idList[i]),
                        false, false));
            }
        }
        if (availableWidth > 0 && availableHeight > 0) {
            measure(availableHeight, availableWidth);
            updateLayout();
        } else {
            layoutItems();
        }
    }

    /*
     * Allocates space for every item
     */
    private void layoutItems() {
        if (items == null || cellWidth <= 0 || columns <= 0 || itemHeight <= 0) {
            return;
        }

        MapLabel item = null;
        for (int i = 0; i < items.size(); i++) {
            item = (MapLabel) items.elementAt(i);
            if (item != null) {
                item.setImage(Resources.getIconFlagged(item.getId(),
                        false, false));
                item.setPosition(
                        UiResources.getPaddingSmall() + offsetX + cellWidth * (2 * (i % columns) + 1) / 2,
                        UiResources.getPaddingSmall() + offsetY + itemHeight * (2 * (i / columns) + 1) / 2);
            }

        }
    }

    /** Called when changing size */
    public final void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        offsetX = x;
        offsetY = y;
        availableWidth = w;
        availableHeight = h;
        measure(h, w); //Will update the fields that define the layout
        updateLayout();
    }

    /** Layouts the items on the screen,
     *  in order to have as many rows and columns as possible
     */
    private void updateLayout() {
        clampScroll();
        if (scrollable) {
            cellWidth = (availableWidth - 3 * UiResources.getPaddingSmall() - UiResources.getRowHeight()) / columns;
        } else {
            cellWidth = (availableWidth - (UiResources.getPaddingSmall() << 1)) / columns;
        }
        itemHeight = (availableHeight - (UiResources.getPaddingSmall() << 1)) / rows;

        // Lays out items with the new cell size before the focus and selected frames are sized to
        // match it.
        layoutItems();

        // Both frame images are rebuilt only when the cell size changes; selectedImage is always
        // rebuilt along with focusImage, so checking focusImage alone is enough.
        if (focusImage == null
                || (focusImage.getHeight() != itemHeight)
                || (focusImage.getWidth() != cellWidth)) {
            javax.microedition.lcdui.Image buffer = null;
            javax.microedition.lcdui.Graphics g = null;
            buffer = javax.microedition.lcdui.Image.createImage(cellWidth, itemHeight);
            g = buffer.getGraphics();

            // Paint some 3D buttons
            int dia = UiResources.getItemSize(); //Roundness
            //Full button image
            int bgColor = UiResources.toDeviceColor(0x123456);
            g.setColor(bgColor);
            g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
            UiResources.fillRoundedFrame(g, 0, 0, cellWidth, itemHeight, 0, dia, UiResources.getColor(807), 0);
            UiResources.fillRoundedFrame(g, borderWidth, borderWidth, cellWidth - borderWidth, dia, 0, dia, UiResources.getColor(806), 0);
            UiResources.fillRoundedFrame(g, borderWidth, itemHeight - borderWidth - dia, cellWidth - borderWidth, itemHeight - borderWidth, 0, dia, UiResources.getColor(807), 0);
            UiResources.drawGradient(g, UiResources.getColor(806), UiResources.getColor(807), borderWidth, dia / 2, cellWidth - borderWidth, itemHeight - borderWidth - dia, 0);

            g.drawImage(buffer, 0, 0, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
            // The buffer is read back as ARGB so that pixels still holding the background colour
            // can be turned fully transparent, leaving only the rounded frame.
            int[] rgb = new int[buffer.getWidth() * buffer.getHeight()];
            buffer.getRGB(rgb, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
            // Background colour becomes transparent
            for (int i = 0; i < rgb.length; i++) {
                // Exact match only: a frame pixel that happens to equal bgColor would also become
                // transparent.
                if (rgb[i] == bgColor) {
                    rgb[i] = 0;
                }
            }
            // The alpha flag keeps the zeroed pixels transparent when the frame is drawn over the
            // list.
            focusImage = javax.microedition.lcdui.Image.createRGBImage(rgb, buffer.getWidth(), buffer.getHeight(), true);

            //Selected button image
            g.setColor(bgColor);
            // The same buffer is cleared and reused, so the selected frame is built exactly like
            // the focus frame but with its own colours.
            g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
            UiResources.fillRoundedFrame(g, 0, 0, cellWidth, itemHeight, 0, dia, UiResources.getColor(845), 0);
            UiResources.fillRoundedFrame(g, borderWidth, borderWidth, cellWidth - borderWidth, dia, 0, dia, UiResources.getColor(844), 0);
            UiResources.fillRoundedFrame(g, borderWidth, itemHeight - borderWidth - dia, cellWidth - borderWidth, itemHeight - borderWidth, 0, dia, UiResources.getColor(845), 0);
            UiResources.drawGradient(g, UiResources.getColor(844), UiResources.getColor(845), borderWidth, dia / 2, cellWidth - borderWidth, itemHeight - borderWidth - dia, 0);

            g.drawImage(buffer, 0, 0, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
            int[] rgba = new int[buffer.getWidth() * buffer.getHeight()];
            buffer.getRGB(rgba, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
            for (int i = 0; i < rgba.length; i++) {
                if (rgba[i] == bgColor) {
                    rgba[i] = 0;
                }
            }
            selectedImage = javax.microedition.lcdui.Image.createRGBImage(rgba, buffer.getWidth(), buffer.getHeight(), true);
        }
        // The first layout with real sizes moves the focus to the middle cell once; later resizes
        // keep the current selection.
        if (initialPositionPending) {
            onKeyPressed(3);
            initialPositionPending = false;
        }
    }

    /** This panel is always selectable */
    public final boolean isSelectable() {
        return true;
    }

    /** Overriding onKeyPressed() */
    public final void onKeyPressed(int key) {
        switch (key) {
            case 0:
                selectedIndex2 = -1;
                setEnabled(false);
                setCurrentPage(-1);
                break;
            case 1:
                setCurrentPage(0);
                selectedIndex2 = 0;
                break;
            case 2:
                setCurrentPage(itemCount - 1);
                selectedIndex2 = (items.size() - 1);
                break;
            case 3:
                // Index of the middle cell: the first cell of row rows/2, plus half a row when
                // columns is odd. With 3 columns and 3 rows this is 3*1+1 = 4.
                int first_key_pressed = 0;
                if (columns % 2 == 0) {
                    first_key_pressed = columns * (rows / 2);
                } else {
                    first_key_pressed = columns * (rows / 2) + columns / 2;
                }
                // With a single row, the middle cell is clamped to half the item count, so a short
                // row still gets a centred focus.
                if (rows == 1) {
                    setCurrentPage(0);
                    if (columns > items.size()) {
                        selectedIndex2 = items.size() / 2;
                    } else {
                        selectedIndex2 = columns / 2;
                    }
                } else if (first_key_pressed > items.size() - 1 || first_key_pressed < 0) {
                    setCurrentPage(0);
                    selectedIndex2 = 0;
                } else {
                    setCurrentPage((int) (rows / 2));
                    selectedIndex2 = first_key_pressed;
                }
                break;
        }
    }

    /** Overriding isKeyAccepted() to make the panel behave
     *  like a grid of finger-oriented buttons
     */
    public final boolean isKeyAccepted(int key) {
        scrollMode = 1;
        boolean eventHandled = false;

        switch (key) {
            case 1:
                eventHandled = pageUp();
                break;

            case 2:
                eventHandled = pageDown();
                break;

            case 3:
                if (selectedIndex2 >= 0) {
                    // An item in the first column of the current row moves the focus one item back
                    // and rolls the current row up by one.
                    if (selectedIndex2 > 0 && selectedIndex2 == selectedIndex * columns) {
                        //Leftmost column
                        selectedIndex2--; //Even if its still in this page
                        setCurrentPage(selectedIndex - 1); //Roll focus to the left page
                        eventHandled = true;
                    } else if (selectedIndex2 == 0) {
                        onKeyPressed(2);
                        eventHandled = true;
                    } else if (selectedIndex2 > 0) {
                        selectedIndex2--;
                        eventHandled = true;
                    }
                }
                break;

            case 4:
                if (selectedIndex2 >= 0) {
                    // An item in the last column of a row that is not the last row moves one item
                    // forward and rolls the row down by one.
                    if (selectedIndex2 < items.size() - 1
                            && (selectedIndex2 == (selectedIndex + 1) * columns - 1)
                            && selectedIndex < itemCount - 1) {
                        //Rightmost column and not last page
                        selectedIndex2++; //Even if its still in this page
                        setCurrentPage(selectedIndex + 1); //Roll focus to the right page
                        eventHandled = true;
                    } else if (selectedIndex2 == (items.size() - 1)) {
                        onKeyPressed(1);
                        eventHandled = true;
                    } else if (selectedIndex2 < items.size() - 1) {
                        selectedIndex2++;
                        eventHandled = true;
                    }
                }
                break;
        }
        return eventHandled;
    }

    /** Key held */
    public final boolean isKeyHeld(int key) {
        boolean eventHandled = super.isKeyHeld(key);
        return eventHandled;

    }

    /** Key is repeatable */
    public final boolean isKeyRepeatable(int key) {
        boolean eventHandled = false;
        switch (key) {
            case 1:
                eventHandled = pageUp();
                break;

            case 2:
                eventHandled = pageDown();
                break;

            default:
                // Left and right repeat by taking the same path as a single press.
                if (key == 3 || key == 4) {
                    eventHandled = isKeyAccepted(key);
                }
                break;
        }
        return eventHandled;
    }

    /** Treats onPointerPressed
     * 1 - Pass the event to the scrollbar, as it may drag it
     * 2 - If the event was not for the scrollbar, find the
     *     item that corresponds to the tapped area.
     */
    public final boolean onPointerPressed(int x, int y) {
        int oldScrollOffset = 0;
        boolean handled = false;

        // The scroll bar gets the pointer first; only taps it ignores select a cell.
        if (super.onPointerPressed(x, y)) {
            // Pointer event processed be the scroll bar
            handled = true;
        } else {
            // Find the item that got tapped
            y -= scrollOffset;
            setEnabled(true);
            handled = findItemAt(x, y);

            // Remember the pressed item
            pressedIndex = selectedIndex2;
        }
        return handled;
    }

    /** Pointer dragged */
    public final boolean onPointerDragged(int x, int y) {
        int oldScrollOffset = 0;
        boolean handled = false;

        if (super.onPointerDragged(x, y)) {
            // Pointer event processed be the scroll bar
            handled = true;
        } else {
            y -= scrollOffset;
            setEnabled(true);
            handled = findItemAt(x, y);
        }

        return handled;
    }

    /** Pointer released */
    public final boolean onPointerReleased(int x, int y) {
        boolean handled = false;
        setEnabled(false);
        // A release taken by the scroll bar is never reported as handled, so it never counts as a
        // click.
        if (super.onPointerReleased(x, y)) {
            // Pointer event processed be the scroll bar
           handled = false;
        } else {
            // findItemAt clears pressedIndex whenever the pointer moves to another cell, so
            // dragging off a cell cancels the click.
            if(pressedIndex >= 0 && pressedIndex == selectedIndex2) {
                pressedIndex = -1;
                handled = true;
            }
        }
        return handled;
    }

    /** Checks if the passed co-ords are inside the cell of selectedIndex2
     *  If not, finds out which cell was selected and selects it
     */
    private boolean findItemAt(int x, int y) {
        int[] pos = null;
        boolean handled = false;

        //Check selected item first
        if (selectedIndex2 >= 0 && selectedIndex2 < items.size()) {
            pos = getItem(selectedIndex2).getPosition();
        }
        // Cell bounds are open intervals around the cell centre, so a point exactly on the border
        // between two cells selects neither.
        if (pos != null
                && (x > pos[0] - cellWidth / 2
                && x < pos[0] + cellWidth / 2
                && y > pos[1] - itemHeight / 2
                && y < pos[1] + itemHeight / 2)) {
            handled = true; //Already selected
            return handled;
        }
        //Check every item
        selectedIndex2 = -1;
        for (int i = 0; i < items.size(); i++) {
            pos = getItem(i).getPosition();

            if (x > pos[0] - cellWidth / 2
                    && x < pos[0] + cellWidth / 2
                    && y > pos[1] - itemHeight / 2
                    && y < pos[1] + itemHeight / 2) {
                selectedIndex2 = i;
                pressedIndex = -1;
                handled = true;
                break;
            }
        }
        return handled;
    }

    /** Moves the selection one row up.
     *  With no page selected, the last item gets selected.
     *  With cycling on, leaving the first row clears the page selection;
     *  with cycling off, it wraps to the same column on the last page.
     */
    private boolean pageUp() {
        boolean eventHandled = false;
        // Cycling is enabled
        if (cycling) {
            // There is really no selected item
            if (this.selectedIndex == -1) {
                onKeyPressed(2);

            // There is a row above within the visible pages
            } else if ((selectedIndex2 - columns) >= firstIndex * columns) {
                selectedIndex2 -= columns;
                setCurrentPage(this.selectedIndex - 1);
            } else {
                if (this.selectedIndex >= 0 && (selectedIndex2 - columns) >= 0) {
                    selectedIndex2 -= columns;
                    setCurrentPage(selectedIndex - 1);

                // Back to cycling
                } else {
                    // Leaves the grid with no row selected and reports the key as not handled, so
                    // focus can move on to a neighbouring control.
                    selectedIndex = -1;
                    return eventHandled;
                }
            }
        } else {
            if (this.selectedIndex == -1) {
                onKeyPressed(2);

            } else if ((selectedIndex2 - columns) >= firstIndex * columns) {
                selectedIndex2 -= columns;
                setCurrentPage(this.selectedIndex - 1);

            } else {
                // Move up one row
                if (this.selectedIndex >= 0 && (selectedIndex2 - columns) >= 0) {
                    selectedIndex2 -= columns;
                    setCurrentPage(this.selectedIndex - 1);
                } //Last page from the first, etc
                else {
                    // Jumps to the same column in the last row. If that cell is past the last
                    // item, the focus goes to the last item.
                    int roll_candidate_index2 = selectedIndex2 + (itemCount - 1) * columns;
                    int roll_candidate_index = itemCount - 1;
                    if (roll_candidate_index2 >= items.size()) {
                        onKeyPressed(2);
                    } else {
                        selectedIndex2 = roll_candidate_index2;
                        setCurrentPage(roll_candidate_index);
                    }
                }
            }
        }

        eventHandled = true;
        return eventHandled;
    }

    /** Moves the selection one row down */
    private boolean pageDown() {
        boolean eventHandled = false;

        // Cycling is enabled
        if (cycling) {
            // No page selected yet
            if (this.selectedIndex == -1) {
                onKeyPressed(1);

            // There is a row below within the visible rows
            } else if (selectedIndex2 + columns < firstIndex * columns + columns * rows) {
                selectedIndex2 += columns;
                setCurrentPage(this.selectedIndex + 1);

            } else {
                // There are more items below
                if (this.selectedIndex < itemCount && (selectedIndex2 + columns) < items.size()) {
                    selectedIndex2 += columns;
                    setCurrentPage(this.selectedIndex + 1);

                    // Cycling to the last item
                } else {
                    // If the current page is the next of last, cycle to the last, not to the first
                    if (this.selectedIndex == itemCount - 2) {
                        selectedIndex2 = items.size() - 1;
                        setCurrentPage(itemCount - 1);
                    // Else back to cycling
                    } else {
                        // -2 marks a row selection that has left the grid downward, distinct from
                        // the -1 used when leaving upward.
                        selectedIndex = -2;
                        return eventHandled;
                    }
                }
            }
        } //No cycling: rolling when pressing down in the last page
        else {
            if (this.selectedIndex == -1) {
                onKeyPressed(1);
            } else if (selectedIndex2 + columns < firstIndex * columns + columns * rows
                    && (selectedIndex2 + columns) < items.size()) //Still no in the row means no page roll
            {
                selectedIndex2 += columns;
                setCurrentPage(this.selectedIndex + 1);
            } //Not the last page and there is an item below
            else if (this.selectedIndex < itemCount - 1 && (selectedIndex2 + columns) < items.size()) {
                selectedIndex2 += columns;
                setCurrentPage(this.selectedIndex + 1);
            } //Not the last page but no item below -> highlight the last item
            else if (this.selectedIndex < itemCount - 1) {
                selectedIndex2 = items.size() - 1;
                setCurrentPage(itemCount - 1);
            } else {
                int offset = 0;
                int index = 0;

                // Offset of the item within its row, which is the column.
                offset = selectedIndex2 - selectedIndex * columns;
                // Row that holds the item below. For example, item 7 with 3 columns gives (7+3)/3
                // = 3.
                index = (int) ((selectedIndex2 + columns) / columns);

                // Reached last page (wrap around)
                if (index >= itemCount - 1) {
                    index = 0;
                }

                // Next page to the bottom row
                if (this.selectedIndex < index) {
                    // If the next row will not contain items, go to the end
                    if ((selectedIndex2 + columns) > (items.size() - 1) && selectedIndex2 < items.size() - 1) {
                        onKeyPressed(2);
                    } else {
                        onKeyPressed(1);
                    }
                } // Next page to the top row
                else if (offset < 0 || offset >= items.size()) {
                    selectedIndex2 = 0;
                    setCurrentPage(0);
                } else {
                    selectedIndex2 = offset;
                    setCurrentPage(0);
                }
            }
        }
        eventHandled = true;
        return eventHandled;

    }

    /** Overriding paint method to paint items properly
     */
    public final void paint(javax.microedition.lcdui.Graphics g) {
        super.paint(g);

        if (items == null) {
            return;
        }

        MapLabel item = null;

        // Drawing the selected item
        for (int i = 0; i < items.size(); i++) {
            item = (MapLabel) items.elementAt(i);

            // The item is valid
            if (item != null && item.getX() != -1 && item.getY() != -1) {
                if (selectedIndex2 == i) {
                    // Item is active
                    if (isEnabled()) {
                        // Paint the selected frame
                        if (selectedImage != null) {
                            // Frames are centred on the item position and moved by scrollOffset,
                            // like the icon and label.
                            g.drawImage(selectedImage,
                                    item.getX(), scrollOffset + item.getY(),
                                    javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.VCENTER);
                        }
                    } // Item is not active
                    else {
                        // Paint the focus frame
                        if (focusImage != null) {
                            g.drawImage(focusImage,
                                    item.getX(), scrollOffset + item.getY(),
                                    javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.VCENTER);
                        }
                    }
                }
                // The icon and the label are placed within the cell by the item from the cell
                // height.
                int iconY = item.computeTop(itemHeight);

                if (item.getId() != 9080) {
                    // Draw the icon at the center of the cell
                    g.drawImage(item.getImage(),
                            item.getX(), scrollOffset + iconY,
                            javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.VCENTER);

                    if (item.isFlagged()) {
                        g.drawImage(UiResources.getCancelImage(),
                                item.getX(), scrollOffset + iconY,
                                javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.VCENTER);
                    }
                }
                if (item.getId() == 10200 || item.getId() == 10520 || item.getId() == 9080) {
                    if (iconProvider != null) {
                        g.drawImage(iconProvider.getIcon(), item.getX(), scrollOffset + iconY, javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.VCENTER);
                    }
                    if (iconProvider != null && (item.getId() == 9080 || item.getId() == 10370)) {
                        // For id 9080 this also replaces
                        // the item image, which setItems and layoutItems set again from Resources.
                        item.setImage(iconProvider.getSelectedIcon());
                    }
                }

                // Item label
                int labelColor = 0;
                // Label colour: a pressed selected item, a selected item, and any other item each
                // get their own colour.
                if (selectedIndex2 == i) {
                    if (pressedIndex == i) {
                        labelColor = UiResources.getColor(312);
                    } else {
                        labelColor = UiResources.getColor(318);
                    }
                } else {
                    labelColor = UiResources.getColor(206);
                }
                UiResources.drawColoredString(g, UiResources.defaultFont,
                        labelColor,
                        item.getTruncatedText(cellWidth - 3 * UiResources.getPaddingSmall(),
                        UiResources.defaultFont),
                        item.getX(),
                        scrollOffset + item.computeBottom(itemHeight, iconY),
                        javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.BOTTOM);
            }//end if item
        }
    }

    /**
     * The parameters are used with their names swapped: the caller passes (height, width), so
     * "height" here holds the available width and sets the columns, and "width" holds the height
     * and sets the rows.
     */
    public final int measure(int width, int height) {
        // Number of columns to display
        int iconSize = UiResources.getIconSizeMode();
        columns = (height - (3 * UiResources.getPaddingSmall()) - UiResources.getRowHeight()) / (iconSize + (UiResources.getPaddingSmall() << 1));
        rows = (width - (UiResources.getPaddingSmall() << 1)) / (iconSize + UiResources.defaultFont.getHeight() + (UiResources.getPaddingSmall() << 1));

        // Columns are capped at the separator size from UiResources.
        if (columns > UiResources.getSeparatorSize()) {
            columns = UiResources.getSeparatorSize();
        }
        if (columns < 1) {
            columns = 1;
        }

        int s = items.size();
        int r = 0;
        // Rows needed to hold every item, by repeated subtraction. With 7 items and 3 columns this
        // gives 3. With no items it gives 0, which is then raised to 1. Columns is at least 1
        // here, so the loop ends.
        while (s > 0) {
            s -= columns;
            r++;
        }

        if (r < 1) {
            r = 1;
        } else if (r > rows) {
            r = rows;
        }

        rows = r;

        if (maxRows != -1 && rows > maxRows) {
            rows = maxRows;
        }
        // Every row fits on screen, so the visible count is the row count.
        visibleCount = rows;
        firstIndex = 0; //Its always zero

        // Calculate the page count
        double itc = (double) items.size() / (double) columns;
        int ceilIfc = (int) (itc + 0.5);
        if (itc > ceilIfc) {
            itemCount = ceilIfc + 1;
        } else {
            itemCount = ceilIfc;
        }

        // Preferred height: padding plus one icon-and-label band per row, capped at the given
        // height.
        return Math.min(2 * UiResources.getPaddingSmall()
                + visibleCount * (iconSize
                + UiResources.defaultFont.getHeight()
                + 2 * UiResources.getPaddingSmall()),
                width);
    }

    public final String getText() {
        if (selectedIndex2 >= 0 && selectedIndex2 < items.size()) {
            MapLabel item = getItem(selectedIndex2);
            if (item != null) {
                return item.getText();
            } else {
                return null;
            }
        }
        return null;
    }

    public final int getValue() {
        if (selectedIndex2 >= 0 && selectedIndex2 < items.size()) {
            MapLabel item = getItem(selectedIndex2);
            // A selection past the end of the items gives -1. A disabled (flagged) item is
            // ignored.
            return item.isFlagged() ? -1 : item.getId();
        }
        return -1;
    }

    private Target iconProvider = null;

    public final void setIconProvider(Target iconProvider) {
        this.iconProvider = iconProvider;
    }

    public final void onItemSelected(int index, boolean repeat) {
        if (items == null || index < 0 || index >= items.size()) {
            return;
        }
        MapLabel item = getItem(selectedIndex2);
        if (item == null) {
            return;
        }

    }

    private void setCurrentPage(int page) {
        this.selectedIndex = page;

        // Changing the row can change whether the scroll bar is shown. When it does, the available
        // width changes, so columns and cells are measured again.
        boolean prevState = scrollable;
        clampScroll();
        //Layout again if needed
        if (prevState != scrollable) {
            measure(availableHeight, availableWidth);
            updateLayout();
        }
    }

    /** Enables or disables an item; a disabled item is drawn crossed out and cannot be chosen. */
    public final void setItemEnabled(int index, boolean enabled) {
        MapLabel item = getItem(index);
        if (item != null && item.isFlagged() == enabled) {
            items.setElementAt(new MapLabel(item.getId(), item.getImage(), item.getText(), !enabled, false), index);
            layoutItems();
        }
    }

    public final void disableCycling(boolean disable) {
        // The argument is ignored; any call turns cycling off.
        cycling = false;
    }

    public final void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    /** Returns an item (MapLabel) */
    private MapLabel getItem(int index) {
        if (items != null && index >= 0 && index < items.size()) {
            return (MapLabel) items.elementAt(index);
        } else {
            return null;
        }
    }
    private int scrollOffset2 = 0;
    /** The bounds given by setBounds, used to lay the cells out. */
    private int offsetX = 0;
    private int offsetY = 0;
    private int availableWidth = 0;
    private int availableHeight = 0;
    private boolean initialPositionPending = true;
}
