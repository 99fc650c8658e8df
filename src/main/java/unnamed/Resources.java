/*
 * Turns numeric UI ids and string keys into display text and icon names, using property tables
 * that are loaded into static fields. initLocale takes a two-letter language from the platform
 * locale, loads that language's text table into localeTable and points the main, compass and map
 * paths at matching localised files, falling back to English. initProperties and initZoomPresets
 * fill two more tables from bundled or stored files. getLocalisedText sends an id through one of
 * three switches to a key, getLocalisedString looks the key up, and getFormattedString can splice
 * a value into the text at its first '%'. Property lookups made before the matching init call
 * return placeholder text, null or -1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Has only static members and no usable constructor, so every caller shares the same tables and
 * paths, and the most recent init call decides what later lookups see.
 */
public final class Resources
{
	// The main resource file path (en/main.en / no/main.no)
	public static String mainPath = "en/main.en";

	// The map resource file path (en/map.en / no/map.no)
	public static String mapPath = "en/map.en";

	// The compass resource file path (en/compass.en / no/compass.no)
	public static String compassPath = "en/compass.en";

	// Private properties table
	private static Hashtable stringTable = null;
    	/**
    	 * Localised UI text keyed by names such as "COMMAND_EXIT", filled by initLocale. It stays
    	 * null when there is no app folder engine, or when loadProperties2 returns null for both
    	 * the chosen language and English; getLocalisedString then answers "RESOURCE FILE ERROR"
    	 * for every key.
    	 */
    	private static Hashtable localeTable = null;
    	/**
    	 * Zoom level values from levels.00, filled by initZoomPresets and read in this class only
    	 * through getIntProperty, which needs each value to parse as a decimal integer.
    	 */
    	private static Hashtable zoomPresetTable = null;
    	/**
    	 * Two-letter language code chosen by initLocale. It is "en" unless a properties file for
    	 * the platform's language loaded, and null before initLocale first runs with an app folder
    	 * engine.
    	 */
    	private static String locale = null;
    	/**
    	 * Folder prefix for the chosen language, the code plus a slash, for example "no/" for
    	 * Norwegian; it is combined with the file name and code to build the three localised
    	 * paths.
    	 */
    	private static String localePath = null;

	// Do not allow construction of an instance of this class
	private Resources()
	{
	}

	/**
	 * Chooses the UI language and loads its text table. Without an app folder engine nothing
	 * changes, so localeTable stays null and the path fields keep their values. Worked example: a
	 * platform locale of "nb-NO" is cut to "nb", mapped to "no", and "no/properties.no" is tried.
	 * If that loads, locale becomes "no", localePath becomes "no/" and mainPath is resolved from
	 * "no/main.no". If it does not load, the English table and English paths are used and locale
	 * stays "en".
	 */
	public static final void initLocale() {
		AppDataStore fs = EngineManager.getAppFolderEngine();
		if( fs != null ) {
			// Only the first two letters of e.g. en-US, fr-CA, etc. are used
			String lc = System.getProperty("microedition.locale");
			// System.getProperty returns null when the platform sets no locale; the language
			// search is then skipped and only the English fallback below runs.
			if( lc != null )
				lc = lc.substring(0, 2);
			// set default locale
			locale = "en";
			localePath = "en/";
			// Any two-letter code is tried as a folder name; the two Norwegian codes, Nynorsk "nn"
			// and Bokmål "nb", both become "no" so they share one folder and file suffix.
			if( lc != null ) {
				// if Norwegian ...
				if( lc.compareTo("nn") == 0 ||
				    lc.compareTo("nb") == 0 )
					lc = "no";
				// buf is the language folder, for example "fr/" for a "fr-CA" locale. It becomes
				// localePath only after its properties file has loaded.
				String buf = lc+"/";
				// The assignment inside the condition replaces localeTable on every call, so a
				// missing file leaves it null and sends control into the English fallback below.
				// Only a non-null table commits the new locale, folder and resource paths.
				if( (localeTable = fs.loadProperties2(
				AppDataStore.resolveLocalisationPath( buf+"properties."+lc ), true)) != null ) {
					locale = lc;
					localePath = buf;
					// All three paths follow folder + name + "." + code; for "fr" they are built
					// from "fr/main.fr", "fr/compass.fr" and "fr/map.fr" before being resolved.
					mainPath = AppDataStore.resolveLocalisationPath(localePath + "main." + locale);
					compassPath = AppDataStore.resolveLocalisationPath(localePath + "compass." + locale);
					mapPath = AppDataStore.resolveLocalisationPath(localePath + "map." + locale);
				}
			}
			// Reached both when the platform reported no locale and when the chosen language has
			// no loadable properties file. The paths are reset to English here so they match the
			// English table, even if an earlier call had pointed them at another language.
			if( localeTable == null ) {
				// locale translation is not supported, fallback to english
				localeTable = fs.loadProperties2( AppDataStore.resolveLocalisationPath("en/properties.en"), true );
				mainPath = AppDataStore.resolveLocalisationPath("en/main.en");
				compassPath = AppDataStore.resolveLocalisationPath("en/compass.en");
				mapPath = AppDataStore.resolveLocalisationPath("en/map.en");

			}
		}
        }

	/**
	 * Fills stringTable from the bundled resources/properties.00 through loadProperties3. An
	 * unreadable file leaves stringTable null, so getStringProperty2 returns null and
	 * getHexProperty2 returns -1 for every key; a failure partway through parsing leaves a partly
	 * filled table. Calling it again rereads the file and replaces the whole table.
	 */
	public static final void initProperties()
	{
		stringTable = loadProperties3();
	}

	/**
	 * Loads the zoom presets, preferring a levels.00 stored at the application path over the copy
	 * bundled as a resource.
	 */
	public static final void initZoomPresets()
	{
		// Without an app folder engine, zoomPresetTable keeps its previous value and only an error
		// is logged.
		AppDataStore fs = EngineManager.getAppFolderEngine();
		// f is resolved only for the existence check. The load itself is given the bare name
		// "levels.00" with false as its second argument, while the bundled load below gets a
		// resolved resource path and true.
		String f = AppDataStore.resolveAppPath( "levels.00" );
		if( fs != null )
		{
				Hashtable ht = null;
				// Prefer a levels.00 stored with the application, else use the bundled resource
				if( FileUtil.exists(f) )
					ht = fs.loadProperties2("levels.00", false);

				// A stored file whose load returns null falls through to the bundled copy. If that
				// load also returns null, zoomPresetTable becomes null and getIntProperty returns
				// -1 for every key.
				if( ht != null )
					zoomPresetTable = ht;
				else
					zoomPresetTable = fs.loadProperties2( AppDataStore.resolveResourcePath("levels.00"), true);
		}
		else
			Log.log( "initZoomPresetProperties(): Error: mc == null" );
	}


	/*
	**
	**	Properties
	**
	*/

