/*
 * Abstract widget base that shows a window of visibleCount rows, each itemHeight high, out of
 * itemCount items starting at firstIndex, and draws a vertical scroll bar at its right edge.
 * scrollOffset is the content's pixel offset (minus firstIndex times itemHeight), and
 * scrollBarOffset is that offset scaled by ratio, which is visibleCount divided by itemCount.
 * scrollBy and clampScroll move the window row by row. The pointer handlers act on presses in a
 * strip one row height wide at the right edge. paint derives the thumb's size and position from
 * ratio and scrollBarOffset, and the pointer handlers read those values on the next event.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ScrollableList extends BaseWidget
{
    protected int itemHeight;
    protected boolean scrollable = false;
    protected int firstIndex;

    /**
     * 1 means the selection and the window follow each other, 2 is set by a press on the scroll
     * bar, and 3 is set by lockScroll. Only mode 1 moves firstIndex or selectedIndex in scrollBy
     * and clampScroll.
     */
    protected int scrollMode = 1;

    protected int itemCount;
    protected int visibleCount;

    protected int selectedIndex;
    /**
     * Content offset in pixels, zero or negative. scrollBarOffset is the same offset scaled by
     * ratio for the thumb.
     */
    protected int scrollOffset = 0;
    private int scrollBarOffset = 0;

    /**
     * The thumb fields are set by paint and read by the pointer handlers, so those handlers use
     * the values from the last paint.
     */
    private double ratio = 0.0;
    private int lastPointerY = 0;
    private int pressStart = 0;
    private int thumbHeight = 0;
    private int thumbTop = 0;
    private int thumbColor = UiResources.getItemSize();
    private boolean dragging = false;

    /**
     * Moves the window one row: direction 1 moves it up and 2 moves it down. It returns true only
     * if the window moved. The offsets are recomputed in either case.
     */
    protected final boolean scrollBy(int direction)
    {
        boolean scrolled = false;

        switch (direction)
        {
        // вверх
        case 1:
            // Moving up keeps the window at 0 or above. In mode 1, a selection that falls below
            // the new last visible row is pulled up by one.
            if (firstIndex > 0)
            {
                --firstIndex;
                if (scrollMode == 1)
                {
                    if (selectedIndex > firstIndex + visibleCount - 1)
                    {
                        --selectedIndex;
                    }
                }
                scrolled = true;
            }
            break;

        // вниз
        case 2:
            // Moving down stops once the last item is visible. In mode 1, a selection that falls
            // above the new first row is pushed down by one.
            if (firstIndex + visibleCount < itemCount)
            {
                ++firstIndex;
                if (scrollMode == 1)
                {
                    if (selectedIndex < firstIndex)
                    {
                        ++selectedIndex;
                    }
                }
                scrolled = true;
            }
            break;
        }

        scrollOffset = -firstIndex * itemHeight;

        // The division is done in double, so itemCount 0 gives an infinite or NaN ratio rather
        // than an exception. Example: 4 of 10 rows visible, itemHeight 20 and firstIndex 4 give
        // scrollOffset -80, ratio 0.4 and scrollBarOffset (int)(-319.5)/10, which is -31.
        ratio = Double.parseDouble(String.valueOf(visibleCount))
        / Double.parseDouble(String.valueOf(itemCount));
        scrollBarOffset = (int) (ratio * 10 * Double.parseDouble(String
                .valueOf(scrollOffset)) + 0.5) / 10;

        return scrolled;
    }

    /**
     * Recomputes scrollable and, in mode 1, moves firstIndex so that the selection is visible. It
     * returns true only when scrollable changed.
     */
    protected boolean clampScroll()
    {
        boolean scrollableOld = scrollable;
        scrollable = false;

        if (itemCount > visibleCount)
        {
            scrollable = true;
        }

        if (scrollMode == 1)
        {
            // Example: selectedIndex 7, visibleCount 4 and firstIndex 2 make the last visible row
            // 5, so firstIndex becomes 4. A selectedIndex of -1 leaves the window where it is.
            if (selectedIndex >= 0 && selectedIndex < firstIndex)
            {
                firstIndex = selectedIndex;
            } else if (selectedIndex > firstIndex + visibleCount - 1)
            {
                if (visibleCount > 0)
                {
                    firstIndex = selectedIndex - visibleCount + 1;
                } else
                {
                    firstIndex = 0;
                }
            }
        }

        scrollOffset = -firstIndex * itemHeight;

        ratio = Double.parseDouble(String.valueOf(visibleCount))
        / Double.parseDouble(String.valueOf(itemCount));
        scrollBarOffset = (int) (ratio * 10 * Double.parseDouble(String
                .valueOf(scrollOffset)) + 0.5) / 10;

        if ( scrollableOld != scrollable )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public final void lockScroll(int i)
    {
        scrollMode = 3;
    }

    /**
     * A press in the scroll bar strip records the pointer's y and the thumb's top for the drag
     * that follows, and returns true to consume the press.
     */
    public boolean onPointerPressed(int x, int y)
    {
        if (scrollable && x > (this.x + width - UiResources
                .getRowHeight()))
        {
            lastPointerY = y;
            pressStart = thumbTop;
            if (scrollMode == 1)
            {
                // Leaving mode 1 stops scrollBy and clampScroll from pulling the window back to
                // the selection while the bar is dragged.
                scrollMode = 2;
            }
            return true;
        }
        return false;
    }

    public boolean onPointerDragged(int x, int y)
    {
        boolean changed = false;
        // Marks a drag, so that onPointerReleased does not also jump the thumb.
        dragging = true;

        if (scrollable)
        {
            if (x > (this.x + width - UiResources.getRowHeight()))
            {
                // If the last pointer position was outside the thumb, the content jumps to the
                // pointer's y divided by ratio. Otherwise it moves by the drag distance.
                if (lastPointerY < pressStart || lastPointerY >= pressStart
                        + thumbHeight)
                {
                    if (y >= this.y && y < this.y + height - 2
                            * UiResources.getPaddingSmall())
                    {
                        if (y < this.y + height - 2
                                * UiResources.getPaddingSmall())
                        {
                            scrollOffset = (int) (10.0 * (Double
                                    .parseDouble(String
                                            .valueOf(-(y - this.y))) / ratio + 0.5) / 10.0);
                        } else {
                            scrollOffset = -itemCount * itemHeight + height - 2
                            * UiResources.getPaddingSmall();
                        }

                    } else
                    {
                        if (y < this.y + height - 2
                                * UiResources.getPaddingSmall() - thumbHeight)
                        {
                            scrollOffset = 0;
                        } else {
                            scrollOffset = -itemCount * itemHeight + height - 2
                            * UiResources.getPaddingSmall();
                        }

                    }
                    changed = true;
                } else {
                    // Example: with ratio 0.4, moving from y 100 to 90 gives step 25.5 and
                    // dragDelta 25. The offset changes by that amount only while it stays between
                    // the bottom limit and 0, and is pinned to an end otherwise.
                    final double delta = lastPointerY - y;
                    final double step = (delta / ratio) + 0.5;
                    final int dragDelta = (int) (step * 10 / 10.0);
                    if (scrollOffset + dragDelta <= 0
                            && scrollOffset + dragDelta > -(itemCount
                                    * itemHeight - height))
                    {
                        scrollOffset += dragDelta;
                    } else if (scrollOffset + dragDelta <= 0)
                    {
                        scrollOffset = -itemCount * itemHeight + height - 2
                        * UiResources.getPaddingSmall();
                    } else {
                        scrollOffset = 0;
                    }

                    changed = true;
                }

                scrollBarOffset = (int) (ratio * 10 * Double.parseDouble(String
                        .valueOf(scrollOffset)) + 0.5) / 10;
            }
        }
        // The next drag event compares against this position and the thumb's last painted top.
        lastPointerY = y;
        pressStart = thumbTop;

        return changed;
    }

    /**
     * A tap in the strip with no drag centres the thumb on the tap and converts that position back
     * to scrollOffset. dragging is reset on every release.
     */
    public boolean onPointerReleased(int x, int y)
    {
        boolean changed = false;

        if (!dragging && scrollable)
        {
            if (x > (this.x + width - UiResources.getRowHeight()))
            {
                if (y >= this.y + UiResources.getPaddingSmall()
                        + thumbHeight / 2
                        && y < this.y + height - thumbHeight / 2 - 2
                        * UiResources.getPaddingSmall())
                {
                    // Outside the middle band, the thumb is pinned to the top (offset 0) or to the
                    // bottom.
                    scrollBarOffset = -(y - this.y) + thumbHeight / 2;
                } else if (y < this.y + UiResources.getPaddingSmall()
                        + thumbHeight / 2)
                {
                    scrollBarOffset = 0;
                } else {
                    scrollBarOffset = -height + thumbHeight
                    + UiResources.getPaddingSmall();
                }

                changed = true;
                scrollOffset = (int) ((10 * Double.parseDouble(String
                        .valueOf(scrollBarOffset)) / ratio) + 0.5) / 10;

                // Past the last item, both offsets are pinned to the bottom end.
                if (scrollOffset < -itemCount * itemHeight + height)
                {
                    scrollOffset = -itemCount * itemHeight + height + 2
                    * UiResources.getPaddingSmall();
                    scrollBarOffset = -height + thumbHeight + 2
                    * UiResources.getPaddingSmall();
                }
            }
        }
        dragging = false;
        return (changed);
    }

    /**
     * Draws the scroll bar only when the list is scrollable, and stores thumbTop and thumbHeight
     * for the pointer handlers.
     */
    public void paint(Graphics g)
    {
        super.paint(g);

        final int sbLeft = x + width - UiResources.getRowHeight()
        - UiResources.getPaddingSmall();
        final int sbTop = y + UiResources.getPaddingSmall();
        final int sbWidth = UiResources.getRowHeight();
        final int sbHeight = visibleCount * itemHeight;

        final int upperLeftColor = UiResources.getColor(801);
        final int lowerRightColor = UiResources.getColor(802);
        final int greyColor = UiResources.getColor(809);

        if (scrollable)
        {
            if (itemCount > 0)
            {
                // Example: visibleCount 4 and itemHeight 20 give a track of 80, and ratio 0.4
                // gives thumbHeight (int)(320.5)/10, which is 32.
                thumbHeight = (int) ((ratio * 10 * Double.parseDouble(String
                        .valueOf(sbHeight))) + 0.5) / 10;
                // scrollBarOffset is zero or negative, so subtracting it moves the thumb down the
                // track as the content scrolls.
                thumbTop = y + UiResources.getPaddingSmall() - scrollBarOffset;
            } else {
                thumbTop = 0;
                thumbHeight = 0;
            }

            UiResources.fillRoundedFrame(g,
                    sbLeft,
                    sbTop,
                    sbLeft + sbWidth,
                    sbTop + sbHeight,
                    1,
                    thumbColor,
                    upperLeftColor,
                    lowerRightColor);

            UiResources.fillRoundedFrame(g,
                    sbLeft + 1,
                    thumbTop + 1,
                    sbLeft + sbWidth - 1,
                    thumbTop + thumbHeight,
                    0,
                    thumbColor,
                    greyColor,
                    0);
        }
    }
}
