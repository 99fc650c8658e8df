/*
 * Zoom-level picker laid out as 4 rows by 3 columns where row 0 holds only its centre header cell,
 * giving ten positions that indexFor maps to values 0 to 9. setBounds supplies the cell centres,
 * button size and the two marker images that paint and the pointer hit tests read. Keys and
 * pointer events move selRow and selCol. paint draws the selection marker, or the focus marker
 * while the widget is enabled during a pointer press, under each selected icon. getValue turns the
 * chosen cell into a zoom index, and getText names that level through ZoomLevel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GridSelector extends BaseWidget
{
	// cell centre coordinates per row and column
	protected int[][] cellX = new int[4][3];
	/**
	 * Indexed [row][column] like cellX.
	 */
	protected int[][] cellY = new int[4][3];
	/**
	 * Button size: one grid pitch minus MARGIN, so neighbouring buttons keep a gap.
	 */
	private int cellW;
	private int cellH;
	
	private Image iconHeader;
	private Image iconCenter;
	private Image iconLeftEdge;
	private Image iconRightEdge;

	/**
	 * Set to -1 together with selRow when the selection is cleared.
	 */
	protected int selCol;
	protected int selRow;

	/**
	 * Value under the pointer at press time; -1 when the press missed every cell or a drag moved
	 * to another cell.
	 */
	private int lastSelected = -1;
	/**
	 * The marker drawn normally; focusImage replaces it while enabled.
	 */
	private Image selImage = null;
	private Image focusImage = null;
	
	public GridSelector() {
		
		// The header icon is for row 0; the edge and centre icons are for columns 0, 2 and 1 of
		// rows 1 to 3.
		this.iconHeader = Resources.getIcon(2190);
		this.iconCenter = Resources.getIcon(2191);
		this.iconLeftEdge = Resources.getIcon(2192);
		this.iconRightEdge = Resources.getIcon(2193);
	}

	public final void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		
		// Example: bounds 0, 0, 120, 200 give xp 6, w 108, h 188, pitches 36 and 47, and buttons
		// 30 by 41.
		int xp = x + MARGIN;
		int yp = y + MARGIN;
		int w = width - 2*MARGIN;
		int h = height - 2*MARGIN;
		int valCols = w / 3;
		int valRows = h / 4;
		// size of the buttons
		this.cellW = valCols - MARGIN;
		this.cellH = valRows - MARGIN;

		// create reusable marker images
		if (this.selImage == null || this.selImage.getHeight() != cellH
				|| this.selImage.getWidth() != cellW)
		{
			Image img = null;
			Graphics ig = null;
			int strokeY = UiResources.getItemSize();
			// Key colour that fills the background and is later turned transparent.
			int trans = UiResources.toDeviceColor(0x123456);
			
			// stencil selection	
			img = Image.createImage(cellW, cellH);
			ig = img.getGraphics();
			
			ig.setColor(trans);
			ig.fillRect(0, 0, img.getWidth(), img.getHeight());

			UiResources.fillRoundedFrame(ig, 0, 0, cellW, cellH, 0,
					strokeY, UiResources.getColor(807), 0);
			
			UiResources.fillRoundedFrame(ig, 1, 1, cellW-1, strokeY, 0,
					strokeY, UiResources.getColor(806), 0);
			
			UiResources.fillRoundedFrame(ig, 1, cellH-1-strokeY, cellW-1, cellH-1, 0,
					strokeY, UiResources.getColor(807), 0);
			
			UiResources.drawGradient(ig, UiResources.getColor(806),
					UiResources.getColor(807), 0+1, 0+strokeY/2,
							cellW-1, cellH-1-strokeY, 0);
			
			ig.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
			
			// Pixels still equal to the key colour become 0, fully transparent, and createRGBImage
			// keeps that alpha.
			int[] buffer = new int[img.getWidth() * img.getHeight()];
			img.getRGB(buffer, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
			
			for (int i = 0; i < buffer.length; ++i)
			{
				if (buffer[i] == trans)
					buffer[i] = 0;
			}
			
			this.selImage = Image.createRGBImage(buffer, img.getWidth(), img.getHeight(), true);
			
			// stencil focus
			ig.setColor(trans);
			ig.fillRect(0, 0, img.getWidth(), img.getHeight());
			
			UiResources.fillRoundedFrame(ig, 0, 0, cellW, cellH, 0,
					strokeY, UiResources.getColor(845), 0);
			
			UiResources.fillRoundedFrame(ig, 1, 1, cellW-1, strokeY, 0,
					strokeY, UiResources.getColor(844), 0);
			
			UiResources.fillRoundedFrame(ig, 1, cellH-1-strokeY, cellW-1, cellH-1, 0,
					strokeY, UiResources.getColor(845), 0);
			
			UiResources.drawGradient(ig, UiResources.getColor(844),
					UiResources.getColor(845), 0+1, 0+strokeY/2,
							cellW-1, cellH-1-strokeY, 0);
			
			ig.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
			
			buffer = new int[img.getWidth() * img.getHeight()];
			img.getRGB(buffer, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
			
			for (int i = 0; i < buffer.length; ++i)
			{
				if (buffer[i] == trans)
					buffer[i] = 0;
			}
			
			this.focusImage = Image.createRGBImage(buffer, img.getWidth(), img.getHeight(), true);
		}

		// update selection buttons
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 4; j++)
			{
				// Centre of third i: with xp 6 and pitch 36 the columns sit at 24, 60 and 96.
				cellX[j][i] = xp + valCols*(i*2 + 1)/2;
				cellY[j][i] = yp + valRows*(j*2 + 1)/2;
			}
		}
	}

	public final boolean isSelectable()
	{
		return true;
	}
	
	public final void onKeyPressed(int keyCode)
	{
		switch (keyCode)
		{
		
		// Key 1 jumps to the header cell, key 2 to the bottom centre cell.
		case 1:
			selRow = 0;
			selCol = 1;
			break;
		
		case 2:
			selRow = 3;
			selCol = 1;
			break;
			
		// Key 3 selects the cell of the current zoom index: 1 to 3 are rows 1 to 3 of the centre
		// column, 4 to 6 the left column, 7 to 9 the right column; zero or any other index keeps
		// the header.
		case 3:
			selRow = 0;
			selCol = 1;
			int z = ZoomLevel.getCurrentIndex();
			if (z <= 0)	/* keep default if not yet selected */
				break;
			
			if (z < 4) {
				selRow = z;
				break;
			}
			
			if (z < 7) {
				selRow = z - 3;
				selCol = 0;
				break;
			}
			
			if (z < 10) {
				selRow = z - 6;
				selCol = 2;
				break;
			}
			break;
			
		case 0:
			// Clearing leaves row -1, so getValue returns 0.
			selRow = -1;
			selCol = -1;
			break;
		}
	}

	public final boolean isKeyAccepted(int keyCode)
	{
		boolean r = false;
		switch (keyCode)
		{
		
		
		case 1:
			
			if (selRow > 0)
			{
				selRow--;
				// The header has only a centre cell, so reaching row 0 recenters the column.
				if (selRow == 0)
					selCol = 1;
				
				r = true;
			}
			break;
		
		case 2:
			
			if (selRow < 3)
			{
				selRow++;
				// From the cleared state, row -1, the first step down lands on the header, which
				// is centred.
				if (selRow == 0)
					selCol = 1;
				
				r = true;
			}
			break;

		case 3:
			
			// Left and right move only within rows 1 to 3 but are always accepted, so the key is
			// consumed even at an edge.
			if (selRow > 0 && selCol > 0) {
				selCol--;
			}
			r = true;
			break;

		case 4:
			
			if (selRow > 0 && selCol < 2) {
				selCol++;
			}
			r = true;
			break;
		}
		
		return r;
	}

	public final boolean onPointerPressed(int x, int y)
	{
		lastSelected = -1;
		
		for (int c = 0; c < 3; ++c)
		{
			for (int r = 0; r < 4; ++r)
			{
				// Row 0 has only its centre cell; its left and right cells are never hit or drawn.
				if ((r == 0) && (c != 1)) {
					continue;	// skip header edges
				}
				
				// Hit test against the button rectangle centred on the cell, edges included.
				if (x >= (cellX[r][c] - cellW/2) && x <= (cellX[r][c] + cellW/2)
						&& y >= (cellY[r][c] - cellH/2) && y <= (cellY[r][c] + cellH/2))
				{
					selCol = c;
					selRow = r;
					lastSelected = getValue();
					// Enabling switches paint to the focus marker until release.
					setEnabled(true);	// capture this because we clicked inside the button
					return true;
				}
			}
		}
		return false;
	}
	
	public final boolean onPointerDragged(int x, int y)
	{
		for (int c = 0; c < 3; ++c)
		{
			for (int r = 0; r < 4; ++r)
			{
				if ((r == 0) && (c != 1)) {
					continue;	// skip header edges
				}
				
				if (x >= (cellX[r][c] - cellW/2) && x <= (cellX[r][c] + cellW/2)
						&& y >= (cellY[r][c] - cellH/2) && y <= (cellY[r][c] + cellH/2))
				{
					selCol = c;
					selRow = r;
					// must still be the same than onPointerPressed
					if (getValue() != lastSelected)
						lastSelected = -1;
					
					setEnabled(true);
					return true;
				}
			}
		}
		return false;
	}
	
	public final boolean onPointerReleased(int x, int y)
	{
		// Ends the pressed look whether or not the release hits a cell.
		setEnabled(false);
		
		for (int c = 0; c < 3; ++c)
		{
			for (int r = 0; r < 4; ++r)
			{
				if ((r == 0) && (c != 1)) {
					continue;	// skip header edges
				}
				
				if (x >= (cellX[r][c] - cellW/2) && x <= (cellX[r][c] + cellW/2)
						&& y >= (cellY[r][c] - cellH/2) && y <= (cellY[r][c] + cellH/2))
				{
					selCol = c;
					selRow = r;
					// must still be the same than onPointerPressed
					return (getValue() == lastSelected);
				}
			}
		}
		return false;
	}

	public final void paint(Graphics g)
	{
		super.paint(g);

		for (int i = 0, j = 0; i < 4; i++) // row
		{
			for (j = 0; j < 3; j++) // column
			{
				if (i == 0 && j != 1)
					continue;	// skip header edges

				// The marker is drawn before the icon so the icon stays on top of it.
				if (selCol == j && selRow == i)
				{
					// draw marker
					int x = cellX[i][j] - this.cellW/2;
					int y = cellY[i][j] - this.cellH/2;
					if (this.isEnabled())
					{
						if (focusImage != null)
							g.drawImage(this.focusImage, x, y, Graphics.TOP | Graphics.LEFT);
					} else {
						if (this.selImage != null)
							g.drawImage(this.selImage, x, y, Graphics.TOP | Graphics.LEFT);
					}
				}
				
				// draw icon
				drawCell(g, j, i);
			}
		}
	}
	
	
	protected void drawCell(Graphics g, int column, int row) {
		
		Image cellImage = null;
		if (row == 0) {
			cellImage = iconHeader;
		} else if (column == 0) {
			cellImage = iconLeftEdge;
		} else if (column == 1) {
			cellImage = iconCenter;
		} else {
			cellImage = iconRightEdge;
		}
		g.drawImage(cellImage, cellX[row][column], cellY[row][column],
				Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Returns the given width unchanged; height is not used.
	 */
	public final int measure(int width, int height)
	{
		return width;
	}

	public final String getText()
	{
		ZoomLevel z = ZoomLevel.getLevel(getValue());
		return z.getName();
	}

	protected static int indexFor(int col, int row) {
			
		// Row 0 gives 0; centre column gives the row (1 to 3), left column row plus 3 (4 to 6),
		// right column row plus 6 (7 to 9). Example: column 2, row 2 gives 8.
		if (row > 0) {
			if (col == 1)
				return row;
			else if (col == 2)
				return (row + 6);
			else
				return (row + 3);
		}
		return 0;
	}
	
	public final int getValue()
	{
		return GridSelector.indexFor(selCol, selRow);
	}

	private static final int MARGIN = 6;
}
