/*
 * Builds the About screen: a header, a centred logo with a separator line under it, and a menu of
 * text lines. layout sizes the menu to sit below the logo and refills it with a device ID line,
 * the MIDlet's name, version and vendor, any expiry date, a localized text block and the data
 * folder. paint then draws the logo and the line into the gap that layout leaves above the menu.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class AboutScreen extends BaseMenuScreen
{
	private static AboutScreen instance = null;
	private javax.microedition.lcdui.Image logo = null;
	
	/**
	 * Returns the one shared screen; later calls rebind the existing instance to the given view
	 * instead of rebuilding it, so the logo and the menu settings made in the constructor persist.
	 */
	public static BaseScreen3 getInstance(ViewBase application)
	{
		if(instance == null)
			instance = new AboutScreen(application);
		else
			instance.view = application;

		return instance;
	}
	
	private AboutScreen(ViewBase application)
	{
		super(application, Resources.getLocalisedString("MENUHEADER_ABOUT"));
		this.logo = UiResources.getAboutImage();
		this.menu.setAutoHeight(false);
		this.menu.setAlignment(3);
		
		// no middle soft key
		this.middleSoftKey = -1;
	}

	public void layout(int left, int top, int width, int height)
	{
		super.layout(left, top, width, height);
		
		if(logo != null)
		{
			// With header 20, logo 40 and small padding 2, the menu starts at top + 66 and is 66
			// shorter than contentHeight; without a logo the menu keeps the bounds super.layout
			// gave it.
			int headerHeight = this.header.getHeight3();
			
			// The menu sits below the header, the logo and three small paddings; the logo is
			// drawn in paint.
			menu.setBounds(this.left, 
					this.top + headerHeight + this.logo.getHeight() + 3 * UiResources.getPaddingSmall(),
					this.width - 2,
					contentHeight - headerHeight - this.logo.getHeight() - 3 * UiResources.getPaddingSmall());
		}
		
		// Lines are rebuilt on every layout call, and clearing first keeps repeated layouts from
		// adding duplicate lines.
		menu.clearLines();
		
		LocationSource deviceAdapter = EngineManager.getDeviceAdapter();
		
		// Type 1 labels the device ID as a Bluetooth ID and type 2 as an IMEI code; any other type
		// adds no ID line.
		switch(deviceAdapter.getDeviceType())
		{
			case 1:
				menu.appendLine(Resources.getFormattedString("ABOUT_BLUETOOTH_ID", deviceAdapter.getDeviceId()));
				break;
				
			case 2:
				menu.appendLine(Resources.getFormattedString("ABOUT_IMEI_CODE", deviceAdapter.getDeviceId()));
				break;
				
			default:
				break;
		}
	
		menu.appendLine(Resources.getFormattedString("ABOUT_MIDLET_NAME", ViewManager.getMidlet().getAppProperty("MIDlet-Name")));
		menu.appendLine(Resources.getFormattedString("ABOUT_MIDLET_VERSION", ViewManager.getMidlet().getAppProperty("MIDlet-Version")));
		menu.appendLine(Resources.getFormattedString("ABOUT_MIDLET_VENDOR", ""));
		// The vendor value goes on its own line below its label.
		menu.appendLine(ViewManager.getMidlet().getAppProperty("MIDlet-Vendor"));
		
		// A value of -1 skips both expiry lines.
		long milliSeconds = ExpiryDate.getExpiryTime();
		
		if(milliSeconds != -1)
		{
			// convert milli secs into date string
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.setTime(new Date(milliSeconds));

			String result = null;
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH)+1; // January is 0
			int day = cal.get(Calendar.DAY_OF_MONTH);
			// The date is read in GMT and written as day.month.year without zero padding, so day 5
			// of month 3 gives "5.3." followed by the year.
			result = day + "." + month + "." + year;
			
			menu.appendLine(Resources.getFormattedString("ABOUT_EXPIRATION_DATE", ""));
			menu.appendLine(result);
		}
		
		menu.appendLine("");
		// The localized text with id 3200 is wrapped across menu lines, but only when it is found.
		String gnuStr = Resources.getLocalisedText(3200);
		if (gnuStr != null) {
			char[] gpl = gnuStr.toCharArray();
			if (gpl != null) {
				menu.wrapText(gpl);
			}
		}

		// data folder
		menu.appendLine("");
		String location = AppDataStore.resolveAppPath((String) null);	     	
        // format the path to be on x/y/z format
		String dispLocation = location.substring("file:///".length());
		
		menu.appendLine("Data folder: ");
		menu.appendLine(dispLocation);
	}

	public void paint(javax.microedition.lcdui.Graphics graphics)
	{
		// super.paint runs first, so the logo and the line are drawn on top of the base screen.
		super.paint(graphics);
		
		// The logo and the separator line sit between the header and the menu, as in layout.
		int startY = this.top + this.header.getHeight3() + UiResources.getPaddingSmall();
		
		// draw logo
		if(logo != null)
		{
			graphics.drawImage(logo, this.left + this.width / 2, startY, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.HCENTER);
			// With header 20, logo 40 and padding 2, the line lands at top + 64, two pixels above
			// where layout starts the menu.
			startY += logo.getHeight() + UiResources.getPaddingSmall();
		}
		
		graphics.setColor(UiResources.getColor(200));
		// Without a logo, the line is drawn one padding below the header.
		graphics.drawLine(this.left + 1, startY, this.left + this.width - 1, startY);
	}
}
