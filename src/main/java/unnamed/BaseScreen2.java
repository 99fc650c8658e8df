/*
 * Lays out and drives a screen made of a caption label above a choice list, drawn over a
 * background image widget with a pager bar showing three soft-key commands. layout() must run
 * before paint(), because it sizes the caption and list, centres the box and creates the
 * background widget that paint() draws first. handleKey(), releaseKey() and pointer presses and
 * drags first update the pager bar's highlighted area and then pass the event to the focus group.
 * Releases of keys 5, 6 and 7 that the group leaves unused become the primary, secondary and
 * tertiary commands. dispatchCommand() turns those commands into onSelect() calls or a list
 * dismissal.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base screen with a caption and a list of widgets, plus a soft-key bar
 * and keyboard shortcuts.
 */
public abstract class BaseScreen2 extends FocusGroup {
	/**
	 * Listener passed in by the creator; nothing in this class reads it, so it is kept for
	 * subclasses.
	 */
	protected StateListener owner;
	
	/**
	 * Box set by layout(); in modes 1 and 2 of setting 33, height becomes the summed child height
	 * rather than the height given.
	 */
	private int left;
	private int top;
	private int width;
	private int height;

	/**
	 * Taken from PagerBar.getInstance(); paint() writes this screen's three keys into it before
	 * drawing it.
	 */
	private PagerBar keyMenu = null;

	/**
	 * Background image widget, null until layout() creates it, so paint() requires layout() to
	 * have run.
	 */
	private ImageWidget softKeys = null;

	protected ChoiceList titleBar;
	
	private TextLabel caption = null;

	private boolean childrenLayout = false;
	
	/**
	 * Command ids sent by keys 6, 7 and 5 respectively; they are public so subclasses can replace
	 * the defaults set in the constructor.
	 */
	public int secondaryKey;
	public int tertiaryKey;
	public int primaryKey;

	public BaseScreen2(StateListener owner, String caption) {
		this.owner = owner;

		this.caption = new TextLabel(UiResources.boldTextFont, 
			UiResources.getColor(834));
		this.caption.setBackground(UiResources.getColor(833));
		this.caption.setBorderColor(UiResources.getColor(835));

		if (caption != null) {
			this.setCaption(caption);
		} else {
			this.setCaption("");
		}
		
		int fontColor = UiResources.getColor(706);

		this.titleBar = new ChoiceList();

		ChoiceList.setColors(fontColor, fontColor);
				
		// Register the key shortcuts
		
		primaryKey = 1510;
		secondaryKey  = 1510;
		tertiaryKey  = 1540;
	
		keyMenu = PagerBar.getInstance();

		// The caption is added before the list, so layout() measures it first and it sits at index
		// 0.
		this.addItem(this.caption);
		this.addItem(this.titleBar);
		
	}

	public final void layout(int left, int top, int width, int height, 
		int captionHeight)
	{
		this.width = width;
		this.left = left;
		int bottomBarHeight = 0;

		switch (Settings.getInt(33)) {
			// Modes 1 and 2 size the screen to its children and have no bottom bar
			case 1:
			case 2:
				bottomBarHeight = 0;
				this.childrenLayout = true;
				break;
			default:
				bottomBarHeight = keyMenu.getFullHeight();
				this.childrenLayout = false;
				break;
		}
		
		this.caption.setMaxHeight(captionHeight);
		if (this.childrenLayout) {
			int count = this.size2();
			this.height = 0;
			for (int i = 0; i < count; ++i) {
				BaseWidget child = this.getItem(i);
				if (child != null) {
					// Each child is offered the height still left and the width less one pixel on
					// each side; e.g. with 200 given and a caption measuring 20, the list is
					// offered 180.
					this.height += child.measure(height - this.height, width - 2);
				}
			}
		} else {
			this.height = height;
		}
		
		if (this.height < height) {
			// Centres a shorter box vertically: with 200 available and 120 of content, top becomes
			// top + 100 - 60, i.e. top + 40.
			this.top = top + (height / 2) - (this.height / 2);
		} else {
			this.top = top;
		}
		
		this.caption.setBounds(this.left + 1, this.top, 
			this.width - 2, captionHeight);
		this.caption.setTextStyle(this.width - UiResources.getMarginLarge() * 2 - 2);
		// The list fills the space between the caption and the bottom bar.
		this.titleBar.setBounds(this.left + 1, 
			this.top + this.caption.getHeight3(), this.width - 2, 
			this.height - bottomBarHeight - this.caption.getHeight3());
		
		Image image = null;

		// In modes 1 and 2 the background has a border and covers only the box; otherwise it has
		// no border and also extends under the bottom bar.
		switch (Settings.getInt(33)) {
			case 1:
			case 2:
				image = UiResources.getAlertBodyImage(this.width - 2, this.height - 2);
				this.softKeys = new ImageWidget(image, 2);
				this.softKeys.setBackground(-1);
				this.softKeys.setBorderColor(UiResources.getColor(839));
				this.softKeys.setBorderSides(15);
				this.softKeys.setBounds(this.left, this.top, this.width, this.height);
				break;
			default:
				image = UiResources.getAlertBodyImage(this.width, 
					this.height + bottomBarHeight + 1);
				this.softKeys = new ImageWidget(image, 2);
				this.softKeys.setBackground(-1);
				this.softKeys.setBorderSides(0);
				this.softKeys.setBounds(this.left, this.top, this.width, 
						this.height + bottomBarHeight);
				break;
		}
		
	}

