/*
 * Shows a list of settings, one entry per id in settingIds. Each entry is a localised label, a
 * newline, and the text for the setting's current stored value. Choosing an entry runs onCommand,
 * which fills items7 with the options, records the setting in currentSetting and opens a listing
 * through DisplayQueue, passing this object. onStateChanged then turns the picked index back into
 * a stored value, writes it to Settings, closes the listing and rebuilds the entries. Setting 32
 * is instead a numeric entry edited inside the list; its value is written back whenever the
 * entries are rebuilt, a command arrives or the screen closes.
 */
package unnamed;

import java.util.Vector;

/**
 * Settings menu. Each entry shows the current value of one setting and opens a selection list to
 * change it.
 */
public final class CoordSettingsMenu extends PanelScreen
		implements MessageHandler, StateListener
{
	/**
	 * Single shared screen, created on the first getInstance call and reused afterwards.
	 */
	private static CoordSettingsMenu instance = null;

	/**
	 * Option labels for the listing opened by onCommand. They are emptied at the start of each
	 * command and added in the order the listing shows them, so a picked index matches the
	 * positions onStateChanged decodes.
	 */
	private Vector items7 = new Vector();
	/**
	 * Id of the setting whose listing is open, or -1. onStateChanged switches on it to know which
	 * setting a picked index belongs to, then resets it; choosing setting 32 leaves it as it was
	 * because no listing opens.
	 */
	private int currentSetting = -1;

	// special items
	private int locIndex = -1;
	/**
	 * Stored value of setting 32, read at the start of each rebuild and used as the starting value
	 * of its in-list entry; the initializer is replaced before it is ever read.
	 */
	private int savedValue = 5;

	// setting ids in menu order
	private static final int[] settingIds = {8, 9, 10, 11, 12, 27, 32, 28, 33};

	private CoordSettingsMenu(ViewBase application)
	{
		super(application, Resources.getLocalisedString("MENUHEADER_SETTINGS"), true);
	}

	/**
	 * Later calls rebind the existing screen to the given view, so it works with whichever view
	 * asks for it; the localised title is only looked up when the instance is first made.
	 */
	public static BaseScreen3 getInstance(ViewBase application)
	{
		if (instance == null)
		{
			instance = new CoordSettingsMenu(application);
		}
		else
		{
			instance.view = application;
		}
		return instance;
	}

	/**
	 * Rebuilds the entries from the current Settings before the base update, so values changed
	 * elsewhere appear on refresh.
	 */
	public final void update()
	{
		rebuildItems();
		super.update();
	}

	/**
	 * Commits a pending value of setting 32 before clearing the list, because clearing discards
	 * the entry that holds the edited value.
	 */
	public final void onClose()
	{
		super.onClose();
		// handle value changes
		if (locIndex != -1)
		{
			// Only a positive value that differs from the stored one is written, and only then is
			// the GPS receiver paused. For example, stored 5 and an entry value of 30 writes 30,
			// while an entry value of 0 or 5 writes nothing.
			int value = body.getItemValue(locIndex);
			if (value > 0 && value != Settings.getInt(32))
			{
				Settings.setInt(32, value);
				EngineManager.getGpsEngine().pauseReceiver();
			}
		}
		body.clearItems();
	}

	/**
	 * Commits the pending setting 32 value the same way onClose does, then recreates every entry
	 * from Settings. Each id in settingIds adds exactly one entry, so entry i always stands for
	 * settingIds[i], which onCommand relies on.
	 */
	private void rebuildItems()
	{
		// handle value changes
		if (locIndex != -1)
		{
			int value = body.getItemValue(locIndex);
			if (value > 0 && value != Settings.getInt(32))
			{
				Settings.setInt(32, value);
				EngineManager.getGpsEngine().pauseReceiver();
			}
		}
		// The clear must come after the commit above, since getItemValue reads the very entry this
		// removes.
		body.clearItems();

		// build back
		savedValue = Settings.getInt(32);
		// locIndex stays -1 until the setting 32 entry is added again below, so on the very first
		// build the commit step is skipped.
		locIndex = -1;
		for (int i = 0; i < settingIds.length; i++)
		{
			switch (settingIds[i])
			{
				// Stored 0, 1 and 2 map to the GEN_BACKLIGHT_ OFF, DIM and BRIGHT strings, the
				// same order the listing in onCommand uses.
				case 8:
				{
					String text = null;
					int value = Settings.getInt(8);
					if (value == 0)
					{
						text = Resources.getLocalisedString("GEN_BACKLIGHT_OFF");
					}
					else if (value == 1)
					{
						text = Resources.getLocalisedString("GEN_BACKLIGHT_DIM");
					}
					else if (value == 2)
					{
						text = Resources.getLocalisedString("GEN_BACKLIGHT_BRIGHT");
					}
					body.addItem(new StringBuffer().append(Resources.getLocalisedText(2401)).append('\n').append(text).toString(), true);
					break;
				}
				case 9:
				{
					// Text 2101 is shown when the flag is set and 2102 otherwise; onCommand lists
					// them in that order, so row 0 means true.
					body.addItem(new StringBuffer().append(Resources.getLocalisedText(2402)).append('\n').append(Settings.getBoolean(9)?Resources.getLocalisedText(2101): Resources.getLocalisedText(2102)).toString(), true);
					break;
				}
				// Stored 0, 1 and 2 show texts 2116, 2115 and 2114, in the same order the listing
				// uses.
				case 10:
				{
					String text = null;
					int value = Settings.getInt(10);
					if (value == 0)
					{
						text = Resources.getLocalisedText(2116);
					}
					else if (value == 1)
					{
						text = Resources.getLocalisedText(2115);
					}
					else if (value == 2)
					{
						text = Resources.getLocalisedText(2114);
					}
					body.addItem(new StringBuffer().append(Resources.getLocalisedText(2403)).append('\n').append(text).toString(), true);
					break;
				}
				// Stored values start at 1 here: 1, 2 and 3 show 2133, 2134 and 2135, and
				// onCommand shifts them down by one to get the row.
				case 11:
				{
					String text = null;
					int value = Settings.getInt(11);
					if (value == 1)
					{
						text = Resources.getLocalisedText(2133);
					}
					else if (value == 2)
					{
						text = Resources.getLocalisedText(2134);
					}
					else if (value == 3)
					{
						text = Resources.getLocalisedText(2135);
					}
					body.addItem(new StringBuffer().append(Resources.getLocalisedText(2404)).append('\n').append(text).toString(), true);
					break;
				}
				// The stored codes in list order are 1, 3, 4 and 2. GeoPoint.toString reads this
				// same setting 12 to choose its layout, where 1, 3 and 4 are degree layouts and
				// any other code, such as 2, gives the easting and northing form.
				case 12:
				{
					String text = null;
					int value = Settings.getInt(12);
					if (value == 1)
					{
						text = Resources.getLocalisedText(2130);
					}
					else if (value == 3)
					{
						text = Resources.getLocalisedText(2136);
					}
					else if (value == 4)
					{
						text = Resources.getLocalisedText(2137);
					}
					else if (value == 2)
					{
						text = Resources.getLocalisedText(2131);
					}
					body.addItem(new StringBuffer().append(Resources.getLocalisedText(2405)).append('\n').append(text).toString(), true);
					break;
				}
				case 32:
				{
					// The returned index is kept because the value edited in this entry is read
					// back by index in onClose, onCommand and the next rebuild.
					locIndex = body.addItem(Resources.getLocalisedString("FIELD_LOC_API_UPDATE_INTERVAL"), true);
					SelectionList list = body;
					int index = locIndex;
					int type = 1;
					int scaleType = 2;
					int upperLimit = 3600;
					int stepSize = 1;
					int value = savedValue;
					// The locals are packed in this fixed order for setPalette: step size, upper
					// limit, current value, four -1 slots, scale type, type and the current value
					// again. For example, a stored 5 gives {1, 3600, 5, -1, -1, -1, -1, 2, 1, 5}.
					int[] items = {stepSize, upperLimit, value, -1, -1, -1, -1, scaleType, type,
							value};
					list.getItem(index).setPalette(items);
					break;
				}
				case 27:
				{
					String text = null;
					// True shows 2181 and false 2182, matching rows 0 and 1 of the listing.
					text = Settings.getBoolean(27)?Resources.getLocalisedText(2181): Resources.getLocalisedText(2182);
					body.addItem(new StringBuffer().append(Resources.getLocalisedString("MAP_SETTINGS_SHOW_COORDINATES")).append('\n').append(text).toString(), true);
					break;
				}
				case 28:
				{
					String text = null;
					// Only stored 1 shows 2183; any other value shows 2185. Picking the second row
					// in the listing stores 3.
					int value = Settings.getInt(28);
					if (value == 1)
					{
						text = Resources.getLocalisedText(2183);
					}
					else
					{
						text = Resources.getLocalisedText(2185);
					}
					body.addItem(new StringBuffer().append(Resources.getLocalisedText(2408)).append('\n').append(text).toString(), true);
					break;
				}
				case 33:
				{
					String text = null;
					// While setting 34 is on, text 2189 is shown whatever setting 33 holds.
					// Otherwise setting 33 picks the text: 2 gives 2186, 1 gives 2187 and any
					// other value gives 2188.
					if (Settings.getBoolean(34))
					{
						text = Resources.getLocalisedText(2189);
					}
					else
					{
						int scaleMode = Settings.getInt(33);
						switch (scaleMode)
						{
							default:
							{
								text = Resources.getLocalisedText(2188);
								break;
							}
							case 2:
							{
								text = Resources.getLocalisedText(2186);
								break;
							}
							case 1:
							{
								text = Resources.getLocalisedText(2187);
								break;
							}
						}
					}
					body.addItem(new StringBuffer().append(Resources.getLocalisedText(2409)).append('\n').append(text).toString(), true);
					break;
				}
			}
		}
	}

	protected final void onCommand(int command)
	{
		// Saves the list position so onStateChanged can restore it after rebuilding the entries.
		body.saveState();
		int selected = body.getValue();
		CoordSettingsMenu self = this;
		int selectionListIndex = selected;
		self.items7.removeAllElements();
		// The selected row indexes settingIds directly, which works because rebuildItems adds one
		// row per id in the same order. A row outside the array throws
		// ArrayIndexOutOfBoundsException.
		switch (settingIds[selectionListIndex])
		{
			case 9:
			{
				self.currentSetting = 9;
				self.items7.addElement(Resources.getLocalisedText(2101));
				self.items7.addElement(Resources.getLocalisedText(2102));
				// Row 0 is the true option, matching onStateChanged, which stores selection == 0.
				DisplayQueue.pushListing(self, Resources.getLocalisedText(2402), Settings.getBoolean(9)?0: 1, self.items7.elements());
				break;
			}
			case 12:
			{
				int gpsDisplayFormat = Settings.getInt(12);
				int selectedIndex = gpsDisplayFormat;
				// Turns the stored code into a listing row: 1 to 0, 3 to 1, 4 to 2 and 2 to 3, the
				// inverse of onStateChanged. For example, stored 4 preselects row 2, and choosing
				// row 2 writes 4 back. Any other code is used as the row unchanged.
				switch (gpsDisplayFormat)
				{
					case 1:
					{
						selectedIndex = 0;
						break;
					}
					case 2:
					{
						selectedIndex = 3;
						break;
					}
					case 3:
					{
						selectedIndex = 1;
						break;
					}
					case 4:
					{
						selectedIndex = 2;
						break;
					}
				}
				self.currentSetting = 12;
				self.items7.addElement(Resources.getLocalisedText(2130));
				self.items7.addElement(Resources.getLocalisedText(2136));
				self.items7.addElement(Resources.getLocalisedText(2137));
				self.items7.addElement(Resources.getLocalisedText(2131));
				DisplayQueue.pushListing(self, Resources.getLocalisedText(2405), selectedIndex, self.items7.elements());
				break;
			}
			case 27:
			{
				self.currentSetting = 27;
				self.items7.addElement(Resources.getLocalisedText(2181));
				self.items7.addElement(Resources.getLocalisedText(2182));
				DisplayQueue.pushListing(self, Resources.getLocalisedString("MAP_SETTINGS_SHOW_COORDINATES"), Settings.getBoolean(27)?0: 1, self.items7.elements());
				break;
			}
			case 28:
			{
				self.currentSetting = 28;
				self.items7.addElement(Resources.getLocalisedText(2183));
				self.items7.addElement(Resources.getLocalisedText(2185));
				// Stored 1 preselects row 0 and any other value row 1.
				int itemNumber = Settings.getInt(28) == 1 ? 0 : 1;
				DisplayQueue.pushListing(self, Resources.getLocalisedText(2408), itemNumber, self.items7.elements());
				break;
			}
			case 33:
			{
				// With setting 34 on, row 0 (text 2189) is preselected. Otherwise stored 0, 1 and
				// 2 map to rows 3, 2 and 1, so the rows read 2189, 2186, 2187, 2188 from the top;
				// any other stored value is used as the row itself.
				int itemNumber = 0;
				if (!Settings.getBoolean(34))
				{
					itemNumber = Settings.getInt(33);
					switch (itemNumber)
					{
						case 0:
						{
							itemNumber = 3; // mapping gui order to settings order
							break;
						}
						case 1:
						{
							itemNumber = 2; // mapping gui order to settings order
							break;
						}
						case 2:
						{
							itemNumber = 1; // mapping gui order to settings order
							break;
						}
					}
				}
				self.currentSetting = 33;
				self.items7.addElement(Resources.getLocalisedText(2189));
				self.items7.addElement(Resources.getLocalisedText(2186));
				self.items7.addElement(Resources.getLocalisedText(2187));
				self.items7.addElement(Resources.getLocalisedText(2188));
				DisplayQueue.pushListing(self, Resources.getLocalisedText(2409), itemNumber, self.items7.elements());
				break;
			}
			case 10:
			{
				int displayUnits = Settings.getInt(10);
				int itemNumber = displayUnits;
				// Stored value and row are the same for 0 to 2, and any other value is also passed
				// through as the row.
				switch (displayUnits)
				{
					case 0:
					{
						itemNumber = 0;
						break;
					}
					case 1:
					{
						itemNumber = 1;
						break;
					}
					case 2:
					{
						itemNumber = 2;
						break;
					}
				}
				self.currentSetting = 10;
				self.items7.addElement(Resources.getLocalisedText(2116));
				self.items7.addElement(Resources.getLocalisedText(2115));
				self.items7.addElement(Resources.getLocalisedText(2114));
				DisplayQueue.pushListing(self, Resources.getLocalisedText(2403), itemNumber, self.items7.elements());
				break;
			}
			case 11:
			{
				int displayUnits = Settings.getInt(11);
				int itemNumber = displayUnits;
				// Stored 1 to 3 become rows 0 to 2; other values pass through unchanged.
				switch (displayUnits)
				{
					case 1:
					{
						itemNumber = 0;
						break;
					}
					case 2:
					{
						itemNumber = 1;
						break;
					}
					case 3:
					{
						itemNumber = 2;
						break;
					}
				}
				self.currentSetting = 11;
				self.items7.addElement(Resources.getLocalisedText(2133));
				self.items7.addElement(Resources.getLocalisedText(2134));
				self.items7.addElement(Resources.getLocalisedText(2135));
				DisplayQueue.pushListing(self, Resources.getLocalisedText(2404), itemNumber, self.items7.elements());
				break;
			}
			case 8:
			{
				// The stored value is used as the row directly, matching the three labels added in
				// value order.
				int itemNumber = Settings.getInt(8);
				self.currentSetting = 8;
				self.items7.addElement(Resources.getLocalisedString("GEN_BACKLIGHT_OFF"));
				self.items7.addElement(Resources.getLocalisedString("GEN_BACKLIGHT_DIM"));
				self.items7.addElement(Resources.getLocalisedString("GEN_BACKLIGHT_BRIGHT"));
				DisplayQueue.pushListing(self, Resources.getLocalisedText(2401), itemNumber, self.items7.elements());
				break;
			}
			case 32:
			{
				// No listing opens for this entry; choosing it only commits the in-list value,
				// under the same positive-and-changed rule as onClose.
				int value = body.getItemValue(locIndex);
				if (value > 0 && value != Settings.getInt(32))
				{
					Settings.setInt(32, value);
					EngineManager.getGpsEngine().pauseReceiver();
				}
				break;
			}
		}
	}

	/**
	 * Receives the row picked in the listing opened by onCommand and writes the matching stored
	 * value for currentSetting. A pick that matches no case leaves the setting as it was, except
	 * for settings 10 and 8, whose default branches write 0.
	 */
	public final void onStateChanged(boolean selectionDone, int selection)
	{
		switch (currentSetting)
		{
			case 9:
			{
				Settings.setBoolean(9, selection == 0);
				break;
			}
			case 12:
			{
				switch (selection)
				{
					case 0:
					{
						Settings.setInt(12, 1);
						break;
					}
					case 1:
					{
						Settings.setInt(12, 3);
						break;
					}
					case 2:
					{
						Settings.setInt(12, 4);
						break;
					}
					case 3:
					{
						Settings.setInt(12, 2);
						break;
					}
				}
				break;
			}
			case 10:
			{
				switch (selection)
				{
					case 0:
					{
						Settings.setInt(10, 0);
						break;
					}
					case 1:
					{
						Settings.setInt(10, 1);
						break;
					}
					case 2:
					{
						Settings.setInt(10, 2);
						break;
					}
					default:
					{
						Settings.setInt(10, 0);
						break;
					}
				}
				break;
			}
			case 11:
			{
				switch (selection)
				{
					case 0:
					{
						Settings.setInt(11, 1);
						break;
					}
					case 1:
					{
						Settings.setInt(11, 2);
						break;
					}
					case 2:
					{
						Settings.setInt(11, 3);
						break;
					}
				}
				break;
			}
			case 27:
			{
				Settings.setBoolean(27, selection == 0);
				break;
			}
			case 28:
			{
				if (selection == 0)
				{
					Settings.setInt(28, 1);
				}
				else
				{
					Settings.setInt(28, 3);
				}
				break;
			}
			case 33:
			{
				// Row 0 turns setting 34 on and leaves 33 alone. Rows 1 to 3 turn it off and store
				// 2, 1 and 0, the inverse of the mapping in onCommand.
				if (selection == 0)
				{
					Settings.setBoolean(34, true);
				}
				else
				{
					Settings.setBoolean(34, false);
					switch (selection)
					{
						case 1:
						{
							Settings.setInt(33, 2);
							break;
						}
						case 2:
						{
							Settings.setInt(33, 1);
							break;
						}
						case 3:
						{
							Settings.setInt(33, 0);
							break;
						}
					}
				}
				// After any choice for setting 33, the view is laid out to the screen, then to the
				// screen height, then its buffer is re-initialised, all before the list is
				// rebuilt.
				ViewBase view = this.view;
				view.relayoutToScreen();
				view.relayout(ViewBase.getScreenHeight());
				view.initBuffer();
				break;
			}
			case 8:
			{
				switch (selection)
				{
					case 1:
					{
						Settings.setInt(8, 1);
						break;
					}
					case 2:
					{
						Settings.setInt(8, 2);
						break;
					}
					default:
					{
						Settings.setInt(8, 0);
						break;
					}
				}
				// The new value goes to EngineManager.applyDeviceMode right after it is stored, so
				// rows 1 and 2 apply 1 and 2 and any other row applies 0.
				EngineManager.applyDeviceMode(Settings.getInt(8));
			}
		}
		// Reset before rebuilding so a later listing result is not taken for this setting.
		// restoreState then puts the position saved in onCommand back onto the fresh entries.
		currentSetting = -1;
		DisplayQueue.dismissList();
		rebuildItems();
		body.restoreState();
	}

	public final boolean handle(AppEvent e)
	{
		// Only event type 1003 is acted on, by rebuilding the entries while keeping the list
		// position; false is returned for every event, 1003 included.
		switch (e.getType())
		{
			case 1003:
			{
				body.saveState();
				rebuildItems();
				body.restoreState();
			}
		}
		return false;
	}
}