	public static final int getIntProperty( String key )
	{
		// Reads zoomPresetTable, not stringTable, so only values from levels.00 can be reached
		// here. Every failure (no table, unknown key, or a value that is not a decimal integer)
		// gives -1, so a stored value of -1 looks the same as a failure. For example "8" gives 8,
		// while "8.5" is logged and gives -1.
		if( zoomPresetTable != null )
		{
			if( zoomPresetTable.containsKey( key ) )
			{
				try
				{
					// The cast and the parse share one try, so an entry that is not a String lands
					// in the same catch as a malformed number.
					return Integer.parseInt( (String)zoomPresetTable.get(key) );
				}
				catch( Exception e )
				{
					Log.log( "getzIntProperty(): Error: key:" + key );
					return -1;
				}
			}
			else
				return -1;
		}
		else
			return -1;
	}

	/**
	 * Returns the raw string from stringTable, which initProperties fills; loadProperties3 has
	 * already turned each '|' in these values into a line break. Null means there is no table yet,
	 * the key is unknown, or the entry is not a String.
	 */
	public static final String getStringProperty2( String key )
	{
		if( stringTable != null )
		{
			if( stringTable.containsKey( key ) )
			{
				try
				{
					return (String)stringTable.get(key);
				}
				catch( Exception e )
				{
					Log.log( "getStringProperty(): Error: key:" + key );
					return null;
				}
			}
			else
				return null;
		}
		else
			return null;
	}

	/**
	 * Parses a stringTable value as base 16 with no "0x" prefix: "ff8800" gives 16746496 and "FF"
	 * gives 255. A value written as "0xff", or one above 7fffffff, fails to parse and returns -1,
	 * the same as a missing key.
	 */
	public static final int getHexProperty2( String key )
	{
		if( stringTable != null )
		{
			if( stringTable.containsKey( key ) )
			{
				try
				{
					return Integer.parseInt( (String)stringTable.get(key), 16 );
				}
				catch( Exception e )
				{
					Log.log( "getHexProperty(): Error: key:" + key );
					return -1;
				}
			}
			else
				return -1;
		}
		else
			return -1;
	}


	/**
	 * A missing key is logged and gives the visible placeholder "STRING NOT FOUND", and a missing
	 * table gives "RESOURCE FILE ERROR". The method never returns null, so untranslated keys show
	 * up on screen instead of breaking callers.
	 */
	public static final String getLocalisedString( String key )
	{
		if( localeTable != null ) {
			if( localeTable.containsKey( key ) )
				return (String)localeTable.get(key);
			else {
				Log.log("LOCALISATION MISSING: " + key);
				return "STRING NOT FOUND";
			}
		} else
			return "RESOURCE FILE ERROR";
	}

	/**
	 * Puts owner in place of the first '%' of the localised text; any later '%' signs stay as they
	 * are, and a null owner just removes the first '%'. For example, if the text for a key were
	 * "Buy % tiles", owner "50" gives "Buy 50 tiles" and a null owner gives "Buy  tiles" with two
	 * spaces. Text without '%', including the "STRING NOT FOUND" placeholder, is returned
	 * unchanged.
	 */
	public static final String getFormattedString( String key, String owner )
	{
		String locStr = getLocalisedString( key );
		if( locStr != null )
		{
			// Find first %
			int fp = locStr.indexOf('%');
			if( fp >= 0 )
			{
				// Both branches copy the text before fp and resume at fp+1, which drops the '%'
				// itself. For "Set %", fp is 4, so the result is "Set " plus owner plus the empty
				// remainder.
				if( owner != null )
					return new StringBuffer(locStr.substring(0,fp)).append(owner).append(locStr.substring(fp+1)).toString();
				else
					return new StringBuffer(locStr.substring(0,fp)).append(locStr.substring(fp+1)).toString();
			}
			else
				return locStr;
		}
		else
			return null;
	}


	/*
	**
	**  Localised text
	**
	*/


