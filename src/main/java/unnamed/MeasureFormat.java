package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static-only formatter for distances, lengths, times and encoded doubles; all output depends on
 * the shared unitSystem setting.
 */
public final class MeasureFormat
{
	private static final char[] DIGITS =
	{
		'0', '1',  '2', '3', '4',
		'5', '6',  '7', '8', '9'
	};
	/**
	 * One calendar reused for every date call; each call overwrites its time, so a returned
	 * Calendar is only valid until the next call.
	 */
	private static Calendar calendar = null;
	
	/**
	 * 2 imperial, 3 nautical, anything else metric; every conversion and unit name below branches
	 * on this value.
	 */
	private static int unitSystem = 1;
	
	private static double toUnitDistance(double kilometers)
	{
		if (unitSystem == 2)
		{
			// 1 km is about 0.621 statute miles, so 10 km gives 6.2.
			return kilometers * 0.6213711922;
		}
		else if (unitSystem == 3)
		{
			// 1 km is about 0.54 nautical miles, so 10 km gives 5.4.
			return kilometers * 0.5399568034;
		}
		
		return kilometers;
	}
	
	public static final String formatDistance(double km)
	{
		// One decimal below 100 units, whole number from 100 on: 12.34 gives "12.3", 123.4 gives
		// "123".
		return MeasureFormat.formatNumber(MeasureFormat.toUnitDistance(km),
			1, 100L);
	}
	
	public static final String unitName()
	{
		if (unitSystem == 2)
		{
			return Resources.getLocalisedText(2004);
		}
		else if (unitSystem == 3)
		{
			return Resources.getLocalisedText(2010);
		}
		else
		{
			return Resources.getLocalisedText(2001);
		}
	}
	
	public static final String formatDistanceWithUnit(double km)
	{
		return MeasureFormat.formatDistance(km) + MeasureFormat.unitName();
	}
	
	// short distances [in meters]
	public static final String formatShortDistance(double m)
	{
		double km;
		// The 10 and 100 thresholds are compared in the user's unit, not in kilometres, so in
		// imperial 15 km (9.3 mi) still shows in yards.
		if ((km = toUnitDistanceKm(m / 1000f)) < 10.0)
		{
			// Format as whole number in the short unit:
			return formatWholeLength(m);
		}
		else if (km < 100.0)
		{
			// Format with one decimal in the long unit:
			return formatDecimal(m / 1000f, 1);
		}
		else
		{
			// Format as whole number in the long unit:
			return formatWhole(m / 1000f);
		}
	}
	
	// Short distances [m]:
	public static final String distanceUnitFor(double m)
	{
		double km;
		
		// Must use the same threshold as formatShortDistance so that the unit matches the number
		// shown.
		if ((km = toUnitDistanceKm(m / 1000f)) < 10.0)
		{
			// Short unit:
			return shortUnitName();
		}
		else
		{
			// Long unit:
			return longUnitName();
		}
	}
	
	public static final String formatDistanceAndUnit(double m)
	{
		double km;
		if ((km = toUnitDistanceKm(m / 1000f)) < 10.0)
		{
			// Format as whole number with unit:
			return formatWholeLength(m) + shortUnitName();
		}
		else if (km < 100.0)
		{
			// Format with one decimal and as long unit:
			return formatDecimal(m / 1000f, 1) + longUnitName();
		}
		else
		{
			// Format as whole number and as long unit:
			return formatWhole(m / 1000f) + longUnitName();
		}
	}
	
	// LENGTH:
	
	// Converts a length in [m] into the user defined unit.
	public static final double toUnitLength(double m)
	{
		if (unitSystem == 2)
		{
			// 1 m is about 1.0936 yards.
			return m * 1.0936;
		}
		else if (unitSystem == 3)
		{
			// 1 m is about 3.28 feet.
			return m * 3.280839895;
		}
		return m;
	}
	
	public static final String formatWholeLength(double m)
	{
		return MeasureFormat.formatNumber(MeasureFormat.toUnitLength(m), 0, 0);
	}
	
	// Returns a short string for the currently user defined unit of measure:
	public static final String shortUnitName()
	{
		if (unitSystem == 2)
		{
			return Resources.getLocalisedText(2007);
		}
		else if (unitSystem == 3)
		{
			return Resources.getLocalisedText(2006);
		}
		
		return Resources.getLocalisedText(2003);
	}
	
