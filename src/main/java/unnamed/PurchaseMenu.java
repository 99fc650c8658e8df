/*
 * Shows a category list for purchases and opens the matching purchase form. getInstance keeps one
 * shared menu. show records the screen that is currently displayed, builds a fresh implicit list
 * with three entries and their commands, and displays it. commandAction goes back to the recorded
 * screen on Back, or maps the selected index to a form: index 0 opens its form only when the clock
 * check passes and otherwise shows an info alert, while indexes 1 and 2 open their forms directly.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public final class PurchaseMenu extends Form implements CommandListener
{
	private Displayable previous = null;
	private Display display = null;

	private static PurchaseMenu instance = null;

	private List categoryList = null;
	
    private Command backCommand = null,
      			selectCommand = null;


	public static synchronized PurchaseMenu getInstance()
	{
		if(instance == null)
			instance = new PurchaseMenu();

		return instance;
	}
	
	public PurchaseMenu()
	{
		super(Resources.getLocalisedString("OB_PRODUCT_CATEGORIES"));

		this.display = Display.getDisplay(ViewManager.getMidlet());
	}

	/**
	 * Presents the category menu on the screen.
	 * Should be executed when menu is displayed.
	 */
	public void show()
	{
		// This is recorded each time show runs, so Back returns to whatever screen was current
		// before this call.
		this.previous = this.display.getCurrent();

		// create the list
		categoryList = new List(Resources.getLocalisedString("OB_SELECT_CATEGORY"), List.IMPLICIT);
		categoryList.setCommandListener(this);
		
		categoryList.append(Resources.getLocalisedString("BUY_MORE_MAPS"), 
		                              Resources.getIconFlagged(16080, false, false));

		categoryList.append(Resources.getLocalisedString("BUY_EXTRA_TIME"), 
                                      Resources.getIconFlagged(16090, false, false));
		
		categoryList.append(Resources.getLocalisedString("BUY_APP_LIC"), 
                                      Resources.getIconFlagged(16100, false, false));

		// Commands are recreated on every show, and commandAction matches them by reference, so
		// only the current list's commands are recognized.
		backCommand = new Command(Resources.getLocalisedString("COMMAND_BACK"), Command.BACK, 0);
		categoryList.addCommand(backCommand);		
		
		selectCommand = new Command(Resources.getLocalisedString("COMMAND_SELECT"), Command.ITEM, 1);
		categoryList.addCommand(selectCommand);		
		
		// show the form

		 this.display.setCurrent(this);
		 // The form is made current and then at once replaced by the list, so the list is what
		 // ends up shown.
		 this.display.setCurrent(categoryList);
	}

	public void commandAction(Command command, Displayable displayable)
	{
		// menu closing?
		if(command == backCommand)
			ViewManager.setDisplayable(this.previous);
		else if(command == List.SELECT_COMMAND || command == selectCommand)
		{
				//show current selection
			int currentMenuIndex = categoryList.getSelectedIndex();
			
			// getSelectedIndex returns -1 when the list has no elements, and then nothing opens.
			if(currentMenuIndex >= 0)
			{
				SelectableForm nextForm = null;
				
				if(currentMenuIndex == 0)
				{
					// The clock check is given Settings.now(); when it fails, nextForm stays null
					// and only the alert is displayed.
					if(EngineManager.checkClock2(Settings.now()) == true)
					{
							nextForm = new BuyMoreMapsMenu();
					}
					else
					{
						//just show the message that no more maps can be downloaded
						Alert info = new Alert(Resources.getLocalisedString("OB_INFO"), 
						                       Resources.getLocalisedString("TEXT_NO_MAP_PRICE_LICENSE_NOT_VALID"), 
						                       null,
						                       AlertType.INFO);
						this.display.setCurrent(info);	
					}
				}
				else if(currentMenuIndex == 1)
				                //buy extra time
				                nextForm = new BuyExtraTimeOption();
				else if(currentMenuIndex == 2)
                                                            //buy application licence
				                nextForm = new BuyLicenseMenu();
				
				// An index outside 0 to 2, or a failed check on index 0, leaves nextForm null, so
				// no form is shown.
				if(nextForm != null)
					nextForm.onShow();
			}

		}
		else
			System.out.println("command: " + command);
	}

}
