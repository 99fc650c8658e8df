package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the panels a view pushes on its panel stack: a header with the title and a back icon,
 * the child widgets stacked below it, and the shared soft-key bar. Commands of the soft keys and
 * of the focused item are routed as ViewBase.activateCommand does; the action commands (back,
 * cancel, close) close the panel.
 */
public abstract class BaseScreen3 extends FocusGroup {
	/** The view that shows this panel. */
	protected ViewBase view;
	/** Title and back icon; its value is 1520 (back). */
	protected ActionBarItem header;
	/** The bounds. */
	protected int left, top, width, height;
	/** The height without the soft-key bar. */
	protected int contentHeight;
	/** In layout modes 1 and 2 the panel is sized to its children. */
	protected boolean autoSize = true;
	/** Commands of the fire, left and right soft keys. */
	public int middleSoftKey = 1510;
	public int leftSoftKey = 1510;
	public int rightSoftKey = 1520;
	/** The panel below this one on the view's stack. */
	private BaseScreen3 parentScreen = null;
	private PagerBar softKeyBar = null;

	public BaseScreen3(ViewBase view, String title) {
		this.view = view;
		this.softKeyBar = PagerBar.getInstance();
		this.header = new ActionBarItem(new TextLabel(UiResources.boldTextFont, UiResources.getColor(202)),
				new ImageWidget(UiResources.getTopbarImage("backunselected"), 2));
		this.header.setBackground(UiResources.getColor(201));
		this.header.setBorderColor(UiResources.getColor(200));
		this.setTitle(title);
		this.addItem(this.header);
	}

	/**
	 * Places the header, then stacks the children below it, each with the height still left.
	 */
	public void layout(int left, int top, int width, int height) {
		this.left = left;
		this.width = width;
		int barHeight;
		boolean sizeToChildren;
		// Layout modes 1 and 2 keep no room for the soft-key bar. Only in those modes can the
		// panel shrink to its children.
		switch (Settings.getInt(33)) {
			case 1:
			case 2:
				barHeight = 0;
				sizeToChildren = this.autoSize;
				break;
			default:
				barHeight = this.softKeyBar.getFullHeight();
				sizeToChildren = false;
				break;
		}
		int headerHeight = this.header.measure(height - barHeight, width);
		if (sizeToChildren) {
			this.height = headerHeight;
			for (int i = 0; i < this.size2(); ++i) {
				BaseWidget child = this.getItem(i);
				if (child != null && child != this.header) {
					// Each child gets only the height still free, so later children may get less
					// room than they ask for.
					this.height += child.measure(height - this.height, width - 2);
				}
			}
			// A shorter panel is centred vertically.
			this.top = top + (height / 2) - (this.height / 2);
		} else {
			this.height = height;
			this.top = top;
		}
		// Children are laid out only in contentHeight, so they stop above the soft-key bar.
		// Example of the centring: height 300 and a 200-pixel panel give top + 150 - 100 = top +
		// 50.
		this.contentHeight = this.height - barHeight;

		this.header.setBounds(this.left, this.top, this.width, headerHeight);
		int y = this.top + headerHeight;
		for (int i = 0; i < this.size2(); ++i) {
			BaseWidget child = this.getItem(i);
			if (child != null && child != this.header) {
				// Children are inset 1 pixel on each side, inside the border drawn by paint.
				int h = child.measure(this.top + this.contentHeight - y, this.width - 2);
				child.setBounds(this.left + 1, y, this.width - 2, h);
				y += h;
			}
		}
	}

	/**
	 * Background, then the children, then the soft-key bar.
	 */
	public void paint(Graphics g) {
		g.setColor(UiResources.getColor(205));
		g.fillRect(this.left, this.top, this.width, this.height);
		g.setColor(UiResources.getColor(200));
		// drawRect covers width + 1 by height + 1 pixels, hence the -1 on both.
		g.drawRect(this.left, this.top, this.width - 1, this.height - 1);
		super.paint(g);
		// The bar is shared by all panels, so this panel's soft keys are set on every paint before
		// drawing.
		this.softKeyBar.setValues(this.leftSoftKey, this.rightSoftKey, this.middleSoftKey, false);
		this.softKeyBar.paint(g);
	}