	public static String getLocalisedText( int id )
	{
		// Commands and menu items
		if( id < 5000 )
		{
			// Ids below 5000 cover generic commands, units, common values, map types, target
			// categories and types, message types, settings, info texts, registration texts and
			// error codes. Each case only names a key, so adding an id needs a case here and a
			// matching key in each language's properties file, or the screen shows "STRING NOT
			// FOUND". Negative ids also land in this switch and get the default text.
			switch( id )
			{
				// Generic commands
				case 1010:
					return getLocalisedString( "COMMAND_EXIT" );
				case 1020:
					return getLocalisedString( "COMMAND_BACK" );
				case 1030:
					return getLocalisedString( "COMMAND_DONE" );
				case 1060:
					return getLocalisedString( "COMMAND_SELECT" );
				case 1070:
					return getLocalisedString( "COMMAND_CLOSE" );
				case 1080:
					return getLocalisedString( "COMMAND_SEND" );
				case 1090:
					return getLocalisedString( "COMMAND_MENU" );
				case 1100:
					return getLocalisedString( "COMMAND_EDIT" );
				case 1110:
					return getLocalisedString( "COMMAND_SEARCH" );
				case 1120:
					return getLocalisedString( "COMMAND_STOP" );
				// 1510 and 1520 reuse the keys of 1060 and 1020, so the two id groups always show
				// the same select and back texts.
				case 1510:
					return getLocalisedString( "COMMAND_SELECT" );
				case 1520:
					return getLocalisedString( "COMMAND_BACK" );
				case 1530:
					return getLocalisedString( "COMMAND_OK" );
				case 1540:
					return getLocalisedString( "COMMAND_CANCEL" );
				// Units
				case 2001:
					return getLocalisedString( "UNITS_KMH" );
				case 2002:
					return getLocalisedString( "UNITS_KM" );
				case 2003:
					return getLocalisedString( "UNITS_METERS" );
				case 2004:
					return getLocalisedString( "UNITS_MPH" );
				case 2005:
					return getLocalisedString( "UNITS_MI" );
				case 2006:
					return getLocalisedString( "UNITS_FEET" );
				case 2007:
					return getLocalisedString( "UNITS_YARDS" );
				case 2010:
					return getLocalisedString( "UNITS_KNOT" );
				case 2011:
					return getLocalisedString( "UNITS_NM" );
				// Common values
				case 2101:
					return getLocalisedString( "VALUE_ON" );
				case 2102:
					return getLocalisedString( "VALUE_OFF" );
				case 2103:
					return getLocalisedString( "VALUE_YES" );
				case 2104:
					return getLocalisedString( "VALUE_NO" );
				case 2105:
					return getLocalisedString( "VALUE_ENABLED" );
				case 2106:
					return getLocalisedString( "VALUE_DISABLED" );
				case 2107:
					return getLocalisedString( "VALUE_ACTIVE" );
				case 2108:
					return getLocalisedString( "VALUE_INACTIVE" );
				case 2110:
					return getLocalisedString( "VALUE_USER_DEFINED" );
				case 2111:
					return getLocalisedString( "VALUE_TERRAIN" );
				case 2112:
					return getLocalisedString( "VALUE_ROAD" );
				case 2113:
					return getLocalisedString( "VALUE_PRESET" );
				case 2114:
					return getLocalisedString( "VALUE_REPLY_ALL" );
				case 2115:
					return getLocalisedString( "VALUE_REPLY_SELECTED" );
				case 2116:
					return getLocalisedString( "VALUE_REPLY_NONE" );
				case 2117:
					return getLocalisedString( "VALUE_OLD" );
				case 2118:
					return getLocalisedString( "VALUE_NEW" );
				case 2130:
					return getLocalisedString( "VALUE_WGS" );
				case 2131:
					return getLocalisedString( "VALUE_YKJ" );
				case 2132:
					return getLocalisedString( "VALUE_BATTERY_LOW" );
				case 2133:
					return getLocalisedString( "VALUE_METRIC" );
				case 2134:
					return getLocalisedString( "VALUE_IMPERIAL" );
				case 2135:
					return getLocalisedString( "VALUE_NAUTICAL" );
				case 2136:
					return getLocalisedString( "VALUE_WGS_DECIMAL" );
				case 2137:
					return getLocalisedString( "VALUE_WGS_MINUTES" );
				case 2150:
					return getLocalisedString( "VALUE_UNTITLED" );
				case 2170:
					return getLocalisedString( "VALUE_NO_MESSAGES" );
				case 2172:
					return getLocalisedString( "VALUE_NO_TARGET" );
				case 2180:
					return getLocalisedString( "VALUE_CURRENT_ICON" );
				case 2181:
					return getLocalisedString( "VALUE_SHOW" );
				case 2182:
					return getLocalisedString( "VALUE_HIDE" );
				case 2183:
					return getLocalisedString( "VALUE_SOUNDS_ALL" );
				case 2184:
					return getLocalisedString( "VALUE_SOUNDS_ALERT" );
				case 2185:
					return getLocalisedString( "VALUE_SOUNDS_NONE" );
				case 2186:
					return getLocalisedString( "VALUE_SOFT_BUTTONS_LEFT" );
				case 2187:
					return getLocalisedString( "VALUE_SOFT_BUTTONS_RIGHT" );
				case 2188:
					return getLocalisedString( "VALUE_SOFT_BUTTONS_BOTTOM" );
				case 2189:
					return getLocalisedString( "VALUE_SOFT_BUTTONS_AUTO" );
				// Map types
				case 2190:
					return getLocalisedString( "MAPTYPE_WORLD_MAP" );
				case 2191:
					return getLocalisedString( "MAPTYPE_ROAD_MAPS" );
				case 2192:
					return getLocalisedString( "MAPTYPE_TERRAIN_MAPS" );
				case 2193:
					return getLocalisedString( "MAPTYPE_NAUTICAL_MAPS" );
				// Target categories
				case 2201:
					return getLocalisedString( "TARGETCATEGORY_FRIENDS" );
				case 2203:
					return getLocalisedString( "TARGETCATEGORY_WAYPOINTS" );
				case 2204:
					return getLocalisedString( "TARGETCATEGORY_ROUTES" );
				case 2205:
					return getLocalisedString( "TARGETCATEGORY_LINES" );
				case 2206:
					return getLocalisedString( "TARGETCATEGORY_ALL" );
				case 2207:
					return getLocalisedString( "TARGETCATEGORY_MOST_RECENT" );
				case 2208:
					return getLocalisedString( "TARGETCATEGORY_TRACKS" );
				// Target type
				case 2210:
					return getLocalisedString( "TARGETTYPE_DEVICE" );
				case 2211:
					return getLocalisedString( "TARGETTYPE_PERSON" );
				case 2212:
					return getLocalisedString( "TARGETTYPE_WAYPOINT" );
				case 2213:
					return getLocalisedString( "TARGETTYPE_OWNPOS" );
				case 2214:
					return getLocalisedString( "TARGETTYPE_ROUTEPOINT" );
				case 2215:
					return getLocalisedString( "TARGETTYPE_MARK" );

				// Message type
				case 2310:
					return getLocalisedString( "MSGTYPE_INVALID" );
				case 2311:
					return getLocalisedString( "MSGTYPE_LOCATION_REPLY" );
				case 2312:
					return getLocalisedString( "MSGTYPE_TRACKING_REPLY" );
				case 2313:
					return getLocalisedString( "MSGTYPE_GEOFENCE_REPLY" );
				case 2314:
					return getLocalisedString( "MSGTYPE_POWER_REPLY" );
				case 2315:
					return getLocalisedString( "MSGTYPE_EMERGENCY_REPLY" );
				case 2316:
					return getLocalisedString( "MSGTYPE_LOCATION_REQUEST" );
				case 2317:
					return getLocalisedString( "MSGTYPE_TRACKING_REQUEST" );
				case 2318:
					return getLocalisedString( "MSGTYPE_TRACKING_REQUEST_CANCEL" );
				// Settings
				case 2401:
					return getLocalisedString( "SETTINGSTEXT_BACKLIGHT" );
				case 2402:
					return getLocalisedString( "SETTINGSTEXT_AUTO_TARGET" );
				case 2403:
					return getLocalisedString( "SETTINGSTEXT_LOCATION_AUTH" );
				case 2404:
					return getLocalisedString( "SETTINGSTEXT_UNIT_SYSTEM" );
				case 2405:
					return getLocalisedString( "SETTINGSTEXT_COORD_SYSTEM" );
				case 2406:
					return getLocalisedString( "SETTINGSTEXT_TIME_ZONE" );
				case 2407:
					return getLocalisedString( "SETTINGSTEXT_EMERGENCY_NUMBER" );
				case 2408:
					return getLocalisedString( "SETTINGSTEXT_SOUNDS" );
				case 2409:
					return getLocalisedString( "SETTINGSTEXT_SOFT_BUTTONS_POSITION" );
				// Target settings
				case 2501:
					return getLocalisedString( "TARGETVIEWTEXT_LAST_POSITION" );
				case 2502:
					return getLocalisedString( "TARGETVIEWTEXT_ICON" );
				case 2503:
					return getLocalisedString( "TARGETVIEWTEXT_NAME" );
				case 2504:
					return getLocalisedString( "TARGETVIEWTEXT_TARGET_TYPE" );
				case 2505:
					return getLocalisedString( "TARGETVIEWTEXT_SET_POSITION" );
				case 2506:
					return getLocalisedString( "TARGETVIEWTEXT_TARGET_CIRCULATION" );
				case 2507:
					return getLocalisedString( "TARGETVIEWTEXT_PHONE_NUMBER" );
				case 2508:
					return getLocalisedString( "TARGETVIEWTEXT_LOCATING_PERMIT" );
				case 2509:
					return getLocalisedString( "TARGETVIEWTEXT_IN_FAVORITES" );
				case 2510:
					return getLocalisedString( "TARGETVIEWTEXT_NOT_SET" );
				// Tracking menu
				case 2600:
					return getLocalisedString( "TRACKMENUTEXT_TRACKING_INTERVAL" );
				case 2601:
					return getLocalisedString( "TRACKMENUTEXT_TRACKING_COUNT" );
				case 2602:
					return getLocalisedString( "TRACKMENUTEXT_GEOFENCE_COORDINATES" );
				case 2603:
					return getLocalisedString( "TRACKMENUTEXT_GEOFENCE_RADIUS" );
				case 2604:
					return getLocalisedString( "TRACKMENUTEXT_GEOFENCE_INTERVAL" );
				// Info view
				case 2701:
					return getLocalisedString( "INFOVIEWTEXT_AVERAGE_SPEED" );
				case 2702:
					return getLocalisedString( "INFOVIEWTEXT_TRIP_ODOMETER" );
				case 2703:
					return getLocalisedString( "INFOVIEWTEXT_MAX_SPEED" );
				case 2704:
					return getLocalisedString( "INFOVIEWTEXT_TRIP_TIME" );
				case 2705:
					return getLocalisedString( "INFOVIEWTEXT_ODOMETER" );
				case 2706:
					return getLocalisedString( "INFOVIEWTEXT_TIME_MOVING" );
				case 2707:
					return getLocalisedString( "INFOVIEWTEXT_TIME_STOPPED" );
				case 2708:
					return getLocalisedString( "INFOVIEWTEXT_TARGET_SPEED" );
				case 2709:
					return getLocalisedString( "INFOVIEWTEXT_COMPASS_BEARING" );
				case 2710:
					return getLocalisedString( "INFOVIEWTEXT_DISTANCE_TO_TARGET" );
				case 2711:
					return getLocalisedString( "INFOVIEWTEXT_TIME_TO_TARGET" );
				case 2712:
					return getLocalisedString( "INFOVIEWTEXT_DISTANCE_LEFT" );
				case 2713:
					return getLocalisedString( "INFOVIEWTEXT_DISTANCE_TO_NEXT" );
				case 2714:
					return getLocalisedString( "INFOVIEWTEXT_ROUTE_DEVIATION" );
				case 2715:
					return getLocalisedString( "INFOVIEWTEXT_TIME_TO_NEXT" );
				case 2716:
					return getLocalisedString( "INFOVIEWTEXT_SPEED" );
				case 2717:
					return getLocalisedString( "INFOVIEWTEXT_ALTITUDE" );
				case 2718:
					return getLocalisedString( "INFOVIEWTEXT_HEADING" );
				case 2719:
					return getLocalisedString( "INFOVIEWTEXT_HORIZONTAL_PREC" );
				case 2720:
					return getLocalisedString( "INFOVIEWTEXT_VERTICAL_PREC" );
				case 2721:
					return getLocalisedString( "INFOVIEWTEXT_DB_REFERENCE" );
				// Registration view
				case 3100:
					return getLocalisedString( "REGISTRATIONVIEW_TITLE" );
				case 3101:
					return getLocalisedString( "REGISTRATIONVIEW_EMAIL" );
				case 3102:
					return getLocalisedString( "REGISTRATIONVIEW_CODE" );
				case 3103:
					return getLocalisedString( "REGISTRATIONVIEW_FIRSTNAME" );
				case 3104:
					return getLocalisedString( "REGISTRATIONVIEW_LASTNAME" );
				case 3105:
					return getLocalisedString( "REGISTRATIONVIEW_PHONE" );
				case 3110:
					return getLocalisedString( "REGISTRATIONVIEW_ERR_TITLE" );
				case 3111:
					return getLocalisedString( "REGISTRATIONVIEW_ERR_EMAIL" );
				case 3112:
					return getLocalisedString( "REGISTRATIONVIEW_ERR_CODE" );
				case 3113:
					return getLocalisedString( "REGISTRATIONVIEW_ERR_MAP" );
				case 3114:
					return getLocalisedString( "REGISTRATIONVIEW_ERR_CONN" );
				case 3115:
					return getLocalisedString( "REGISTRATIONVIEW_ERR_MISMATCH" );
				case 3200:
					return getLocalisedString( "ABOUT_TEXT" );

				// Error codes
				case 3400:
					return getLocalisedString( "ERR_CODE_OK" );
				case 3401:
					return getLocalisedString( "ERR_CODE_SRV_GENERIC" );
				case 3402:
					return getLocalisedString( "ERR_CODE_SRV_INVALIDPARAM" );
				case 3403:
					return getLocalisedString( "ERR_CODE_SRV_SERVICEUNAVAILABLE" );
				case 3404:
					return getLocalisedString( "ERR_CODE_SRV_FEATUREUNAVAILABLE" );
				case 3405:
					return getLocalisedString( "ERR_CODE_SRV_NOMAPS" );
				case 3406:
					return getLocalisedString( "ERR_CODE_SRV_CLIENTAUTH" );
				case 3407:
					return getLocalisedString( "ERR_CODE_SRV_LICENSEEXPIRED" );
				case 3408:
					return getLocalisedString( "ERR_CODE_SRV_USERNOTREGISTERED" );
				case 3409:
					return getLocalisedString( "ERR_CODE_SRV_SERVICENOTSTARTED" );
				case 3410:
					return getLocalisedString( "ERR_CODE_SRV_INVALIDVERIFICATIONCODE" );

				// Error cause
				case 4000:
					return getLocalisedString( "ERR_CAUSE_TILE_SAVE_FAILED" );
				case 4100:
					return getLocalisedString( "ERR_CAUSE_PERMISSION_DENIED" );
				case 4200:
					return getLocalisedString( "ERR_CAUSE_NO_CONNECTION" );
				case 4300:
					return getLocalisedString( "ERR_CAUSE_INVALID_REPLY" );
				case 4398:
					return getLocalisedString( "ERR_CAUSE_NOT_SET" );
				case 4399:
					return getLocalisedString( "ERR_CAUSE_UNKNOWN" );
				case 4401:
					return getLocalisedString( "ERR_CAUSE_SERVER_OUTOFTILES" );
				case 4402:
					return getLocalisedString( "ERR_CAUSE_SERVER_OUTOFTIME" );
				//
				case 10000:
					return getLocalisedString( "COMMAND_BACK" );

				default:
					// The three default texts carry different numbers, so the text on screen shows
					// which range the unknown id fell into: 1 for below 5000, 2 for 5000 to 9999,
					// 3 for 10000 and above.
					return "INTERNAL ERROR 1"; // There should be a case for each id
			}
		}
		// menu items
		if( id < 10000 )
		{
			// Ids from 5000 to 9999 reach this switch. Its cases all lie between 9010 and 9830,
			// and many share their id with an icon case in getIconFileName, so the same id gives
			// both the menu label and its icon.
			switch( id )
			{
				// Main menu
				case 9010:
					return getLocalisedString( "MENUITEM_ABOUT" );
				case 9020:
					return getLocalisedString( "MENUITEM_KEYHELP" );
				case 9030:
					return getLocalisedString( "MENUITEM_SETTINGS" );
				case 9040:
					return getLocalisedString( "MENUITEM_TOOLS" );
				case 9050:
					return getLocalisedString( "MENUITEM_GPS" );
				case 9060:
					return getLocalisedString( "MENUITEM_TARGETS" );
				case 9070:
				// These three ids share one text but have separate cases in getIconFileName. All
				// three happen to map to the same icon name there too.
				case 9080:
				case 9090:
					return getLocalisedString( "MENUITEM_TARGET_OPTIONS" );
				case 9100:
					return getLocalisedString( "MENUITEM_MESSAGES" );
				case 9110:
					return getLocalisedString( "MENUITEM_MESSAGE_DETAILS" );
				case 9130:
					return getLocalisedString( "MENUITEM_MAP_ZOOM" );
				case 9140:
					return getLocalisedString( "MENUITEM_MAP_SETTINGS" );
				case 9150:
					return getLocalisedString( "MENUITEM_MAP_MANAGER" );
				case 9160:
					return getLocalisedString( "MENUITEM_NAVIGATION" );
				case 9170:
					return getLocalisedString( "MENUITEM_TRACK_LOG" );
				case 9180:
					return getLocalisedString( "MENUITEM_ROUTE_NAV" );
				case 9190:
					return getLocalisedString( "MENUITEM_DISTANCE" );
				case 9200:
					return getLocalisedString( "MENUITEM_SHOW" );
				// Navigation statistics
				case 9210:
					return getLocalisedString( "MENUITEM_NAVIGATION_STAT" );
				// Track statistics
				case 9220:
					return getLocalisedString( "MENUITEM_TRACK_STAT" );
				// Odometer statistics
				case 9230:
					return getLocalisedString( "MENUITEM_ODOMETER_STAT" );
				// Route statistics
				case 9240:
					return getLocalisedString( "MENUITEM_ROUTE_STAT" );
				// Line menu
				case 9250:
					return getLocalisedString( "MENUITEM_LINE_TOOL" );
				case 9260:
					return getLocalisedString( "MENUITEM_LINE_MENU" );
				// Map manager
				case 9300:
					return getLocalisedString( "MENUITEM_MAP_TILE_DELETE" );
				// Route menu
				case 9310:
					return getLocalisedString( "ROUTEMENUITEM_CREATE_ROUTE" );
				case 9320:
					return getLocalisedString( "ROUTEMENUITEM_STORED_ROUTES" );
				case 9331:
					return getLocalisedString( "ROUTEMENUITEM_SKIP_TO_NEXT" );
				case 9341:
					return getLocalisedString( "ROUTEMENUITEM_SKIP_TO_POINT" );
				case 9351:
					return getLocalisedString( "ROUTEMENUITEM_CHANGE_DIRECTION" );
				case 9361:
					return getLocalisedString( "ROUTEMENUITEM_SHOW_DISTANCE" );
				case 9371:
					return getLocalisedString( "ROUTEMENUITEM_CLEAR_ROUTE" );
				case 9381:
					return getLocalisedString( "ROUTEMENUITEM_SET_VISIT_RADIUS" );
				case 9391:
					return getLocalisedString( "ROUTEMENUITEM_SHOW_NUMBERS" );
				case 9401:
					return getLocalisedString( "ROUTEMENUITEM_HIDE_NUMBERS" );
				case 9410:
					return getLocalisedString( "ROUTEMENUITEM_LOAD_TO_MAP" );
				case 9420:
					return getLocalisedString( "ROUTEMENUITEM_LOAD_TO_COMPASS" );
				case 9430:
					return getLocalisedString( "ROUTEMENUITEM_DELETE_ROUTE" );
				case 9440:
					return getLocalisedString( "ROUTEMENUITEM_LOAD_TO_LINE" );
				case 9441:
					return getLocalisedString( "ROUTEMENUITEM_ROUTE_READY" );
				case 9451:
					return getLocalisedString( "ROUTEMENUITEM_ADD_POINT" );
				case 9461:
					return getLocalisedString( "ROUTEMENUITEM_REMOVE_LAST_POINT" );
				case 9471:
					return getLocalisedString( "ROUTE_POINT" );
				// Targets menu
				case 9520:
					// Builds the label from two lookups: the target type name, lowercased, is put
					// in at the first '%' of MENUITEM_ADD_TARGET. If the type key is missing, the
					// lowercased placeholder "string not found" is inserted instead.
					return getFormattedString( "MENUITEM_ADD_TARGET", getLocalisedString( "TARGETTYPE_DEVICE" ).toLowerCase() );
				case 9530:
					return getFormattedString( "MENUITEM_ADD_TARGET", getLocalisedString( "TARGETTYPE_WAYPOINT" ).toLowerCase());
				case 9540:
					return getLocalisedString( "MENUITEM_GET_POI" );
				case 9550:
					return getLocalisedString( "MENUITEM_TARGET_EDIT" );
				case 9560:
					return getLocalisedString( "MENUITEM_TARGET_TRACKING_CMDS" );
				case 9570:
					return getLocalisedString( "MENUITEM_TARGET_DEVICE_CONFIG" );
				case 9580:
					return getLocalisedString( "MENUITEM_MAP_LICENSES" );
				case 9590:
					return getLocalisedString( "MENUITEM_MAP_PATH_SELECT" );
				case 9600:
					return getLocalisedString( "MENUITEM_SET_FAVORITES" );
				case 9610:
					return getLocalisedString( "MENUITEM_EDIT_CUSTOM_PRESET" );
				case 9620:
					// Follows the same pattern as 9520 and 9530, with the person type name
					// inserted into MENUITEM_ADD_TARGET.
					return getFormattedString( "MENUITEM_ADD_TARGET", getLocalisedString( "TARGETTYPE_PERSON" ).toLowerCase());

				// Tracking commands
				case 9702:
					return getLocalisedString( "CMDITEM_GEOFENCE_CANCEL" );
				case 9704:
					return getLocalisedString( "CMDITEM_GEOFENCE_SET" );
				case 9706:
					return getLocalisedString( "CMDITEM_TRACKING_START" );
				case 9722:
					return getLocalisedString( "CMDITEM_TRACKING_CANCEL" );
				// Line menu
				case 9800:
					return getLocalisedString( "LINEMENUITEM_DELETE_LINE" );
				case 9801:
					return getLocalisedString( "LINEMENUITEM_GOTO_LINE" );
				case 9803:
					return getLocalisedString( "LINEMENUITEM_DELETE_ALLLINES" );
				case 9805:
					return getLocalisedString( "LINEMENUITEM_SHOW_LINES" );
				case 9806:
					return getLocalisedString( "LINEMENUITEM_HIDE_LINES" );
				case 9807:
					return getLocalisedString( "LINEMENUITEM_IMPORT_LINE" );
				case 9810:
				// These three ids share one label but map to different icons in getIconFileName:
				// setlinetype1, setlinetype2 and setlinetype3.
				case 9820:
				case 9830:
					return getLocalisedString( "LINEMENUITEM_SET_LINETYPE" );
				case 9812:
					return getLocalisedString( "LINEMENUITEM_SELECTED_LINE" );
				case 9814:
					return getLocalisedString( "LINEMENUITEM_SELECTED_TYPE" );
				case 9815:
					return getLocalisedString( "LINEMENUITEM_NO_LINES" );
				default:
					return "INTERNAL ERROR 2"; // There should be a case for each id
			}
		}
		else
		{
			// Every id of 10000 or more reaches this switch, including the track menu and purchase
			// ids in the 16000s. An id with no case returns the default text, which is not looked
			// up in localeTable and so is the same in every language.
			switch( id )
			{
				// Map commands
				case 10010:
					return getLocalisedString( "CMDITEM_MAP" );
				case 10020:
					return getLocalisedString( "CMDITEM_COMPASS" );
				case 10030:
					return getLocalisedString( "CMDITEM_EXIT_MAP" );
				case 10040:
					return getLocalisedString( "CMDITEM_EXIT_COMPASS" );
				case 10050:
					return getLocalisedString( "CMDITEM_SHOW_COORDINATES" );
				case 10061:
					return getLocalisedString( "CMDITEM_SET_MYPOS_TO_CURSOR" );
				case 10070:
					return getLocalisedString( "CMDITEM_SET_MY_POSITION" );
				case 10101:
					return getLocalisedString( "CMDITEM_GOTO_LAYER" );
				case 10111:
					return getLocalisedString( "CMDITEM_DELETE_LAYER" );
				case 10122:
					return getLocalisedString( "CMDITEM_RESET_ODOMETER" );
				case 10124:
					return getLocalisedString( "CMDITEM_CHANGE_GPS" );
				case 10130:
					return getLocalisedString( "CMDITEM_GPS_ON" );
				case 10140:
					return getLocalisedString( "CMDITEM_GPS_OFF" );
				case 10152:
					return getLocalisedString( "CMDITEM_CLEAR_TARGET" );
				case 10160:
					return getLocalisedString( "CMDITEM_SHOW_ON_MAP" );
				case 10170:
					return getLocalisedString( "CMDITEM_SHOW_ON_COMPASS" );
				case 10180:
					return getLocalisedString( "CMDITEM_TARGET_CALL" );
				case 10190:
					return getLocalisedString( "CMDITEM_TARGET_DELETE" );
				case 10200:
					return getLocalisedString( "CMDITEM_REFRESH_LOC" );
				case 10210:
					return getLocalisedString( "CMDITEM_SEND_LOC" );
				case 10290:
					return getLocalisedString( "CMDITEM_TRACKLOG_CLEAR" );
				case 10300:
					return getLocalisedString( "CMDITEM_TRACKLOG_PAUSE" );
				case 10310:
					return getLocalisedString( "CMDITEM_TRACKLOG_CONTINUE" );
				case 10320:
					return getLocalisedString( "CMDITEM_TRACKLOG_START" );
				case 10330:
					return getLocalisedString( "CMDITEM_TRACKLOG_STOP" );
				case 10340:
					return getLocalisedString( "CMDITEM_TRACKLOG_SAVE" );
				case 10350:
					return getLocalisedString( "CMDITEM_SETPOS_CURSOR" );
				case 10360:
					return getLocalisedString( "CMDITEM_SETPOS_OWNLOC" );
				case 10370:
				{
                    // The target engine must exist before getSelectedTarget, because the selected target's
                    // name is put into the text.
                    EngineManager.getTargetEngine();
					// The selected target's name goes in at the first '%' of
					// CMDITEM_SETPOS_2_SHOWN; a null name would just remove the '%'.
					return getFormattedString( "CMDITEM_SETPOS_2_SHOWN", TargetManager.getSelectedTarget().getName() );
                }
				case 10381:
					return getLocalisedString( "CMDITEM_FULL_SCREEN" );
				case 10391:
					return getLocalisedString( "CMDITEM_NORMAL_SCREEN" );
				case 10401:
					return getLocalisedString( "CMDITEM_MAPLOADING_ON" );
				case 10411:
					return getLocalisedString( "CMDITEM_MAPLOADING_OFF" );
				case 10421:
					return getLocalisedString( "CMDITEM_MAPBROWSING_CURSOR" );
				case 10431:
					return getLocalisedString( "CMDITEM_MAPBROWSING_SCROLL" );
				case 10441:
					return getLocalisedString( "CMDITEM_MAPSCALE_ON" );
				case 10451:
					return getLocalisedString( "CMDITEM_MAPSCALE_OFF" );
				case 10460:
					return getLocalisedString( "CMDITEM_COMPASS_NORTH_LOCK" );
				case 10470:
					return getLocalisedString( "CMDITEM_COMPASS_NORTH_UNLOCK" );
				case 10481:
					return getLocalisedString( "CMDITEM_MYPOSITION" );
				case 10491:
					return getLocalisedString( "CMDITEM_MARK_AND_NAVIGATE" );
				case 10501:
                {
                    // Uses the same order as case 10370: the target engine is requested before the
                    // selected target's name is read, here into CMDITEM_NAVIGATE_2_SHOWN, and
                    // below into CMDITEM_REFRESH_SHOWN for 10520.
                    EngineManager.getTargetEngine();
					return getFormattedString( "CMDITEM_NAVIGATE_2_SHOWN", TargetManager.getSelectedTarget().getName() );
                }
				case 10502:
					return getLocalisedString( "CMDITEM_NAVIGATE_TO" );
				case 10511:
					return getLocalisedString( "CMDITEM_CLEAR_NAVIGATION" );
				case 10520:
                {
                    EngineManager.getTargetEngine();
					return getFormattedString( "CMDITEM_REFRESH_SHOWN",   TargetManager.getSelectedTarget().getName() );
                }
				case 10530:
					return getLocalisedString( "CMDITEM_LICENSE_BUY" );
				case 10540:
					return getLocalisedString( "CMDITEM_LICENSE_INSERT" );
				case 10551:
					return getLocalisedString( "CMDITEM_ADD_DISTANCE_POINT" );
				case 10561:
					return getLocalisedString( "CMDITEM_SHOW_DISTANCE" );
				case 10571:
					return getLocalisedString( "CMDITEM_CLEAR_DISTANCE" );
				case 10581:
					return getLocalisedString( "CMDITEM_SHOW_DISTANCE_2MYPOS" );
				case 10591:
					return getLocalisedString( "CMDITEM_SHOW_DISTANCE_2TARGET" );
				case 10610:
					// 10610 reuses the COMMAND_BACK key that 1020 and 1520 also use, so changing
					// that translation changes all three.
					return getLocalisedString( "COMMAND_BACK" );
				// Zoom presets
				case 10611:
					return getLocalisedString ( "CMDITEM_ROAD_PRESET" );
				case 10621:
					return getLocalisedString ( "CMDITEM_TERRAIN_PRESET" );
				case 10631:
					return getLocalisedString ( "CMDITEM_NAUTICAL_PRESET" );
				case 10641:
					return getLocalisedString ( "CMDITEM_AUTOMATIC_PRESET" );
				// Wizard headers
				case 11020:
					return getLocalisedString( "WIZARD_HEADER_ADD_FRIEND" );
				case 11040:
					return getLocalisedString( "WIZARD_HEADER_ADD_WAYPOINT" );
				case 11050:
					return getLocalisedString( "WIZARD_HEADER_ADD_TARGET" );
				// Fields
				case 11500:
					return getLocalisedString( "WIZARD_FIELD_NAME" );
				case 11510:
					return getLocalisedString( "WIZARD_FIELD_PHONE_NUMBER" );
				case 11590:
					return getLocalisedString( "WIZARD_FIELD_ICON" );
				// Wizard commands
				case 11700:
					return getLocalisedString( "WIZARD_COMMAND_NEXT" );
				case 11710:
					return getLocalisedString( "WIZARD_COMMAND_CANCEL" );
				case 11720:
					return getLocalisedString( "WIZARD_COMMAND_PREVIOUS" );
				case 11730:
					return getLocalisedString( "WIZARD_COMMAND_OK" );
				// Keys
				case 12001:
					return getLocalisedString( "CHAR_KEYACTION_UP" );
				case 12002:
					return getLocalisedString( "CHAR_KEYACTION_DOWN" );
				case 12003:
					return getLocalisedString( "CHAR_KEYACTION_LEFT" );
				case 12004:
					return getLocalisedString( "CHAR_KEYACTION_RIGHT" );
				case 12005:
					return getLocalisedString( "CHAR_KEYACTION_FIRE" );
				case 12006:
					return getLocalisedString( "CHAR_KEYACTION_SK_LEFT" );
				case 12007:
					return getLocalisedString( "CHAR_KEYACTION_SK_RIGHT" );
				case 12008:
					return getLocalisedString( "CHAR_KEYACTION_CALL" );
				case 12009:
					return getLocalisedString( "CHAR_KEYACTION_CLEAR" );
				case 12010:
					// The key symbols "*" and "#" are returned as literals and never pass through
					// localeTable, so they look the same in every language.
					return "*";
				case 12011:
					return "#";
				case 12012:
					return getLocalisedString( "CHAR_KEYACTION_PENCIL" );
				// Numeric
				case 12020:
					// Digit ids follow digit = id - 12020, so 12027 gives "7"; like the key
					// symbols, they are not localised.
					return "0";
				case 12021:
					return "1";
				case 12022:
					return "2";
				case 12023:
					return "3";
				case 12024:
					return "4";
				case 12025:
					return "5";
				case 12026:
					return "6";
				case 12027:
					return "7";
				case 12028:
					return "8";
				case 12029:
					return "9";
				// Hotkeys
				case 13000:
					return getLocalisedString( "HOTKEY_CMD_LOC_REQUEST_NAV_TARGET" );
				case 13002:
					return getLocalisedString( "HOTKEY_CMD_LOC_REQUEST_SHOWN_TARGET" );
				case 13004:
					return getLocalisedString( "HOTKEY_CMD_CHANGE_MAP_LOADING" );
				case 13006:
					return getLocalisedString( "HOTKEY_CMD_ZOOM_IN" );
				case 13008:
					return getLocalisedString( "HOTKEY_CMD_ZOOM_OUT" );
				case 13010:
					return getLocalisedString( "HOTKEY_CMD_CLEAR_NAV_TARGET" );
				case 13012:
					return getLocalisedString( "HOTKEY_CMD_FULLSCREEN" );
				case 13014:
					return getLocalisedString( "HOTKEY_SET_LOCKED_MYPOS" );
				case 13016:
					return getLocalisedString( "HOTKEY_SET_LOCKED_SHOWN_TARGET" );
				case 13018:
					return getLocalisedString( "HOTKEY_SET_LOCKED_NAV_TARGET" );
				case 13020:
					return getLocalisedString( "HOTKEY_CMD_CHANGE_LOCKED_TO_NORTH" );
				// Track menu
				case 16000:
					return getLocalisedString( "MENUITEM_TRACK_TOOL" );
				case 16010:
					return getLocalisedString( "TRACKMENUITEM_SAVE_AS_ROUTE" );
				case 16020:
					return getLocalisedString( "TRACKMENUITEM_SAVE_AS_LINE" );
				case 16030:
					return getLocalisedString( "TRACKMENUITEM_LOAD_TO_MAP" );
				case 16040:
					return getLocalisedString( "TRACKMENUITEM_DELETE_TRACK" );
				case 16050:
					return getLocalisedString( "MENUITEM_LOAD_SELECTED_TO_MAP" );
				case 16060:
					return getLocalisedString( "MENUITEM_LOAD_TRACKS_TO_MAP" );
				case 16070:
					return getLocalisedString( "CMDITEM_TRACKLOG_CLEAR_GROUP" );
				// Purchases
				case 16080:
					return getLocalisedString( "BUY_MORE_MAPS" );
				case 16081:
					// The tile counts are fixed literals put into BUY_TILES: 16081, 16082 and
					// 16083 give 50, 300 and 1000, matching the buy_50, buy_300 and buy_1000 icon
					// names.
					return getFormattedString( "BUY_TILES", "50" );
				case 16082:
					return getFormattedString( "BUY_TILES", "300" );
				case 16083:
					return getFormattedString( "BUY_TILES", "1000" );
				case 16090:
					return getLocalisedString( "BUY_EXTRA_TIME" );
				case 16091:
					return getLocalisedString( "BUY_EXTRA_TIME_1M" );
				case 16100:
					return getLocalisedString( "BUY_APP_LIC" );
				case 16101:
					return getLocalisedString( "BUY_APP_LIC_1M_300T" );
				case 16102:
					return getLocalisedString( "BUY_APP_LIC_1Y_300T" );
				case 16103:
					return getLocalisedString( "BUY_APP_LIC_UL_300T" );
				default:
					return "INTERNAL ERROR 3"; // There should be a case for each id
			}
		}
	}


