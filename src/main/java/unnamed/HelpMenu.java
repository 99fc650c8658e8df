/*
 * Shows one of three help pages as read-only text in a single reused screen. open stores the page
 * number and the owner. Each layout clears the lines, picks the help file path for that page,
 * loads the file through the app folder engine and hands its characters to the text view. onClose
 * empties the view again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class HelpMenu extends BaseMenuScreen {
    private static HelpMenu instance;

    private String helpText;
    private int page;

    
    /**
     * Create the HelpMenu and set up its text view
     * @param owner 
     */
    private HelpMenu(ViewBase owner) {
        super(owner, Resources.getLocalisedString("MENUHEADER_HELP"));
        helpText = null;
        page = 1;

        menu.setSelectionEnabled(false);
        menu.setAlignment(3);
        // The text is loaded after the layout, so the view takes the height it is given.
        menu.setAutoHeight(false);
        selectedIndex = -1;
    }
    
    public final void update() {
        super.update();
    }


    /**
     * The instance is created once. Later calls only swap the owner and page, so the new page
     * shows at the next layout.
     */
    public static BaseScreen3 open(ViewBase owner, int page) {
        if (instance == null) {
            instance = new HelpMenu(owner);
        } else {
            instance.view = owner;
        }
        instance.page = page;
        return instance;
    }


    public final void layout(int left, int top, int width, int height) {
        super.layout(left, top, width, height);
        menu.clearLines();
        // Pages other than 1 to 3 keep helpText as the last layout set it, or null on the first
        // layout.
        switch (page) {
        case 1:
        	helpText = Resources.mainPath;
        	break;
        case 2:
        	helpText = Resources.mapPath;
        	break;
        case 3:
        	helpText = Resources.compassPath;
        	break;
        }
        if (helpText != null) {
	    	byte[] uncBuffer = EngineManager.getAppFolderEngine()
	        	.loadFile(helpText, false, true);
	        if (uncBuffer != null) {
				char[] list = null;
				try {
					list = FileUtil.readChars(new ByteArrayInputStream(uncBuffer));
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A failed read leaves list null, so the view keeps the empty lines cleared above.
				if (list != null) {
					menu.setText(list);
                }
                
	        }
        }

    }

    public final void onClose() {
        super.onClose();
        menu.clearLines();
    }



}