	private static double toUnitDistanceKm(double km)
	{
		if (unitSystem == 2)
		{
			return km * 0.6213711922;
		}
		else if (unitSystem == 3)
		{
			return km * 0.5399568034;
		}
		return km;
	}
	
	// Formats a value as whole number. Does not append unit.
	private static String formatWhole(double km)
	{
		return MeasureFormat.formatNumber(MeasureFormat.toUnitDistanceKm(km), 0, 0);
	}
	
	// Formats a value as a decimal number with a specified number of decimal
	// places. Does not append unit.
	private static String formatDecimal(double km, int decimals)
	{
		return MeasureFormat.formatNumber(MeasureFormat.toUnitDistanceKm(km), decimals, 0);
	}
	
	// Returns a long string for the currently user defined unit of measure:
	private static String longUnitName()
	{
		if (unitSystem == 2)
		{
			return Resources.getLocalisedText(2005);
		}
		else if (unitSystem == 3)
		{
			return Resources.getLocalisedText(2011);
		}
		
		return Resources.getLocalisedText(2002);
	}
	
	// Formats a number. Whole-number results are rounded.
	// return large-number string: The string representation of a floating
	//                             point number which is larger than the
	//                             specified limit.
	// return float-number string: The string representation of a floating
	//                             point number.
	private static final String formatNumber(double number, int decimals, long largeNumberLimit)
	{
		long roundedDistance;
		
		// A limit of 0 or less switches the whole-number shortcut off, leaving only the decimals
		// test.
		if ((roundedDistance = MeasureFormat.roundHalfUp(number)) >= largeNumberLimit &&
		    largeNumberLimit > 0)
		{
			// Return the whole number:
			return Long.toString(roundedDistance);
		}
		else if (decimals == 0)
		{
			// Return the whole number:
			return Long.toString(roundedDistance);
		}
		else
		{
			// Format with decimals:
			String floatStr;
			StringBuffer sb;
			int decimalPointIndex;
			int length;
			int charCount;
			
			// Get the initial string representation of the number:
			sb = new StringBuffer();
			// Relies on the double's default text form; in exponent form such as "1.0E10" the dot
			// is found and the text is cut or padded with the exponent still in it.
			sb.append(number);
			floatStr = sb.toString();
			decimalPointIndex = floatStr.indexOf('.');
			length = sb.length();
			
			if (decimalPointIndex > 0)
			{
				// Digits after the dot minus wanted decimals: "3.14159" with 1 decimal gives 7 - 2
				// - 1 = 4 characters cut, leaving "3.1". Cutting truncates rather than rounds.
				if ((charCount = ((length - (decimals + 1)) -
				    decimalPointIndex)) > 0)
				{
					// too many decimals; truncate
					sb.setLength(length - charCount);
				}
				else if (charCount < 0)
				{
					// too few decimals; fill with trailing zeros:
					for (int c = 0; c > charCount; c--)
					{
						sb.append('0');
					}
				}
			}
			else
			{
				// no decimal point seen at all, assume large number
				sb.append('.');
				for (int c = 0; c < decimals; c++)
				{
					sb.append('0');
				}
			}
			return sb.toString();
		}
	}
	
	public static final Calendar getCalendar(long millis)
	{
		if (calendar == null)
		{
			// Fixed to GMT, so all printed dates and times are UTC, not local time.
			calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			calendar.setTime(new Date(millis));
		}
		else
		{
			Date date;
			
			// Reuses the Date returned by the calendar instead of allocating a new one.
			date = calendar.getTime();
			date.setTime(millis);
			calendar.setTime(date);
		}
		return calendar;
	}
	
	public static final String formatDateTime(long millis)
	{
		Calendar c;
		StringBuffer sb;
		
		c = MeasureFormat.getCalendar(millis);
		
		sb = new StringBuffer();
		sb.append(MeasureFormat.padInt(c.get(Calendar.DAY_OF_MONTH)));
		sb.append('.');
		// Calendar months start at 0.
		sb.append(MeasureFormat.padInt(c.get(Calendar.MONTH) + 1));
		sb.append('.');
		sb.append(MeasureFormat.padInt(c.get(Calendar.YEAR)));
		sb.append(' ');
		sb.append(MeasureFormat.padInt(c.get(Calendar.HOUR_OF_DAY)));
		sb.append(':');
		sb.append(MeasureFormat.padInt(c.get(Calendar.MINUTE)));
		sb.append(':');
		sb.append(MeasureFormat.padInt(c.get(Calendar.SECOND)));
		return sb.toString();
	}
	