	/**
	 * Maps an id to the icon base name that UiResources loads; an id with no case is logged and
	 * gives null. Several ids share a name: for example 9300, 9430, 10111, 10190 and 16040 all
	 * give "delete", so renaming an entry changes the icon of only that id, while renaming the
	 * image changes all of them.
	 */
	private static String getIconFileName( int id )
	{
		switch( id )
		{
			// Map types
			case 2190:
				return "zoom_world";
			case 2191:
				return "zoom_road";
			case 2192:
				return "zoom_terrain";
			case 2193:
				return "zoom_nautical";

			// Menu items
			case 9010:
				return "about";
			case 9020:
				return "help";
			case 9030:
				return "settings";
			case 9040:
				return "tools";
			case 9050:
				return "gps";
			case 9060:
				return "targets";
			case 9070:
			case 9080:
			case 9090:
				return "targetcommands";
			case 9100:
				return "messages";
			case 9110:
				return "messagedetails";
			case 9130:
				return "zoom";
			case 9140:
				return "maptools";
			case 9150:
				return "mapmanager";
			case 9160:
				return "navigation";
			case 9170:
				return "track";
			case 9180:
				return "routenavigation";
			case 9190:
				return "distancetool";
			case 9210:
				return "navigationstatistics";
			case 9220:
				return "trackstatistics";
			case 9230:
				return "gpsodometer";
			case 9240:
				return "routestatistics";
			case 9300:
				return "delete";
			case 9310:
				return "createroute";
			case 9320:
				return "routes";
			case 9331:
				return "setmark";
			case 9371:
				return "clearroute";
			case 9410:
				return "showonmap";
			case 9420:
				return "showoncompass";
			case 9430:
				return "delete";
			case 9440:
				return "importline";
			case 9441:
				return "routeready";
			case 9451:
				return "addroutepoint";
			case 9461:
				return "removelastpoint";
			case 9520:
				return "addtargetdevice";
			case 9530:
				return "addtargetwaypoint";
			case 9540:
				return "getpoi";
			case 9550:
				return "targetsettings";
			case 9560:
				return "trackingcommands";
			case 9570:
				return "gpspower";
			case 9580:
				return "buylicense";
			case 9590:
				return "selectmappath";
			case 9600:
				return "setfavourites";
			case 9610:
				return "editmappath";
			case 9620:
				return "addtargetfriend";

			// Tracking commands
			case 9702:
				return "cancelgeofence";
			case 9704:
				return "setgeofence";
			case 9706:
				return "starttracking";
			case 9722:
				return "canceltracking";

			// Lines
			case 9800:
				return "deletesingleline";
			case 9801:
				return "gotoline";
			case 9803:
				return "deletealllines";
			case 9805:
				return "showlines";
			case 9806:
				return "hidelines";
			case 9807:
				return "importline";
			case 9810:
				return "setlinetype1";
			case 9820:
				return "setlinetype2";
			case 9830:
				return "setlinetype3";

			// Commands
			case 10010:
				return "map";
			case 10020:
				return "compass";
			case 10030:
				return "backtomain";
			case 10040:
				return "backtomain";
			case 10050:
				return "showcoordinates";
			case 10061:
				return "setmyposition";
			case 10070:
				return "setmyposition";
			case 10101:
				return "map";
			case 10111:
				return "delete";
			case 10122:
				return "reset";
			case 10124:
				return "changegps";
			case 10130:
				return "activategps";
			case 10140:
				return "deactivategps";
			case 10152:
				return "cleartarget";
			case 10160:
				return "showonmap";
			case 10170:
				return "showoncompass";
			case 10180:
				return "call";
			case 10190:
				return "delete";
			case 10200:
				return "refresh";
			case 10210:
				return "sendmyposition";
			case 10290:
				return "cleartrack";
			case 10300:
				return "pause";
			case 10310:
				return "record";
			case 10320:
				return "record";
			case 10330:
				return "stop";
			case 10340:
				return "save";
			case 10350:
				return "settocursor";
			case 10360:
				return "settomyposition";
			case 10370:
				return "settoshown";
			case 10381:
				return "fullscreen";
			case 10391:
				return "normalscreen";
			case 10401:
				return "activemaploading";
			case 10411:
				return "deactivemaploading";
			case 10421:
				return "cursorbrowsing";
			case 10431:
				return "mapbrowsing";
			case 10441:
				return "showmapscale";
			case 10451:
				return "hidemapscale";
			case 10460:
				return "locknorth";
			case 10470:
				return "unlocknorth";
			case 10481:
				return "myposition";
			case 10491:
				return "setmark";
			case 10501:
				return "navigateto";
			case 10502:
				return "navigateto";
			case 10511:
				return "clearnavigation";
			case 10520:
				return "refresh";
			case 10530:
				return "buylicense";
			case 10540:
				return "insertmapllicensecode";
			case 10551:
				return "adddistancepoint";
			case 10561:
				return "showdistance";
			case 10571:
				return "cleardistance";
			case 10581:
				return "distancetomyposition";
			case 10591:
				return "distancetotarget";
			case 10600:
				return "zoom_buttonunpressed";
			case 10611:
				return "zoomroadpreset";
			case 10621:
				return "zoomterrainpreset";
			case 10631:
				return "zoomnauticalpreset";
			case 10641:
				return "zoomautopreset";

			// Track menu
			case 16010:
				return "createroute";
			case 16020:
				return "importline";
			case 16030:
				return "showonmap";
			case 16040:
				return "delete";
			case 16050:
				return "showonmap";
			case 16060:
				return "showonmap";
			case 16070:
				return "cancel";

			// Purchases
			case 16080:
				return "buy_maptiles";
			case 16081:
				return "buy_50";
			case 16082:
				return "buy_300";
			case 16083:
				return "buy_1000";
			case 16090:
				return "buy_extratime";
			case 16091:
				return "buy_one_month";
			case 16100:
				return "buy_extratime";
			case 16101:
				return "buy_time_and_tiles";
			case 16102:
				return "buy_time_and_tiles";
			case 16103:
				return "buy_time_and_tiles";
			default:
				// The break leaves the switch, so every unmatched id, including negative ids and
				// ids that have a text but no icon, reaches the log call below. The log is written
				// on each call, so an id without an icon that is drawn repeatedly is logged each
				// time.
				break;

		} // end switch

		Log.log( "getIconFileName(): No icon defined: " + id );
		return null;
	}

