package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Singleton top status bar. It shows a title or target name with an optional icon, then from the
 * right the signal level, the messages indicator and the GPS icon.
 */
public final class StatusBar extends BaseView implements MessageHandler, Runnable {

	private static StatusBar instance;

	private int mode = 0;
	private Image currentIcon = null;
	/**
	 * The order is fixed: 0 means off, 1 to 3 are the searching frames, 4 to 6 are low, medium and
	 * good. refresh and run index into it by these positions.
	 */
	private Vector icons = new Vector(7);
	private Image messageIcon = null;
	private Image buffer = null;
	private Graphics bufferGraphics = null;
	/**
	 * Starts at 1 so that the animation only shows the searching frames 1 to 3.
	 */
	private int animationFrame = 1;
	private int unreadCount = 0;
	private int pendingCount = 0;

	// remember the current target icon
	private Image contactIcon = null;

	// for icon animation
	private boolean animating = false;
	private Thread animator = null;

	// extra margins for some widgets
	private int leftMargin = 5;
	private int rightMargin = 5;
	private int rightOffset = 0;
	private int leftOffset = 0;

	// cached drawing positions
	private int baselineY = 0;
	private int textRight = 0;
	private int cursorX = 0;

	private StatusBar(Font font, int fg) {
		super(font, fg);

		// load icons once
		this.icons.addElement(UiResources.getTopbarImage("ind_GPS_off"));
		this.icons.addElement(UiResources.getTopbarImage("ind_GPS_searhing_1"));
		this.icons.addElement(UiResources.getTopbarImage("ind_GPS_searhing_2"));
		this.icons.addElement(UiResources.getTopbarImage("ind_GPS_searhing_3"));
		this.icons.addElement(UiResources.getTopbarImage("ind_GPS_low"));
		this.icons.addElement(UiResources.getTopbarImage("ind_GPS_medium"));
		this.icons.addElement(UiResources.getTopbarImage("ind_GPS_good"));

	}

	/**
	 * The 25-pixel margin is taken once, on the left when there is GPS or SMS, otherwise on the
	 * right when there is Bluetooth.
	 */
	public synchronized static StatusBar getInstance() {
		if ( instance== null ) {
			instance = new StatusBar(UiResources.textFont, UiResources.getColor(315));
			instance.setBackground(UiResources.getColor(313));
			instance.setBorderColor(UiResources.getColor(314));

			// determine extra gps margin based on availability
			if ( EngineManager.getDeviceAdapter().hasGps() || EngineManager.getDeviceAdapter().hasSms() ) {
				instance.leftMargin = 25;
				// Shrinks the width right after creation, and measure shrinks it again by the same
				// amount.
				instance.width -= 25;
			} else if ( EngineManager.getDeviceAdapter().hasBluetooth() ) {
				instance.rightMargin = 25;
				instance.width -= 25;
			}

			// with buffered signal level image :-)
			instance.buffer = Image.createImage(UiResources.getIconSizeMode(), UiResources.getIconSizeMode());
			instance.bufferGraphics = instance.buffer.getGraphics();

			// message indicator
			instance.messageIcon = UiResources.getTopbarImage("Messages_ind_old");
		}
		return instance;
	}

	/**
	 * Called if this element is activated.
	 * <li>register for receiving events</li>
	 * <li>call super.onEnter()</li>
	 * <li>starts animation thread</li>
	 * @param mode - new screen mode
	 * @param data - optional data, e.g. title text (String)
	 */
	public final void onEnter(int mode, Object data) {
		// Registers for event group 16 before any state changes, so updates about messages and
		// targets can arrive.
		EngineManager.addListener(this, 16);
		super.onEnter(mode, data);

		// Only one animator thread is started. onExit clears the field so that the thread's loop
		// ends.
		if ( this.animator == null ) {
			this.animator = new Thread(this);
			try {
				this.animator.start();
			} catch ( Exception e ) { /* dont care */ }
		}

		this.mode = mode;
		
		// initialise text and icon
		switch ( mode ) {
			case 1:
				if ( data != null ) {
					// In mode 1 the payload must be a Target; any other type throws
					// ClassCastException.
					Target t = (Target) data;
					this.text = t.getName();
					this.contactIcon = t.getIcon();
				} else {
					this.text = null;
					this.contactIcon = null;
				}
				break;
			case 2:
				if ( data != null ) {
					this.text = (String) data;
					this.contactIcon = null;
				} else {
					this.text = null;
					this.contactIcon = null;
				}
				break;
			default:
				if ( data != null ) {
					this.text = (String) data;
					this.contactIcon = null;
				} else {
					this.text = null;
					this.contactIcon = null;
				}
				break;
		}

		// Mode 4 shows text only and has no indicators, which matches paintText.
		if ( mode != 4 ) {
			// initialise icons
			refresh();
			updateMessageIndicator();
			drawSignalLevel(0);
		}
	}

