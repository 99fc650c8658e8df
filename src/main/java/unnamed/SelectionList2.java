package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A number of items that can be (de)selected either to enable a function or
 * take an action.
 * 
 * The items can be rendered as radio buttons or as checkboxes.
 */
public final class SelectionList2 extends SelectionList {
	private int mode = 1;
	
	private boolean[] selected;

	private int cellSize = 14;

	/** Columns that fit in the width given to measure. */
	private int columnCount = 0;

	private Image onImage = null;
	private Image offImage = null;
	
	public SelectionList2(int preferredWidth) {
		super(false, UiResources.textFont, null, 2);
		
		this.cellSize = 2 * (this.itemWidth / 3);
	}

	public final synchronized void setSelected(int index, boolean status) {
		if (this.selected == null) {
			// The flags array grows to match the item count, keeping earlier flags.
			this.selected = new boolean[this.items.size()];
		} else if (this.selected.length < this.items.size()){
			boolean[] old = this.selected;
			this.selected = new boolean[this.items.size()];
			for (int i = 0; i < old.length; i++) {
				this.selected[i] = old[i];
			}
		}
		// Mode 3: exactly one item is selected
		if (this.mode == 3) {
			// In mode 3 status is ignored; the given index is selected and all others cleared, so
			// an out-of-range index clears everything.
			for (int i = 0; i < this.selected.length; i++) {
				if (i == index) {
					this.selected[i] = true;
				} else {
					this.selected[i] = false;
				}
				if (this.selected[i]) {
					this.setItemIcon(i, onImage);
				} else {
					this.setItemIcon(i, offImage);
				}
			}
		} else if (index >= 0 && index < this.selected.length) {
			this.selected[index] = status;
			if (status) {
				this.setItemIcon(index, onImage);
			} else {
				this.setItemIcon(index, offImage);
			}
		}
	}
	
	public final synchronized boolean isChecked(int idx) {
		// Throws if setSelected() has never been called, since the array is created lazily.
		if (idx >= 0 && idx < this.selected.length) {
			return this.selected[idx];
		} else {
			return false;
		}
	}	

	public final synchronized void clearItems() {
		super.clearItems();
		if (this.selected != null) {
			for (int i = 0; i < this.selected.length; i++) {
				this.selected[i] = false;
			}
		}
	}

	public final void setMode(int mode) {
		this.mode = mode;
		switch (this.mode) {
		case 3:
			onImage = UiResources.getCheckedRadioImage(true);
			offImage = UiResources.getCheckedRadioImage(false);
			break;
		case 2:
			onImage = UiResources.getUncheckedRadioImage(true);
			offImage = UiResources.getUncheckedRadioImage(false);
			break;
		default:
			onImage = null;
			offImage = null;
			break;
		}
	}

	public final int positionItems() {
		return this.mode;
	}

	public final int measure(int width, int height) {
		double w = width;
		// Rounds the width down to a whole number of columns; e.g. 100 with itemWidth 30 gives 3
		// columns, so 90, or 94 with auto width.
		double cols = (int) (w / this.itemWidth);
		width = (int) (cols * this.itemWidth);
		if (this.autoWidth) {
			this.columnCount = ((int) width / this.itemWidth);
			if (this.items.size() == 0) {
				return 0;
			} else if (this.columnCount > this.items.size()) {
				width = this.items.size() * this.itemWidth + 4;
			} else {
				width = this.columnCount * this.itemWidth + 4;
			}
		}
		return width;
	}

	public final int countSelected() {
		int selected = 0;
		if (this.selected == null) {
			return selected;
		}
		for (int i = 0; i < this.selected.length; i++) {
			if (this.selected[i]) {
				selected++;
			}
		}
		return selected;
	}
}
