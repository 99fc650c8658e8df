package unnamed;

import javax.microedition.lcdui.Graphics;

/** A grid selector that also shows pre-cache data */
public final class CellGridWidget extends GridSelector {
	private ZoomPresets cellData = null;

	/** @see GridSelector#drawCell(Graphics, int, int) */
	protected final void drawCell(Graphics g, int col, int row) {
		super.drawCell(g,col,row);
		if(cellData == null) return;
		int index = indexFor(col, row);
		ZoomPresets cache = this.cellData;
		// If the cache already contains this cell we draw its number
		int preCached = cache.indexOf(index);
		if(preCached != -1) {
			String number = String.valueOf(preCached);
			g.setColor(UiResources.getColor(601));
			g.drawString(number,this.cellX[row][col],this.cellY[row][col],Graphics.TOP|Graphics.HCENTER);

		}
	}

	/** Toggles the state of the selected cell between cached and not cached.
	 * Adds selected cell to cache or removes it if cached. */
	public final void toggleCell() {
		// Throws if no cell data has been set; drawCell checks for null but this method does not.
		int index = indexFor(this.selCol, this.selRow);
		int inCache = this.cellData.indexOf(index);
		if(inCache == -1) this.cellData.add(index);
		else this.cellData.remove(index);
	}

	/** Set cell data to be overlaid
	 *  @param tileServerStore
	 *  - the cell data to overlay as text
	 *  @see #cellData
	 *  @see #getCellData() */
	public final void setCellData(ZoomPresets tileServerStore) {
		this.cellData = tileServerStore;
	}

	/** Gets the cell data being overlaid
	 *  @return the cell data
	 *  @see #cellData
	 *  @see #setCellData(ZoomPresets) */
	public final ZoomPresets getCellData() {
		return this.cellData;
	}
}
