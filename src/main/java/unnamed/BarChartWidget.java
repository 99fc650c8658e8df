package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Draws twelve coloured bars from the segment data */
public final class BarChartWidget extends BaseView {
	private int barPadding = 5;

	public BarChartWidget(Font font,int align) {
		super(font,align);
		// Text anchor 17 is the MIDP flag value HCENTER | TOP.
		this.setAlignment(17);
	}

	public final void paint(Graphics g) {
		super.paint(g);
		if(data == null ) return;

		int[] r = new int[] {x,y,width,height};
		// Add padding
		r[0] += barPadding;// x
		// The plot area starts below a title line of titleFont height plus padding; the same
		// amount is removed from the height along with the bottom padding.
		r[1] += UiResources.titleFont.getHeight() + padding;// y
		r[2] -= 2*barPadding;// width
		r[3] -= (UiResources.titleFont.getHeight() + padding) + barPadding;// height
		// bar parameters:
		int[] barInfo = new int[] { r[0], r[1], (r[2]/12)-padding, r[3] };
		// Draw the middle line
		g.setColor(0xA0A0A0);// grey
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawLine( r[0],r[1]+r[3]/2, r[0]+r[2],r[1]+r[3]/2);
		g.setStrokeStyle(Graphics.SOLID);
		g.setFont(UiResources.textFont);
		g.drawString(Resources.getLocalisedText(2721), r[0]+r[2]-barPadding, r[1]+(r[3]/2)-padding, Graphics.BASELINE | Graphics.RIGHT);
		// Paint all data:
		int barValue, barHealth, barCurveIndex;
		for(int i=0; i<12; i++) {// here the 12 datapoints are looped and converted to a colour bar
			barCurveIndex = barHealth = barValue = -1;
			if(data != null && data.hasFlag(2) && data.timeData != null && data.timeData.points.size() >= i+1) {
				TrackPoint tp = (TrackPoint)data.timeData.points.elementAt(i);
				if(tp.hasFlag(1)) {
					barValue = tp.type;
					// Counts are capped at 100 because bar height is computed as a percentage of
					// the plot height.
					if(barValue > 100) barValue = 100;
				}
				if(tp.hasFlag(2)) barCurveIndex = tp.status;
				// set health
				if( data.usesSatellite(tp.status) ) barHealth = 1;
				else barHealth = 0;
			}
			if(barHealth == 1) g.setColor(0x00FF00);// green
			else if(barHealth == 0) g.setColor(0xFF0000);// red
			else {g.setColor(0xA0A0A0); barValue = -1;}// grey
			// Paint actual value
			int barHeight = -1;
			// Zero or no value still draws a 3 pixel stub. For example, with a height of 100 and a
			// value of 40, the bar is 40 pixels tall and starts 60 pixels down.
			if(barValue != -1 && barValue != 0 ) barHeight = barInfo[3] - ((barInfo[3]*barValue)/100);
			else barHeight = barInfo[3]-3;
			g.fillRect(barInfo[0], barInfo[1]+barHeight, barInfo[2], barInfo[3] - (barHeight));
			// outline with black
			g.setColor(0x000000);
			g.drawRect(barInfo[0], barInfo[1]+(barHeight), barInfo[2], barInfo[3] - (barHeight));
			g.setFont(UiResources.textFont);
			String s = "";
			// Only values 1 to 99 are labelled, so one or two characters are all the stacking code
			// below has to handle.
			if(barCurveIndex >= 1 && barCurveIndex <= 99) s = Integer.toString(barCurveIndex);
			// two digit values are drawn one above the other
			if (s.length() == 2)
			{
				g.drawString(s.substring(1, 2), barInfo[0] + barInfo[2]/2,barInfo[1]+barInfo[3]-4,Graphics.BASELINE | Graphics.HCENTER);
				g.drawString(s.substring(0, 1), barInfo[0] + barInfo[2]/2,barInfo[1]+barInfo[3]-4-UiResources.textFont.getBaselinePosition(),Graphics.BASELINE | Graphics.HCENTER);
			}
			else if (s.length() == 1)
			{
				g.drawString(s, barInfo[0] + barInfo[2]/2,barInfo[1]+barInfo[3]-4,Graphics.BASELINE | Graphics.HCENTER);
			}
			barInfo[0]+= (barInfo[2]+padding);
		}
	}

	public final int measure(int w, int h) {
		int s = super.measure(w,h);
		if(data != null) {
			if(font != null) s += font.getHeight() * 6;
		}
		// The result never exceeds the offered width.
		return Math.min(s,w);
	}

	protected final void refresh() {
		text = EngineManager.getEngineState(8);
	}
}
