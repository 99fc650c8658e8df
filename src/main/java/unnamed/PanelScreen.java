/*
 * Base screen whose constructors build a SelectionList body and add it as the screen's item. The
 * second constructor also hands the list two fonts and a scroll delay.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public abstract class PanelScreen extends BaseScreen3 {

	protected SelectionList body;

	public PanelScreen(ViewBase parent, String title, boolean forward) {
		super(parent, title);
		this.body = new SelectionList(forward);
		addItem(body);
	}

	public PanelScreen(ViewBase parent, String title, boolean cyclic,
			Font defaultFont, Font selectFont, int scrollDelay) {
		super(parent, title);
		this.body = new SelectionList(true, defaultFont, selectFont,
				scrollDelay);
		addItem(body);
	}
}