	/**
	 * Passes the icon name from getIconFileName straight to UiResources. For an id without an
	 * icon, that name is null.
	 */
	public static Image getIcon( int id )
	{
		return UiResources.loadIcon( getIconFileName( id ) );
	}

    /**
     * Parses resources/properties.00 as lines of "key=value" into a new table with initial
     * capacity 100. Each line is split at its first '=', so a value may itself contain '='; key
     * and value are trimmed, and a later line with the same key overwrites an earlier one.
     * Example: "bg.color = 1a2b3c" becomes key "bg.color" with value "1a2b3c". The method is
     * synchronized on the class, so two loads never run at the same time.
     */
    private static synchronized Hashtable loadProperties3()
	{
        Hashtable table = null;
        try {
            // An IOException from readResource and a null result are both turned into one
            // IOException, so the outer catch handles them the same way. At that point table is
            // still null, so the caller gets null.
            byte[] data = null;
            try {
                data = FileUtil.readResource("resources/properties.00");
            } catch( IOException e ) {
                data = null;
            }
            if( data == null ) {
                throw new IOException("file not exists");
            }
            // The table is created only once the data is in hand, so a failed read returns null,
            // while a failure during parsing returns the entries stored so far.
            table = new Hashtable(100);
            char [] chars = FileUtil.readChars(new ByteArrayInputStream(data));
            // Splitting on both '\n' and '\r' makes files with either line ending parse the same.
            // Any empty piece between a '\r' and a '\n' has no '=' and is dropped by the check
            // below.
            Tokenizer tokenizer = new Tokenizer(chars, "\n\r");
            String line = null;
            int index;
            while((line = tokenizer.nextToken()) != null) {
                // Using index > 0 rather than >= 0 drops lines whose key would be empty, such as
                // "=value". Any line without '=' is dropped as well, so blank lines need no
                // special handling.
                if( (index = line.indexOf('=')) > 0 ) {
                    String key = line.substring(0, index).trim();
                    String value = line.substring(index + 1).trim();
                    // '|' marks a line break in a value
                    value = value.replace('|', '\n');
                    table.put(key, value);
                }
            }
            return table;
        } catch( Exception e ) {
            Log.log("loadProperties(): Error loading property resources/properties.00 : " + e );
            // Returns whatever was built before the failure, either null or a partly filled table;
            // initProperties stores it in stringTable either way.
            return table;
        }
    }


	/**
	 * Looks up the same icon name as getIcon but loads it through UiResources.loadIconVariant,
	 * with false as its second argument. A null name from an id without an icon is passed on as it
	 * is.
	 */
	public static Image getIconFlagged( int id, boolean selected, boolean transparent )
	{
		return UiResources.loadIconVariant( getIconFileName( id ), false);
	}

}