	public static final String formatTime(long millis)
	{
		Calendar c;
		StringBuffer sb;
		
		c = MeasureFormat.getCalendar(millis);
		
		sb = new StringBuffer();
		sb.append(MeasureFormat.padInt(c.get(Calendar.HOUR_OF_DAY)));
		sb.append(':');
		sb.append(MeasureFormat.padInt(c.get(Calendar.MINUTE)));
		return sb.toString();
	}
	
	/**
	 * Builds a timestamp in a format which can be used as file name.
	 * Format: YYYYMMDD_HHMMSS
	 * 
	 * @param millis the time in millis since January 1, 1970, 00:00:00.
	 * @return the timestamp string.
	 */
	public static final String formatFileStamp(long millis)
	{
		Calendar c;
		StringBuffer sb;
		
		c = getCalendar(millis);
		
		sb = new StringBuffer();
		sb.append(padInt(c.get(Calendar.YEAR)));
		sb.append(padInt(c.get(Calendar.MONTH) + 1));
		sb.append(padInt(c.get(Calendar.DAY_OF_MONTH)));
		sb.append('_');
		sb.append(padInt(c.get(Calendar.HOUR_OF_DAY)));
		sb.append(padInt(c.get(Calendar.MINUTE)));
		sb.append(padInt(c.get(Calendar.SECOND)));
		
		return sb.toString();
	}
	
	// Formats seconds as HH:MM; with limitToDay, a day or more gives ">24h".
	public static final String formatDuration(long elapsedTimeInSec, boolean limitToDay)
	{
		// 86400 seconds is one day.
		if (limitToDay && elapsedTimeInSec >= 86400L)
		{
			return ">24h";
		}
		else
		{
			StringBuffer sb;
			
			sb = new StringBuffer();
			// Hours are not wrapped at 24, so without limitToDay 90000 s gives "25:00".
			sb.append(padLong(elapsedTimeInSec / 3600L));
			sb.append(':');
			sb.append(padLong((elapsedTimeInSec % 3600L) / 60L));
			return sb.toString();
		}
	}
	
	public static final String formatDegrees(int degrees)
	{
		return Integer.toString(degrees) + '\u00b0';
	}

	// long roundHalfUp(double):
	//==========================================================================
	private static final long roundHalfUp(double d)
	//--------------------------------------------------------------------------
	// Rounds a value to the nearest whole number, halves away from zero.
	//--------------------------------------------------------------------------
	// d: The input value.
	//--------------------------------------------------------------------------
	// return: The rounded value.
	//==========================================================================
	{
		if (d >= 0.0)
		{
			// Casting truncates toward zero, so adding or subtracting 0.5 first rounds halves away
			// from zero: 2.5 gives 3, -2.5 gives -3.
			return ((long)(d + 0.5));
		}
		else
		{
			return ((long)(d - 0.5));
		}
	}
	
	private static String padLong(long value)
	{
		// Negative values get no padding: -5 stays "-5".
		if (value >= 0 && value < 10)
		{
			return '0' + String.valueOf(value);
		}
		return String.valueOf(value);
	}
	
	public static final String padInt(int value)
	{
		if (value >= 0 && value < 10)
		{
			return '0' + String.valueOf(value);
		}
		return String.valueOf(value);
	}
	
	public static final String formatDayMonth(long millis)
	{
		Calendar c;
		StringBuffer sb;
		
		c = MeasureFormat.getCalendar(millis);
		
		sb = new StringBuffer();
		sb.append(c.get(Calendar.DAY_OF_MONTH));
		sb.append('.');
		sb.append(c.get(Calendar.MONTH) + 1);
		sb.append('.');
		return sb.toString();
	}
	
	public static final String formatClock(long millis)
	{
		Calendar c;
		StringBuffer sb;
		
		c = MeasureFormat.getCalendar(millis);
		
		sb = new StringBuffer();
		sb.append(MeasureFormat.padInt(c.get(Calendar.HOUR_OF_DAY)));
		sb.append(':');
		sb.append(MeasureFormat.padInt(c.get(Calendar.MINUTE)));
		return sb.toString();
	}
	