	/**
	 * Called if this element is deactivated.
	 * <li>unregister from receiving events</li>
	 * <li>call super.onExit()</li>
	 * <li>stops animation thread</li>
	 */
	public final void onExit() {
		EngineManager.removeListener(this, 16);
		super.onExit();

		// Setting this to null is the stop signal for run. A thread blocked in wait() only notices
		// it after an interrupt or notify, so it is interrupted here.
		Thread stopping = this.animator;
		this.animator = null;
		if ( stopping != null ) {
			stopping.interrupt();
		}

		// free data references
		this.text = null;
		this.contactIcon = null;
	}

	/**
	 * Without an SMS engine the message icon stays null. That hides the indicator and also
	 * disables the tap on it in onPointerReleased.
	 */
	private void updateMessageIndicator() {

		// update message indicator
		this.messageIcon = null;

		SmsService sms;
		if ( (sms=EngineManager.getSmsEngine()) != null ) {
			this.unreadCount = sms.getUnreadCount();
			if ( this.unreadCount > 0 ) {
				this.messageIcon = UiResources.getTopbarImage("Messages_ind_new");
			} else {
				this.messageIcon = UiResources.getTopbarImage("Messages_ind_old");
			}
			// The count drawn over the message icon comes from the target total, not from the
			// number of unread messages.
			this.pendingCount = TargetManager.totalPoints();
		}
	}

	public final boolean handle(AppEvent event) {

		switch ( event.getType() ) {
			case 301:
			case 302:
			case 304:
				updateMessageIndicator();
				return true;
			case 810:
				// Outside mode 1 the event is returned as unhandled so that others can process it.
				if ( this.mode == 1 ) {
					// sets name and icon of target
					Target trgt = (Target) event.getPayload();
					this.text = trgt.getName();
					this.contactIcon = trgt.getIcon();
					return true;
				}
				return false;
			default:
				return super.handle(event);
		}
	}

	/**
	 * Draws a 3x3 grid and fills the first count cells in reading order. Count is clamped to 0..9
	 * in effect.
	 */
	public final void drawSignalLevel(int count) {
		int size = UiResources.getIconSizeMode();

		// clear and then overdraw
		bufferGraphics.setColor(background);
		bufferGraphics.fillRect(0, 0, size, size);

		// One pixel of border on each side. For example, size 20 gives cells of 6 pixels, each
		// filled 5 by 5.
		int width = (size -2) / 3;
		int height = (size - 2) / 3;

		for ( int i = 0; i < 9; i++ ) {
			// set outline color
			bufferGraphics.setColor(7368816);

			// and draw center dot
			bufferGraphics.fillRect(1 + (i % 3) * width + width / 2, 1 + (i / 3) * height + height / 2, 1, 1);

			if ( i < count ) {
				// set color and draw filled rectangle
				bufferGraphics.setColor(65280);
				bufferGraphics.fillRect(1 + (i % 3) * width, 1 + (i / 3) * height, width-1, height-1);
			}
		}
	}

