/*
 * Draws a busy indicator, either as a row of dots whose colours cycle or, for style 2, as a
 * progress bar. One shared instance is handed out by obtain, which clears its thread and running
 * state. layout sizes it from the small text size, start begins the animation or resets progress,
 * and stop ends it. For dots, a background thread repaints about three times a second and moves
 * the frame back and forth; paint and measure do nothing while it is not running.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Indicates activity with a spinner icon
 */
public final class SpinnerIndicator
		extends BaseWidget
		implements Runnable {
	private Thread animThread = null;
	private int frame = 0;
	private boolean rising = true;
	private int dotSize = 0;
	private int dotCount = 7;
	private int style = 1;
	private int barWidth = 0;
	private int maxWidth = 0;
	private int progress = 0;
	private final int accentColor = UiResources.getItemSize();
	
	private static SpinnerIndicator instance = null;
		
	private static int[] colors = null;
	private boolean running = false;
	
	private SpinnerIndicator() {
		super();
		colors = new int[7];
		colors[0] = UiResources.getColor(846);
		colors[1] = UiResources.getColor(847);
		colors[2] = UiResources.getColor(848);
		colors[3] = UiResources.getColor(849);
		colors[4] = UiResources.getColor(850);
		colors[5] = UiResources.getColor(851);
		colors[6] = UiResources.getColor(852);		
	}
	
	public static SpinnerIndicator obtain(CommandForm parent, int style) {
		if (instance == null) {
			instance = new SpinnerIndicator();
		}
		instance.animThread = null;
		instance.running = false;
		instance.style = style;
		return instance;
	}
	
	public final void setProgress(int value) {
		progress = value;
		GameCanvas.getInstance().repaint();
	}
	
	public final void run() {		
		Thread current = Thread.currentThread();
		
		// The loop runs only while animThread still refers to this thread, so stop or obtain end
		// it by clearing the field. frame bounces between 0 and dotCount-1, e.g. 0 up to 6 and
		// back.
		while (animThread == current) {
			try {
				Thread.sleep(1000/3); 
			} catch (Exception e) { }
			GameCanvas.getInstance().repaint(); 
			if (rising) {
				frame++;
				if (frame >= (dotCount - 1)) rising = false;
			} else {
				frame--;
				if (frame <= 0) rising = true;
			}			
		}
		if (animThread == current) {
			animThread = null;
			running = false;
		}
	}

	public final void paint(Graphics g) {
		if (!running || (colors == null)) return;
		int color = 0;
		switch (style) {
		case 2:
			// progress bar
			barWidth = maxWidth * progress / 100;			
			UiResources.fillRoundedFrame(g, x - 1, y - 1, 
					x + maxWidth + 2, y + dotSize + 2, 1, 
					accentColor,
					UiResources.getColor(822),
					UiResources.getColor(823));
			// The filled part is drawn only for positive progress. Its width is progress percent
			// of maxWidth, e.g. 50 of 192 gives 96.
			if (progress > 0) {
				UiResources.fillRoundedFrame(g, x, y, x + barWidth + 1,
						y + dotSize + 1, 0, 
						accentColor, 
						UiResources.getColor(821), 0);
			}
			break;
		default:			
			// row of dots cycling through the colors
			for (int i = 0; i < dotCount; i++) {
				// The colour index i+frame wraps past the seven colours, e.g. i=5 and frame=4 give
				// 9-7=2.
				if (i + frame  < colors.length) {
					color = colors[i + frame];
				} else {
					color = colors[i + frame  - colors.length];
				}
				g.setColor(color);
				g.fillArc(x + ((dotSize * i) << 1), y, dotSize, dotSize, 0, 360);
			}
			break;
		}
	}
	
	
	public final int measure(int width, int availHeight) {
		if (!running) return 0;

		return height + (UiResources.getPaddingLarge() << 1);
	}
	
	
	public final void layout(int x, int y, int w, int h, int direction) {
		dotSize = UiResources.getSmallTextSize();
		frame = 0;
		rising = true;
		height = dotSize;
		this.width = w;

		switch (style) {
		case 2:
			// The bar takes 80% of the width, rounded to nearest, e.g. 240 gives 192, and is
			// centred on width/2.
			maxWidth = (int)(this.width * 0.8 + 0.5);
			this.x = this.width / 2 - maxWidth / 2;
			this.y = y + h - dotSize - direction;
			break;
		default:
			// Dots are dotSize wide and start 2*dotSize apart, so seven dots span 13 dotSize;
			// subtracting half of that centres the row.
			this.x = x + w / 2 - (((dotCount << 1) - 1) * dotSize / 2); 
			this.y = y + h - dotSize - direction;
			break;
		}
	}
	

	
	public final void start() {
		switch (style) {
		case 2:
			progress = 0;
			GameCanvas.getInstance().repaint();
			break;
		default:
			if (animThread == null) {
				animThread = new Thread(this);
				animThread.start();
			}
			break;
		}
		running = true;
	}
	
	
	public final void stop() {
		animThread = null;
		running = false;
	}
	
	public final void setStyle(int value) {
		style = value;
	}
}