	/** Called when the panel is pushed. */
	public void update() {
		// onShow runs before reset, so a subclass can change its items before the focus is reset.
		this.onShow();
		this.reset();
	}

	/** Hook: the panel is shown (pushed, or uncovered again). */
	public void onShow() {
	}

	/** Hook: the panel is closed. */
	public void onHide() {
	}

	/** The panel is taken off the stack. */
	public void onClose() {
		this.onHide();
	}

	/**
	 * Runs a command of this panel; returns true when the command was handled here.
	 */
	public boolean isCommandEnabled(int command) {
		return false;
	}

	/** Hook: a list row with the given value was chosen. */
	protected void onCommand(int index) {
	}

	/**
	 * Routes a command as ViewBase.activateCommand does: navigation commands act on the focused
	 * item, commands handled by the panel use their last digit as a system key, the action
	 * commands (back, cancel, close) close the panel, and the others go to the view, which runs
	 * its own commands (the map's 9130, 9140, ...) and passes the rest to the view manager.
	 */
	public void dispatchCommand(int command) {
		if (ViewManager.isNavigationCommand(command)) {
			if (this.hasCurrent()) {
				int id = this.current.getValue();
				// Item values above 1000 are commands and are routed again. Values from 0 to 1000
				// are list rows for onCommand. Negative values do nothing.
				if (id > 1000) {
					this.dispatchCommand(id);
				} else if (id >= 0) {
					this.onCommand(id);
				}
			}
		} else if (this.isCommandEnabled(command)) {
			// Only the last digit is passed on. For example, 10551 gives 1.
			this.view.handleSystemKey(command % 10);
		} else if (ViewManager.isActionCommand(command)) {
			this.view.popPanel();
		} else {
			this.view.activateCommand(command);
		}
	}

	public final void setTitle(String title) {
		this.header.content.setText(title);
	}

	/** The text of the focused item, or null. */
	public String getHelpText() {
		return this.hasCurrent() ? this.current.getText() : null;
	}

	public final BaseScreen3 getParent() {
		return this.parentScreen;
	}

	public final void setParent(BaseScreen3 parent) {
		this.parentScreen = parent;
	}

	/** Special-mode panels are laid out once more before update(). */
	public boolean isSpecialMode() {
		return false;
	}

	public boolean handleKey(int keyCode) {
		return super.handleKey(keyCode);
	}

	public boolean pressKey(int keyCode, boolean accelerated, boolean longPress) {
		// Key 10 with acceleration takes a snapshot and is consumed before focused widgets see it.
		if (keyCode == 10 && accelerated) {
			GameCanvas.getInstance().snapshot();
			return true;
		}
		return super.pressKey(keyCode, accelerated, longPress);
	}

	/** Keys 5, 6 and 7 send the soft-key commands when no child used the release. */
	public boolean releaseKey(int keyCode, boolean accelerated, boolean longPress) {
		// Children get the release first; the soft-key commands run only if no child used it.
		boolean used = super.releaseKey(keyCode, accelerated, longPress);
		if (!used) {
			switch (keyCode) {
				case 5:
					this.dispatchCommand(this.middleSoftKey);
					return true;
				case 6:
					this.dispatchCommand(this.leftSoftKey);
					return true;
				case 7:
					this.dispatchCommand(this.rightSoftKey);
					return true;
			}
		}
		return used;
	}

	public boolean pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		// Pointer presses and releases are always taken as used, whatever the children did.
		return true;
	}

	public boolean pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
		return true;
	}

	/** Pointer-up on an item sends the fire command. */
	public boolean pointerDragged(int x, int y) {
		if (super.pointerDragged(x, y)) {
			this.dispatchCommand(this.middleSoftKey);
		}
		return true;
	}
}