	public final void paintText(Graphics g) {
		this.baselineY = this.y+(this.height/2);
		this.textRight = 0;

		// Indicators are placed right to left, one topbar size apart, starting from the right
		// margin.
		this.cursorX = this.x + this.width - this.rightMargin - this.rightOffset;
		g.setColor(this.anchor);
		g.setFont(this.font);

		if ( this.mode != 4 ) {
			// signal level image, 1 icons space right
			cursorX -= UiResources.getIconSizeMode();
			if ( buffer != null )
				g.drawImage(buffer, cursorX, this.baselineY, Graphics.HCENTER | Graphics.VCENTER);

			// message indicator
			cursorX -= UiResources.getIconSizeMode();
			if ( messageIcon != null )
				g.drawImage(messageIcon, cursorX, this.baselineY, Graphics.HCENTER | Graphics.VCENTER);
			if ( this.pendingCount > 0 ) {
				g.setColor(UiResources.getColor(306));
				g.setFont(this.font);
				g.drawString(Integer.toString(this.pendingCount), cursorX, computeTextY(this.height), Graphics.TOP | Graphics.HCENTER);
			}

			// 1 icon space right
			cursorX -= UiResources.getIconSizeMode();
			// draw gps icon
			if ( currentIcon != null )
				g.drawImage(currentIcon, cursorX, this.baselineY, Graphics.HCENTER | Graphics.VCENTER);

			// icons are aligned in center, half position
			cursorX -= UiResources.getIconSizeMode();
			if ( currentIcon != null ) {
				// The text has to end before the GPS icon's left edge, with 2 pixels of gap.
				this.textRight = cursorX - this.x - (currentIcon.getWidth()/2) - 2;
			} else {
				this.textRight = cursorX - this.x;
			}
		}

		// cap remaining text field
		g.setClip(this.x, this.y, this.cursorX - this.x, height);

		if ( contactIcon != null ) {
			// text aligned left, icon min 1 space right, as much text as possible
			g.drawImage(contactIcon, this.x + this.leftMargin + this.leftOffset, this.baselineY, Graphics.VCENTER | Graphics.LEFT);
			if ( text != null ) {
				this.fitTextToWidth(this.textRight - (this.leftMargin + UiResources.getMarginSmall() + contactIcon.getWidth()));
				g.setColor(this.anchor);
				g.setFont(this.font);
				// The y value uses this.height/2 and not baselineY, so it is only correct when
				// this.y is 0.
				g.drawString(this.text, this.x+this.leftMargin+this.leftOffset+UiResources.getMarginSmall()+contactIcon.getWidth(), this.height/2+this.font.getHeight()/2, Graphics.BOTTOM | Graphics.LEFT);
			}
		} else {
			// text area aligned left, as much text as possible
			if ( text != null ) {
				fitTextToWidth(this.textRight - this.leftMargin - this.leftOffset - this.rightMargin - this.rightOffset);
				g.setColor(this.anchor);
				g.setFont(this.font);
				g.drawString(this.text, this.x+this.leftMargin+this.leftOffset, this.height/2+this.font.getHeight()/2, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

	/**
	 * Shortens text in place with "...", so the original text is lost for later repaints. A width
	 * of 0 or less turns the check off.
	 */
	private void fitTextToWidth(int width) {
		if ( text != null && font != null && width  > 0 ) {
			if ( font.stringWidth(this.text) > width ) {
				this.text = this.text.substring(0, this.text.length()-1)+"...";
				while ( font.stringWidth(this.text) > width && this.text.length() > 3 ) {
					// Each step drops the old "..." and one more character. It stops once only the
					// "..." is left.
					this.text = this.text.substring(0, this.text.length()-4)+"...";
				}
			}
		}
	}

	public final boolean onPointerPressed(int x, int y) {
		return true;
	}

	public final boolean onPointerReleased(int x, int y) {
		// Tap zones are bands one bar-height wide counted from the right edge, mapping to commands
		// 9140, 9100 and 9050. Both sides use rightMargin, as the drawing does.
		if ( x  > this.x + this.width - this.rightMargin - this.rightOffset - this.height && x < this.x + this.width - this.rightMargin - this.rightOffset ) {
			GameCanvas.getInstance().getScreen().activateCommand(9140);
		}
		else if ( x  > this.x + this.width - this.rightMargin - this.rightOffset - 2 * this.height && x < this.x + this.width - this.rightMargin - this.rightOffset - this.height ) {
			if ( messageIcon != null )
				GameCanvas.getInstance().getScreen().activateCommand(9100);
		}
		else if ( x > this.x + this.width - this.rightMargin - this.rightOffset - 3 * this.height && x < this.x + this.width - this.rightMargin - this.rightOffset - 2 * this.height ) {
			GameCanvas.getInstance().getScreen().activateCommand(9050);
		} else if ( ViewManager.isInfoViewActive() ) {
			ViewManager.getInfoView().returnToParent();
		}

		return true;
	}

	public final int measure(int width, int height) {
		// Preferred height is the icon size plus a small margin above and below, but never less
		// than the font height.
		int preferred = UiResources.getIconSizeMode() + (UiResources.getMarginSmall() << 1);
		preferred = Math.min(preferred, width);

		// TODO: copied code

		// determine extra gps margin based on availability
		if ( EngineManager.getDeviceAdapter().hasGps() || EngineManager.getDeviceAdapter().hasSms() ) {
			this.leftMargin = 25;
			// Repeats the constructor's adjustment, so the width shrinks by another 25 on every
			// call.
			this.width -= 25;
		} else if ( EngineManager.getDeviceAdapter().hasBluetooth() ) {
			this.rightMargin = 25;
			this.width -= 25;
		}

		// with buffered signal level image :-)
		this.buffer = Image.createImage(UiResources.getIconSizeMode(), UiResources.getIconSizeMode());
		this.bufferGraphics = this.buffer.getGraphics();

		// message indicator
		this.messageIcon = UiResources.getTopbarImage("Messages_ind_old");

		if ( preferred < UiResources.textFont.getHeight() )
			preferred = UiResources.textFont.getHeight();

		// TODO: END of copied code

		if ( mode != 4 ) {
			refresh();
			updateMessageIndicator();
			drawSignalLevel(0);
		}
		return preferred;
	}
	
	/**
	 * Only an interrupt is sent, never notify. The interrupt wakes run from wait() or from sleep
	 * when animation switches on.
	 */
	private void setAnimating(boolean yes) {
		if ( this.animating != yes ) {
			this.animating = yes;
			if ( this.animator != null ) {
				if ( this.animating ) {
					try {
						this.animator.interrupt();
					} catch (Exception e) {}
				}
			}
		}
	}

	/**
	 * Updates the gps icon from the current fix status.
	 */
	protected final void refresh() {

		// This is read before the null check, so the GPS engine has to exist even when there is no
		// data.
		int fixState = EngineManager.getGpsEngine().getState();

		// With no GPS data, the icon and the animation state stay as they were.
		if (this.data == null)
			// do nothing
			return;

		GpsState state;

		switch ( fixState ) {
			case 0:
				// gps off
				setAnimating(false);
				currentIcon = (Image) icons.elementAt(0);
				break;
			case 1:
			case 3:
			case 4:
			case 5:
				// searching
				setAnimating(true);
				break;
			case 6:
				state = this.data;

				switch ( state.fixQuality ) {
					case 0:
						// mark as searching
						setAnimating(true);
						break;
					case 1:
						// low
						setAnimating(false);
						currentIcon = (Image) icons.elementAt(4);
						break;
					case 2:
						// medium
						setAnimating(false);
						currentIcon = (Image) icons.elementAt(5);
						break;
					case 3:
						// good
						setAnimating(false);
						currentIcon = (Image) icons.elementAt(6);
						break;
					default:
						// mark as searching
						setAnimating(true);
				}
				break;
			default:
				// gps off
				setAnimating(false);
				currentIcon = (Image) icons.elementAt(0);
				break;
		}

	}

	/**
	 * Holds the monitor the whole time the loop runs, so other synchronized methods on this object
	 * block until it ends. wait() releases the monitor.
	 */
	public final synchronized void run() {
		Thread self = Thread.currentThread();
		while ( this.animator == self ) {
			
			if ( this.animating ) {
				// animate to new icon
				currentIcon = (Image) icons.elementAt(animationFrame);

				// next frame
				if ( animationFrame == 3 ) {
					animationFrame = 1;
				} else {
					animationFrame ++;
				}

				// wait some time
				try {
					Thread.sleep(500);
				} catch ( InterruptedException e ) {}
			} else {
				// wait for interruption
				try {
					this.wait();
				} catch ( InterruptedException e ) {}
			}

		}
		
		// Once the loop ends, the icon is set from the current fix.
		refresh();

	}

	/**
	 * Only one offset applies at a time; setting one clears the other.
	 */
	public final void setRightOffset(int offset) {
		this.rightOffset = offset;
		this.leftOffset = 0;
	}

	public final void setLeftOffset(int offset) {
		this.leftOffset = offset;
		this.rightOffset = 0;
	}
}
