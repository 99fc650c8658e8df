/*
 * Shows the target icons, sorted by name, as a grid of equal cells, keeping the selection as a
 * flat icon index while the scrolling base class works in rows. The cell size comes from the first
 * icon that loads; layoutGrid derives the row height, visible rows and column count from it, and
 * computes the columns again with a narrower width when the rows overflow. Every selection change
 * divides the flat index by the column count to set the base class's selected row, then calls
 * clampScroll. paint and pointer release both measure cells from a 4-pixel inset inside the box.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageGrid extends ScrollableList {
    
    private Vector items;
    private int columns;
    /**
     * Flat index into the sorted icon names, -1 for none; the inherited selectedIndex holds its
     * row.
     */
    private int selectedIndex3;
    /**
     * Icon name that key group 3 selects when present.
     */
    private String selectedKey;
    // size of individual cell image
    private int cellImageWidth;
    /**
     * Set once from the first icon that loads; 0 until then.
     */
    private int cellImageHeight;
    // size of the cell
    private int cellWidth;
    
    public ImageGrid() {
        super();
        // Group 0 touches neither items nor columns, so it can run before either is set.
        onKeyPressed(0);
        items = UiResources.getTargetIconNames();
        // Sorting fixes the grid order; group 3 then finds selectedKey by its position in this
        // order.
        UiResources.sortStrings(items);
    }

    public final void setSelectedKey(String keyName) {
        selectedKey = keyName;
    }

    public final void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        layoutGrid(w, h);
        // The row is recomputed because layoutGrid may change the column count, e.g. icon 7 with 3
        // columns is row 2.
        selectedIndex = selectedIndex3 / columns;
        clampScroll();
    }

    private void layoutGrid(int width, int height) {

        // set default image size
        if (cellImageWidth == 0) {
            Image testImage = null;
            for (int i = 0; i < items.size(); i++) {
                testImage = UiResources.getTargetIcon((String) items.elementAt(i));
                // the first available icon sets the grid cell size
                if (testImage != null) {
                    // set the cell size
                    cellImageWidth = testImage.getWidth();
                    cellImageHeight = testImage.getHeight();
                    break;
                }
            }
        }

        // Row pitch leaves 2 pixels around each icon, which paint uses as its draw offset.
        itemHeight = cellImageHeight + 4;
        visibleCount = height / itemHeight;

        // compute columns
        cellWidth = cellImageWidth + 4;
        computeColumns(width);

        // itemCount counts rows here, e.g. 20 icons in 4 columns make 5 rows; with 3 visible the
        // grid scrolls and loses the row height from its width.
        if (itemCount > visibleCount) {
            scrollable = true;
            //re-init columns
            computeColumns(width - UiResources.getRowHeight());
        }
    }

    private void computeColumns(int width) {
        // 8 pixels are the 4-pixel inset on each side, e.g. (100 - 8) / 24 gives 3 columns.
        columns = (width - 8) / cellWidth;
        if (columns == 0) {
            // layout requires at least one column
            columns = 1;
        }
        // Rounds up, e.g. 10 icons in 3 columns need 4 rows.
        itemCount = (items.size() + columns - 1) / columns;
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void onKeyPressed(int group) {
        switch (group) {
        case 0:
            selectedIndex3 = -1;
            break;
        case 1:
            selectedIndex3 = 0;
            break;
        case 2:
            selectedIndex3 = items.size() - 1;
            break;
        case 3:
            selectedIndex3 = 0;
            int keyIndex = selectedKey != null ? items.indexOf(selectedKey) : -1;
            if (keyIndex >= 0) {
                selectedIndex3 = keyIndex;
            }
            break;
        }
        // The row is derived only once a layout has set columns, avoiding a division by zero.
        if (columns > 0) {
            selectedIndex = selectedIndex3 / columns;
            clampScroll();
        }
    }
    
    /**
     * Groups 3 and 4 step one icon along the flat order, crossing row ends; groups 1 and 2 move a
     * whole row. Down moves when the row is not the last, then clamps to the last icon, e.g. 10
     * icons, 3 columns: 8 goes to 11, then 9.
     */
    public final boolean isKeyAccepted(int keyGroup) {
        boolean result = false;
        scrollMode = 1;
        
        switch (keyGroup) {
        case 3:
            if (selectedIndex3 > 0) {
                selectedIndex3--;
                result = true;
            }
            break;
        case 4:
            if (selectedIndex3 < items.size() - 1) {
                selectedIndex3++;
                result = true;
            }
            break;
        case 1:
            if (selectedIndex3 >= columns) {
                selectedIndex3 -= columns;
                result = true;
            }
            break;
        case 2:
            if (selectedIndex3 / columns < itemCount - 1) {
                selectedIndex3 += columns;
                result = true;
            } 
            if (selectedIndex3 > items.size() - 1) {
                selectedIndex3 = items.size() - 1;
            }
            break;
        }
        selectedIndex = selectedIndex3 / columns;
        clampScroll();
        return result;
    }

    public final boolean onPointerReleased(int x, int y) {

        if (super.onPointerReleased(x, y)) {
            return true;
        }

        if (scrollMode == 2) {
            scrollMode = 1;
        }

        // Column and row are both taken from the offset past the 4-pixel inset divided by
        // cellWidth.
        int column = (x - (this.x + 4)) / cellWidth;
        int row = (y - (this.y + 4)) / cellWidth;

        if (column < columns && row < visibleCount) {

            // Rows are counted from the first visible row, which starts firstIndex * columns icons
            // in.
            int itemIndex = firstIndex * columns + row * columns + column;
            if (itemIndex < items.size()) {
                selectedIndex3 = itemIndex;
                return true;
            }
        }

        return false;
    }

    public final void paint(Graphics g) {
        super.paint(g);

        int yDraw;
        int xDraw;

        if (scrollMode == 1) {

            // draw the selection frame
            if (selectedIndex3 >= 0) {

                // Position relative to the first visible icon, e.g. firstIndex 2, 3 columns, icon
                // 8 gives 2: column 2, row 0.
                int itemDrawIndex = selectedIndex3 - firstIndex * columns;

                g.setColor(UiResources.getColor(208));

                xDraw = x + 4 + itemDrawIndex % columns * cellWidth;
                yDraw = y + 4 + itemDrawIndex / columns * itemHeight;
                
                // Two nested rectangles draw a 2-pixel frame around the cell.
                g.drawRect(xDraw - 1, yDraw - 1, cellImageWidth + 4 + 1, cellImageHeight + 4 + 1);
                g.drawRect(xDraw, yDraw, cellImageWidth + 4 - 1, cellImageHeight + 4 - 1);
            }
        }

        // draw the images        
        Image icon = null;

        // Draws from the first visible row until icons run out or the visible rows are full, e.g.
        // 10 icons, 3 columns, firstIndex 1, 2 visible rows: min(7, 6) = 6.
        int itemsViewed = Math.min(items.size() - firstIndex * columns, visibleCount * columns);

        for (int i = 0; i < itemsViewed; i++) {
            icon = UiResources.getTargetIcon((String) items.elementAt(i + (firstIndex * columns)));
            xDraw = x + 4 + i % columns * cellWidth + 2;
            yDraw = y + 4 + i / columns * itemHeight + 2;

            if (icon != null) {
                g.drawImage(icon, xDraw, yDraw, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
    
    public final int measure(int h, int w) {
        layoutGrid(w, h);
        // Height is the row count times the row pitch plus the 4-pixel inset top and bottom,
        // capped at h.
        return Math.min(4 + itemCount * itemHeight + 4, h);
    }

    /**
     * selectedIndex3 must be a valid index; -1 makes elementAt throw.
     */
    public final String getSelectedItem() {
        return (String) items.elementAt(selectedIndex3);
    }
    
    /**
     * Gives -1 outside selection mode 1, whatever index is held.
     */
    public final int getValue() {
        if (scrollMode == 1) {
            return selectedIndex3;
        } else {
            return -1;
        }
    }
}