	// Cuts the text after seven decimals and writes '.' as 'd' and '-' as 'n'.
	public static final String encodeDouble(double value)
	{
		String str;
		int dotPos;
		
		str = String.valueOf(value);
		
		// Keeps the dot plus seven digits: "1.123456789" becomes "1.1234567".
		if ((dotPos = str.indexOf('.')) + 8 < str.length())
		{
			str = str.substring(0, dotPos + 8);
		}
		str = str.replace('.', 'd');
		
		// Only a leading minus is replaced; a minus in an exponent such as "1.0E-5" is also
		// replaced once the text starts with '-'.
		if (str.startsWith("-"))
		{
			str = str.replace('-', 'n');
		}
		return str;
	}
	
	public static final double decodeDouble(String encodedValue)
	{
		if (encodedValue != null)
		{
			// Reverses the dot, and the 'n' for minus when the text starts with it.
			String str = encodedValue.replace('d', '.');
			if (str.startsWith("n"))
			{
				str = str.replace('n', '-');
			}
			return Double.parseDouble(str);
		}
		
		return 0.0;
	}
	
	public static final String formatElapsed(int elapsedTime)
	{
		int year;
		int week;
		int day;
		int hour;
		int minute;
		int second;
		String elapsedStr = "";
		
		// Years count as 365 days; leap days are ignored.
		year = elapsedTime / 60 / 60 / 24 / 365;
		elapsedTime -= year * 60 * 60 * 24 * 365;
		
		week = elapsedTime / 60 / 60 / 24 / 7;
		elapsedTime -= week * 60 * 60 * 24 * 7;
		
		day = elapsedTime / 60 / 60 / 24;
		elapsedTime -= day * 60 * 60 * 24;
		
		hour = elapsedTime / 60 / 60;
		elapsedTime -= hour * 60 * 60;
		
		minute = elapsedTime / 60;
		elapsedTime -= minute * 60;
		
		second = elapsedTime;
		
		if (year > 0)
		{
			if (!elapsedStr.equals(""))
			{
				elapsedStr += " ";
			}
			// A trailing space follows the year, so a year with nothing after it ends in a space.
			elapsedStr += year + Resources.getLocalisedString("TEXT_TIME_UNIT_YEARS") + " ";
		}
		
		if (week > 0)
		{
			if (!elapsedStr.equals(""))
			{
				elapsedStr += " ";
			}
			elapsedStr += week + Resources.getLocalisedString("TEXT_TIME_UNIT_WEEKS");
		}
		
		// Each smaller unit is shown only while the larger ones are zero, so at most two adjacent
		// units appear, e.g. "2 weeks 3 days".
		if (day > 0 && year == 0)
		{
			if (!elapsedStr.equals(""))
			{
				elapsedStr += " ";
			}
			elapsedStr += day + Resources.getLocalisedString("TEXT_TIME_UNIT_DAYS");
		}
		
		if (hour > 0 && (year == 0 && week == 0))
		{
			if (!elapsedStr.equals(""))
			{
				elapsedStr += " ";
			}
			elapsedStr += hour + Resources.getLocalisedString("TEXT_TIME_UNIT_HOURS");
		}
		
		if (minute > 0 && (week == 0 && year == 0 && day == 0))
		{
			if (!elapsedStr.equals(""))
			{
				elapsedStr += " ";
			}
			elapsedStr += minute + Resources.getLocalisedString("TEXT_TIME_UNIT_MINUTES");
		}
		
		// Seconds show only when minutes are zero, so 90 s gives just the minutes.
		if (second > 0 && (week == 0 && year == 0 && day == 0 && minute == 0))
		{
			if (!elapsedStr.equals(""))
			{
				elapsedStr += " ";
			}
			elapsedStr += second + Resources.getLocalisedString("TEXT_TIME_UNIT_SECONDS");
		}
		return elapsedStr;
	}
	
	// unitSystem:
	// 2 imperial, 3 nautical, anything else metric.
	public static final void setUnitSystem(int unitSystem)
	{
		MeasureFormat.unitSystem = unitSystem;
	}
	