	public final void update() {
		this.onShow();
		this.reset();
	}

	/** 
	 * Hook invoked by update(); subclasses override it.
	 * */
	public void onShow() {
	}

	/** 
	 * Hook for subclasses; empty by default.
	 * */
	public void onHide() { 
	}

	public final boolean handleKey(int keyCode) {
		// setActiveArea() reports whether the highlight changed, so the canvas repaints only then;
		// the key still goes on to the focus group.
		if (this.keyMenu.setActiveArea(keyCode)) {
			GameCanvas.getInstance().repaint();
		}
		return super.handleKey(keyCode);
	}

	/** {@inheritDoc} */
	public final boolean pressKey(int keyCode, boolean accelerated, boolean longPress) {
		// Key 10 pressed with the accelerated flag takes a canvas snapshot and is consumed without
		// reaching the group.
		if (keyCode == 10 && accelerated) {
			GameCanvas.getInstance().snapshot();
			return true;
		} 
		return super.pressKey(keyCode, accelerated, longPress);
	}

	/** {@inheritDoc} */
	public final boolean releaseKey(int keyCode, boolean accelerated, boolean longPress) {
		if (this.keyMenu.setActiveArea(-1)) {
			GameCanvas.getInstance().repaint();
		}
		boolean used = super.releaseKey(keyCode, accelerated, longPress);
		// Only keys the group left unused become soft-key commands.
		if (!used) {
			switch (keyCode) {
				case 5:
					dispatchCommand(this.primaryKey);
					return true;
				case 6:
					dispatchCommand(this.secondaryKey);
					return true;
				case 7:
					dispatchCommand(this.tertiaryKey);
					return true;
			}
		}
		return used;
	}


	/** {@inheritDoc} */
	public final boolean pointerPressed(int x, int y) {
		// Any pointer press switches the device adapter back on if it was off.
		if (!EngineManager.getDeviceAdapter().isEnabled()) {
			EngineManager.getDeviceAdapter().setEnabled(true);
		}
		// A hit on the pager bar only highlights that area, while a miss goes to the group; in
		// both cases the event counts as consumed.
		int which = this.keyMenu.getTouchedArea(x, y, this.height, this.width);
		if (which != -1) {
			if (this.keyMenu.setActiveArea(which)) {
				GameCanvas.getInstance().repaint();
			}
			return true;
		} else {
			super.pointerPressed(x, y);
			return true;
		}
	}

	/** {@inheritDoc} */
	public final boolean pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
		return true;
	}

	/** {@inheritDoc} */
	public final boolean pointerDragged(int x, int y) {
		// Clears the highlight without requesting a repaint.
		this.keyMenu.setActiveArea(-1);
		// Height and width are passed in the same order as in pointerPressed().
		int key = this.keyMenu.getTouchedArea(x, y, this.height, this.width);
		if (key != -1) {
			// The area index is passed to releaseKey() as a key code, so it fires a command only
			// when the group ignores it and the index is 5, 6 or 7.
			this.releaseKey(key, false, false);
			return true;
		} else {
			if (super.pointerDragged(x, y)) {
				// A drag that the group reports as handled fires the primary command.
				this.dispatchCommand(this.primaryKey);
			}
			return true;
		}
	}

	
	/** 
	 * Virtual method that is invoked when a list-item is selected. 
	 * @param idx Index of the selected item
	 */
	protected void onSelect(int idx) {
	}

	/**
	 * Navigation commands act on the focused item: a value above 1000 is treated as a command and
	 * dispatched again, a value from 0 to 1000 goes to onSelect(), and a negative value is
	 * ignored. Action commands dismiss the list, and other ids do nothing.
	 */
	private void dispatchCommand(int command) {
		if (ViewManager.isNavigationCommand(command)) {
			if (this.hasCurrent()) {
				int id = this.current.getValue();
				if (id > 1000) {
					this.dispatchCommand(id);
				} else if (id >= 0) {
					this.onSelect(id);
				}
			}
		} else if (ViewManager.isActionCommand(command)) {
			DisplayQueue.dismissList();
		}
	}

	/** {@inheritDoc} */
	public final void paint(Graphics g) {
		// Drawn in layers: the background first, then the caption and list, then the pager bar on
		// top.
		this.softKeys.paint(g);
		super.paint(g);
		this.keyMenu.setValues(this.secondaryKey, this.tertiaryKey, this.primaryKey, false);
		this.keyMenu.paint(g);
	}

	protected final void setCaption(String caption) {
		this.caption.setText(caption);
	}
	
	public final String getTitle() {
		return this.titleBar.getText();
	}
	
}
