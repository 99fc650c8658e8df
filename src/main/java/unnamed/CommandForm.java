package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * 
 * Form with a title, a status text, a body view and soft key commands.
 *
 */
public class CommandForm extends FocusGroup {
	protected CommandListener commandListener = null;
	private int x;
	private int y;
    private int width;
    private int height;
    private TextLabel titleField = null;
    /**
     * This shows wrapped help text directly under the title.
     */
    private WrappedTextView statusField = null;
    private PagerBar itemList = null; // PagerBar for softkey labels

	/* Background image of the form */
	private ImageWidget footerField = null;
	protected SpinnerIndicator body = null; // view shown below the status
	
	/* Used to keep track of what forms and commands are on the softkeys */
	public int key6Index;
	public int key7Index;
	public int key5Index;
	
	protected Command command6 = null;
	protected Command command7 = null;
	
	/**
	 * Constructor for CommandForm
	 * @param title form header text
	 * @param status help text below 
	 * @param type type passed on to the body view
	 */
	public CommandForm(final String title, String status, final int type) {
		
		// The numbers passed to UiResources.getColor are resource ids for this form's title
		// colours.
		titleField = new TextLabel(UiResources.boldTextFont, UiResources.getColor(834));
        titleField.setBackground(UiResources.getColor(833));
        // The value 15 is passed for the border sides in both the title and footer setup, while 0
        // is used in the default footer case.
        titleField.setBorderSides(15);
        titleField.setBorderColor(UiResources.getColor(835));
        if (title != null) {
                setTitle(title);
                
        } else {
        		setTitle(""); //$NON-NLS-1$

        }
		
		/* Create status field */
		statusField = new WrappedTextView(UiResources.textFont, UiResources.getColor(836));
		statusField.setBackground(0xffffffff);
		statusField.setAnchor(UiResources.getColor(836));
		setStatus(status);
		
		/* Create the spinner indicator */
		body = SpinnerIndicator.obtain(this, type);
		
		key5Index = -1;
		key6Index = -1;
		key7Index = -1;
		
		// The PagerBar is shared, so each paint pushes this form's key indexes into it first.
		itemList = PagerBar.getInstance();
		
		/* Titles are constant */
		addItem(titleField);
		addItem(statusField);
		addItem(body);
	}
	
	/**
	 * Layout the elements of the form
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param headerHeight
	 */
	public final void layoutItems(final int x, final int y, final int width, final int height, final int headerHeight) {
		/* Store the bounds */
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        
        /* Depending on the mode get what type of footer */
        final int mode = Settings.getInt(33);
        int footer_height;
        
        switch (mode) {
        case 1:
        case 2:
			footer_height = itemList.getHeight2();
			/* Initialize controls */
			titleField.setBounds(this.x, this.y - headerHeight, this.width, headerHeight);
			statusField.setBounds(this.x, this.y, this.width, this.height - body.measure(this.width, this.height));
			int padding = 0;
			body.layout(this.x, this.y, width + 2*UiResources.getSpacing(), this.height - headerHeight, padding);
			break;
			
        default:
			footer_height = itemList.getFullHeight();
			/* Initialize controls */
			titleField.setBounds(this.x, this.y - headerHeight, this.width, headerHeight);
			statusField.setBounds(this.x, this.y, this.width, this.height - body.measure(this.width, this.height));
			body.layout(this.x, this.y, width, this.height - headerHeight, footer_height);	
			break;
      
        }
        
        /* Background image behind the form */
        switch (mode) {
        case 1:
        case 2:
			// The background image is rebuilt on every layout, so paint must not run before
			// layoutItems.
			footerField = new ImageWidget(UiResources.getAlertBodyImage(this.width - 2, this.height -2), 2);
        	footerField.setBackground(0xffffffff);
        	footerField.setBorderColor(UiResources.getColor(839));
    	    footerField.setBorderSides(15);
    	    footerField.setBounds(this.x, this.y, this.width, this.height);
        	break;

        default:
			// In the default mode the background also extends behind the footer's height, so the
			// soft key bar is drawn over it.
			footerField = new ImageWidget(UiResources.getAlertBodyImage(this.width , this.height + footer_height + 1), 2);
	        footerField.setBackground(0xffffffff);
	        footerField.setBorderSides(0);
	        footerField.setBounds(this.x, this.y, this.width, this.height + footer_height);
            break;
        }
	}
	
	/**
     * Called before the screen is shown.
     */
	public final void prepareShow() {
		reset();
	}
	
	/**
	 * Clear the status text and stop the body view
	 */
	public final void clearContents() {
    	statusField.clearLines();
    	body.stop();
    }
	
