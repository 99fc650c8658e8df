package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A FocusGroup allows UI elements to change their default behavior in this context
 *
 * i.e. a single screen could contain more than one menu and in that case this
 * class is needed to keep track of which menu should get the input
 * methods calls
 */
public abstract class FocusGroup {

    /**
     * index of the currently selected item
     */
    protected int selectedIndex = 0;

    /**
     * the currently selected item
     */
    protected BaseWidget current = null;

    /**
     * list where all selectable items are
     */
    private Vector items = null;

    public FocusGroup() {
        items = new Vector(5);
    }

    protected final void addItem(BaseWidget w) {
        items.addElement(w);
    }

    protected final void reset() {
        // Every item gets onKeyPressed(0), the lose-focus signal, before focus is reassigned.
        for (int i = 0; i < size2(); i++) {
            BaseWidget w = getItem(i);
            if (w != null) {
                w.onKeyPressed(0);
            }
        }
        selectedIndex = 0;
        // From index 0 the search visits 1, 2, ... and tries index 0 last, so item 0 gets focus
        // only when no later item is selectable.
        current = findNext(1, 3);
    }

    protected final void moveBack() {
            if (hasCurrent()) {
                    // Focus moves only when the current item has become unselectable; it then goes
                    // to the previous selectable item.
                    if (!current.isSelectable()) {
                            // Let the current item know that
                            // it doesn't have focus anymore
                            current.onKeyPressed(0);

                            // Find next active button
                            current = findNext(-1, 2);
                    }
            }
    }

    protected final boolean hasCurrent() {
        return (current!=null);
    }

    public boolean handleKey(int keyCode) {
        if (hasCurrent()) {
            // Keys 2 and 1 move focus forward and back when the current item doesn't take them
            // itself; both are always reported as handled.
            if (keyCode == 2) {
                if (current.isKeyAccepted(keyCode) == false) {
                    // Let the current item know that
                    // it doesn't have focus anymore
                    current.onKeyPressed(0);

                    // Find next active button
                    current = findNext(1, 1);
                }
                return true;
            } else if (keyCode == 1) {
                if (current.isKeyAccepted(keyCode) == false) {
                    // Let the current item know that
                    // it doesn't have focus anymore
                    current.onKeyPressed(0);

                    // Find next active button
                    current = findNext(-1, 2);
                }
                return true;
            } else {
                return current.isKeyAccepted(keyCode);
            }
        }
        return false;
    }

    public boolean pressKey(int keyCode, boolean hasRepeated, boolean prevState) {
        if (hasCurrent()) {
            return current.isKeyRepeatable(keyCode);
        } else {
            return false;
        }
    }

    public boolean releaseKey(int keyCode, boolean held, boolean e) {
        if (hasCurrent()) {
            return current.isKeyHeld(keyCode);
        } else {
            return false;
        }
    }

    public boolean pointerPressed(int x, int y) {
        if (selectAt(x, y)) {
            return current.onPointerPressed(x, y);
        }
        return false;
    }

    public boolean pointerReleased(int x, int y) {
        if (selectAt(x, y)) {
            return current.onPointerDragged(x, y);
        }
        return false;
    }

    /**
     * True when the point hits the current item or any item. Focus moves only to a hit item that
     * is selectable; an unselectable hit still returns true, so the caller forwards the pointer to
     * the unchanged current item.
     */
    private final boolean selectAt(int x, int y) {
        if (hasCurrent()) {
            if (current.containsPoint(x, y)) {
                return true;
            }
            for (int i = 0; i < size2(); i++) {
                BaseWidget w = getItem(i);
                if (w != null && w.containsPoint(x, y)) {
                    if (w.isSelectable()) {
                        // Let the current item know that
                        // it doesn't have focus anymore
                        current.onKeyPressed(0);

                        // focus to tne new element
                        current = w;
                        selectedIndex = i;
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public boolean pointerDragged(int x, int y) {
        if (selectAt(x, y)) {
            return current.onPointerReleased(x, y);
        }
        return false;
    }

    /**
     *
     * @param direction
     *            should only be 1 or -1
     */
    private final BaseWidget findNext(final int direction,final int focusEvent) {
        // With no items the loop never runs, so there is no modulo by zero and current is
        // returned.
        final int size = size2();
        for (int i = 1; i <= size; i++) {
            // Adding size keeps the value non-negative for direction -1. For example, size 4,
            // selectedIndex 0 and direction -1 visit 3, 2, 1, 0. The start index comes last, so a
            // lone selectable item keeps focus.
            int t = (selectedIndex + direction * i + size) % size;
            BaseWidget w = getItem(t);
            if (w != null && w.isSelectable()) {
              // Give the found item the focus
                w.onKeyPressed(focusEvent);
                selectedIndex = t;
                return w;
            }
        }
        //no new, focusable item found, return the previous one
        return current;
    }

    public void paint(Graphics g) {
        for (int i = 0; i < size2(); i++) {
            BaseWidget w = getItem(i);
            if (w != null) {
                w.paint(g);
            }
        }
    }

    protected final int size2() {
        return items.size();
    }
    
	protected final BaseWidget getItem(int i) {
		return (BaseWidget) items.elementAt(i);
	}

    /**
     * defines when it is save to call update on you
     */
	public boolean isDone() {
		// With no focused item nothing holds back an update.
		if (hasCurrent()) {
			return current.isVisible();
		} else {
			return true;
		}
	}
}