	public static final void appendDistanceAuto(double m, StringBuffer target)
	{
		double km;
		int decimals = 0;
		
		if ((km = toUnitDistanceKm(m / 1000f)) < 10.0)
		{
			// Format as whole number with unit:
			appendLength(m, decimals, target);
		}
		else if (km < 100.0)
		{
			// Format with one decimal and as long unit:
			appendLongLength(m / 1000f, 1, target);
		}
		else
		{
			// Format as whole number and as long unit:
			appendLongLength(m / 1000f, 0, target);
		}
	}
	
	public static final void appendDistance(double km, int decimals, StringBuffer target)
	{
		// The decimals argument is ignored; 0 decimals and limit 100 are always used.
		appendNumber(MeasureFormat.toUnitDistance(km),
			0, 100L, target);
		target.append(MeasureFormat.unitName());
	}
	
	private static void appendNumber(double number, int decimals, long largeNumberLimit, StringBuffer target)
	{
		long roundedNumber;
		double absNumber;
		double value;
		int digit = 0;
		int decimalIndex = 0;
		int start = target.length();
		
		roundedNumber = MeasureFormat.roundHalfUp(number);
		
		// Digits are built from the magnitude and the sign is added afterwards.
		absNumber = number;
		if (number < 0)
		{
			absNumber = -number;
		}
		
		if (largeNumberLimit > 0 && roundedNumber >= largeNumberLimit)
		{
			// Return the whole number:
			target.append(Long.toString(roundedNumber));
			return;
		}
		
		// Format with decimals:
		// append integer part:
		value = absNumber;
		while (true)
		{
			// Casting to int limits the integer part to the int range.
			digit = (int)value % 10;
			
			// Digits are inserted at the start of the number, after any text already in the
			// buffer, and the decimals below are appended at the end.
			target.insert(start, DIGITS[digit]);
			if ((value /= 10) < 1)
			{
				break;
			}
		}
		
		if (number < 0)
		{
			target.insert(start, '-');
		}
		
		// Add decimal point, if needed:
		if ((value = absNumber - (int)absNumber) > 0 &&
		    value < 1 &&
		    decimals > 0)
		{
			target.append('.');
			
			do
			{
				value *= 10;
				if (value >= 10.0)
				{
					// Uses the digit from the previous step, which holds only after the first
					// pass.
					value -= digit * 10;
				}
				target.append(DIGITS[digit = (int)value]);
				decimalIndex++;
			}
			while (decimalIndex <= (decimals - 1) && value > 0);
		}
		
		// Append trailing '0' characters, if needed:
		if (decimals > 0 && decimalIndex < decimals)
		{
			if (decimalIndex == 0)
			{
				target.append('.');
			}
			else
			{
				// The loop below then starts one past the digits already written.
				decimalIndex++;
			}
			
			for (int d = decimalIndex; d < decimals; d++)
			{
				target.append(DIGITS[0]);
			}
		}
	}
	
	public static final void appendDuration(long secs, boolean precision, StringBuffer target)
	{
		if (target == null)
		{
			return;
		}
		
		// One day or more prints ">24h" instead of a time.
		if (secs < 86400L)
		{
			appendPadded(target, (secs / 3600L));
			target.append(':');
			appendPadded(target, ((secs % 3600L) / 60L));
			target.append(':');
			appendPadded(target, (secs % 60L));
		}
		else
		{
			target.append(">24h");
		}
	}
	
	private static void appendPadded(StringBuffer sb, long value)
	{
		// Values above 99 write nothing, so a field must be two digits.
		if (sb == null || value > 99)
		{
			return;
		}
		
		if (value < 0)
		{
			value = -value;
			sb.append('-');
		}
		
		sb.append(DIGITS[(int)value / 10]);
		sb.append(DIGITS[(int)value % 10]);
	}
	
	public static final void appendLength(double m, int decimals, StringBuffer target)
	{
		if (target == null)
		{
			return;
		}
		appendNumber(MeasureFormat.toUnitLength(m), decimals,
			0, target);
		target.append(MeasureFormat.shortUnitName());
	}
	
	public static final void appendLongLength(double km, int decimals, StringBuffer target)
	{
		if (target == null)
		{
			return;
		}
		appendNumber(MeasureFormat.toUnitDistanceKm(km), decimals,
			0, target);
		target.append(MeasureFormat.longUnitName());
	}
}