	/**
	 * Paint the form
	 */
	public final void paint(final Graphics graphics) {
		
		/* Paint the background */
		footerField.paint(graphics);
		
		/* Paint the contents */
		super.paint(graphics);
		
		/* Paint softkeys */
		itemList.setValues(key6Index, key7Index, key5Index, false);
		itemList.paint(graphics);
	}
	
	/**
	 * Sets the title of the form
	 * @param title
	 */
	protected final void setTitle(final String title) {
		titleField.setText(title);
	}
	
	/**
	 * Sets the text shown underneath the title. This display acts like help text
	 * @param status
	 */
	protected final void setStatus(final String status) {
		statusField.clearLines();
		statusField.setText(status);
	}
	
	/* Handle key inputs */
	public final boolean handleKey(final int keyCode) {
		/* Update the highlighted soft key area */
		if (itemList.setActiveArea(keyCode) == true) {
			GameCanvas.getInstance().repaint();
		}
		
		if (super.handleKey(keyCode) == false) {
			return false;
		}
		return true;
	}
	
	/**
	 * Handle key events.
	 * @param keyCode key code of key that was pressed
	 * @param shift first modifier flag
	 * @param control second modifier flag
	 */
	public final boolean pressKey(final int keyCode, final boolean shift, final boolean control) {
		// Shift plus key code 10 is taken here for a screen snapshot before any child sees it.
		if (keyCode == 10 && shift == true) {
			/* Take a snapshot of the screen */
			GameCanvas.getInstance().snapshot();
			return true;
		}
		return super.pressKey(keyCode, shift, control);
	}
	
	/**
	 * Handle key release events.
	 * @param keyCode key code of key that was pressed
	 * @return true if we handled this key otherwise false
	 */
	public final boolean releaseKey(final int keyCode, final boolean shift, final boolean control) {  
		/* Clear the highlighted soft key area */
		if (itemList.setActiveArea(-1) == true) {
			GameCanvas.getInstance().repaint();
		}
		
		// Soft key codes 5, 6 and 7 only fire a command when no child widget handled the release.
		if (super.releaseKey(keyCode, shift, control) == false) {
			switch (keyCode) {
			case 5:
				fireCommand(key5Index);
				return true;
				
			case 6:
				fireCommand(key6Index);
				return true;
			
			case 7:
				fireCommand(key7Index);
				return true;
				
			default:
				return false;
			}
		}
		
		return true;
	}
	 
	/**
	 * Pointer pressed
	 */
	public final boolean pointerPressed(final int x, final int y) {
		/* Lock the device adapter if it is not locked yet */
        if (EngineManager.getDeviceAdapter().isEnabled() == false) {
        		EngineManager.getDeviceAdapter().setEnabled(true);
        }
		
		// A touch on the soft key bar only highlights the area. Nothing is passed to the children.
		final int area = itemList.getTouchedArea(x, y, this.height, this.width);
		if (area !=  -1) {
			/* Pressed on the buttons */
			if (itemList.setActiveArea(area) == true) {
    			/* Something changed. Repaint with new selected items shown */
    			GameCanvas.getInstance().repaint();
    		}
			
    		return true;
		}
		
		/* Pass the event on to the focus group */
		super.pointerPressed(x, y);
		
		return true;
	}
	
	/**
	 * Pointer released
	 */
	public final boolean pointerReleased(final int x, final int y) {
	
		super.pointerReleased(x, y);
	
		return true;
	}
	
	/**
	 * Pointer dragged
	 */
	public final boolean pointerDragged(final int x, final int y) {
		itemList.setActiveArea(-1);	
		
		int area = itemList.getTouchedArea(x, y, height, this.width);
		if (area !=  -1) {
			releaseKey(area, false, false);
			return true;
		}
		
		if (super.pointerDragged(x, y) == true) {
			fireCommand(key5Index);
		}
		
		return true;
	}
	
	/**
	 * Fire the custom command
	 */
	private void fireCommand(int intCommand) {
    	if (commandListener != null && intCommand != -1) {
    		// Only key 6 and key 7 commands are dispatched. A value matching neither sends
    		// nothing.
    		if (intCommand == key6Index) {
    			commandListener.commandAction(command6, ViewManager.getCurrentDisplayable());
    		} else if (intCommand == key7Index){
        		commandListener.commandAction(command7, ViewManager.getCurrentDisplayable());
    		} 
    	}
	}
	
	/**
	 * This form is never done
	 */
	public final boolean isDone() {
	    // Callers that wait for completion never close this form by themselves.
	    return false;
	}

}
