/*
 * Holds a longitude, latitude and altitude in degrees plus a format code, and converts the point
 * to and from text. format and toString send codes 1, 3 and 4 to formatDms, and any other code to
 * an easting/northing form built by passing a copy through GeoMath.toGaussKruger; toString takes
 * its code from setting 12, which CoordSettingsMenu edits. parse mirrors this: codes 1, 3 and 4 go
 * to parseDegrees, anything else to parseMeters, whose pair the private constructor turns back
 * into degrees with GeoMath.fromGaussKruger. parseDegrees looks for the same letters, degree sign,
 * ' and " that formatDms writes, and accepts the comma that formatDecimal uses.
 */
package unnamed;

/**
 * This is a class that is used to represent a point in a coordinate system (WGS84), and to convert
 * between different internal and external representations.
 */
public class GeoPoint
{
	/**
	 * Degrees east and north, negative for west and south. The private constructor and the copy in
	 * format hold easting and northing here while GeoMath works on them.
	 */
	public double lon = 0.0d;
	public double lat = 0.0d;
	public double alt = 0.0d;
	public int fmt = 0;
	
	public GeoPoint()
	{
	}
	
	/**
	 * A null source leaves every field at its zero default.
	 */
	public GeoPoint(GeoPoint other)
	{
		if (other != null)
		{
			copyFrom(other);
		}
	}
	
	public GeoPoint(double lon, double lat, double alt)
	{
		fmt = 0;
		this.lon = lon;
		this.lat = lat;
		this.alt = alt;
	}
	
	/**
	 * Stores whole-number easting and northing in lon and lat, then lets GeoMath.fromGaussKruger
	 * rewrite the point in place; parseMeters is its only caller.
	 */
	private GeoPoint(int easting, int northing, int altitude)
	{
		lon = easting;
		lat = northing;
		alt = 0;
		GeoMath.fromGaussKruger(this);
	}
	
	/**
	 * Tests whether latitude and longitude are both zero.
	 * @return True if both are zero.
	 */
	public final boolean isOrigin()
	{
		return (lat == 0.0d && lon == 0.0d);
	}
	
	/**
	 * Copies the state of another geopoint into this one. If the other point is null, it's a nop.
	 * @param other The other point.
	 */
	public final void copyFrom(GeoPoint other)
	{
		if (other != null)
		{
			lon = other.lon;
			lat = other.lat;
			alt = other.alt;
			fmt = other.fmt;
		}
	}
	
	/**
	 * Tests whether two points have the same longitude and latitude.
	 */
	public static final boolean compare(GeoPoint a, GeoPoint b)
	{
		// Altitude and fmt are ignored, doubles are compared exactly, and both arguments must be
		// non-null.
		return (a.lon == b.lon && a.lat == b.lat);
	}
	
	/**
	 * Tests whether this point adheres to the valid range of WGS84 points.
	 * @return True if in valid range.
	 */
	public final boolean isValid()
	{
		// The bounds are exclusive, so a latitude of exactly 90 or a longitude of exactly -180
		// counts as invalid.
		return (-90.0d < lat && lat < 90.0d && -180.0d < lon && lon < 180.0d);
	}
	
	public final String format(int format)
	{
		switch (format)
		{
			case 1:
			{
				return formatDms(lon, lat, 0);
			}
			case 3:
			{
				return formatDms(lon, lat, 3);
			}
			case 4:
			{
				return formatDms(lon, lat, 4);
			}
			default:
			{
				// Works on a copy because toGaussKruger rewrites the point it is given. The 0.5
				// added before each int cast rounds the positive values to the nearest whole
				// number; for example, 3500000.6 becomes 3500001.
				GeoPoint gk = new GeoPoint(this);
				GeoMath.toGaussKruger(gk);
				return formatMeters((int)(0.5d + gk.lon), (int)(0.5d + gk.lat));
			}
		}
	}
	
	public String toString()
	{
		// Uses setting 12 as the code, with the same routing as format(int): 1, 3 and 4 give
		// degree layouts, and any other value, such as 2, the easting and northing form.
		switch(Settings.getInt(12))
		{
			case 1:
			{
				return formatDms(lon, lat, 0);
			}
			case 3:
			{
				return formatDms(lon, lat, 3);
			}
			case 4:
			{
				return formatDms(lon, lat, 4);
			}
			default:
			{
				GeoPoint gk = new GeoPoint(this);
				GeoMath.toGaussKruger(gk);
				return formatMeters((int)(0.5d + gk.lon), (int)(0.5d + gk.lat));
			}
		}
	}
	
	/**
	 * Parses the given string for coordinates of the given format
	 * @param coordinates The string to parse.
	 * @param format The format to parse the string as.
	 * @return A parsed GeoPoint, or null if parsing failed.
	 */
	public static final GeoPoint parse(String coordinates, int format)
	{
		// Code 1 is passed on as 0, so parseDegrees takes its degrees, minutes and seconds branch.
		if (format == 1)
		{
			return parseDegrees(coordinates, 0);
		}
		else if (format == 3)
		{
			return parseDegrees(coordinates, 3);
		}
		else if (format == 4)
		{
			return parseDegrees(coordinates, 4);
		}
		else
		{
			return parseMeters(coordinates);
		}
	}
	
	/**
	 * The sign of each coordinate becomes the E/W or N/S letter, and the rest works on absolute
	 * values. Code 3 writes decimal degrees, code 4 whole degrees with decimal minutes, and any
	 * other code degrees, minutes, seconds and tenths.
	 */
	private static final String formatDms(double lon, double lat, int format)
	{
		int lonInTenthsOfArcSeconds = 0;
		int latInTenthsOfArcSeconds = 0;
		int lonDeg = 0;
		int lonMin = 0;
		int lonSec = 0;
		int lonSecTenth = 0;
		
		int latDeg = 0;
		int latMin = 0;
		int latSec = 0;
		int latSecTenth = 0;
		double decimalSeconds;
		char lonEastWest = 'E', latNorthSouth = 'N';
		
		if (lon < 0.0d)
		{
			lonEastWest = 'W';
			lon = -lon;
		}
		if (lat < 0.0d)
		{
			latNorthSouth = 'S';
			lat = -lat;
		}
		// Rounds to the nearest tenth of an arcsecond, which only the default layout uses; for
		// example, latitude 52.52 gives 1890720.
		lonInTenthsOfArcSeconds = (int)(0.5d + lon * 60.0d * 60.0d * 10.0d);
		latInTenthsOfArcSeconds = (int)(0.5d + lat * 60.0d * 60.0d * 10.0d);
		switch (format)
		{
			case 3:
			{
				// decimal degrees
				decimalSeconds = lon * 60.0d * 60.0d * 10.0d / 36000.0d;
				// The multiplication and division by 36000 cancel, leaving degrees. Adding
				// 0.000005 and then cutting after five places rounds half up, so 13.123456 becomes
				// 13.12346, and formatDecimal(…, 3, 5) then gives 013,12346.
				decimalSeconds += 0.000005d;
				decimalSeconds *= 100000.0d;
				decimalSeconds = (double)((int)decimalSeconds) / 100000.0d;
				String lonDecimalMinutes = formatDecimal(decimalSeconds, 3, 5);

				decimalSeconds = lat * 60.0d * 60.0d * 10.0d / 36000.0d;
				decimalSeconds += 0.000005d;
				decimalSeconds *= 100000.0d;
				decimalSeconds = (double)((int)decimalSeconds) / 100000.0d;
				String latDecimalMinutes = formatDecimal(decimalSeconds, 2, 5);

				return new StringBuffer().append(lonEastWest).append(lonDecimalMinutes).append('\u00b0').append(' ').append(latNorthSouth).append(latDecimalMinutes).append('\u00b0').toString();
			}
			case 4:
			{
				// whole degrees and decimal minutes
				decimalSeconds = lon * 60.0d * 60.0d * 10.0d / 600.0d;
				// Total minutes modulo 60 gives the minutes inside the degree. For example,
				// longitude 13.5 is 810 minutes, leaving 30.0, which is rounded to three places
				// and printed as 30,000.
				double lonMinutes = decimalSeconds % 60.0d;
				decimalSeconds = lonMinutes;
				decimalSeconds += 0.0005d;
				decimalSeconds *= 1000.0d;
				decimalSeconds = (double)((int)decimalSeconds) / 1000.0d;
				String lonDecimalSeconds = formatDecimal(decimalSeconds, 2, 3);
				decimalSeconds = lat * 60.0d * 60.0d * 10.0d / 600.0d;
				double latMinutes = decimalSeconds % 60.0d;
				decimalSeconds = latMinutes;
				decimalSeconds += 0.0005d;
				decimalSeconds *= 1000.0d;
				decimalSeconds = (double)((int)decimalSeconds) / 1000.0d;
				String latDecimalSeconds = formatDecimal(decimalSeconds, 2, 3);
				
				// Takes whole degrees from the same minutes total the minutes were taken from.
				// Minutes that round up to 60.000 are not carried into the degree.
				int degree = (int)((lon * 60.0d * 60.0d * 10.0d / 600.0d - lonMinutes) / 60.0d + 0.5d);
				int latDegree = (int)((lat * 60.0d * 60.0d * 10.0d / 600.0d - latMinutes) / 60.0d + 0.5d);
				
				// At this point decimalSeconds holds the rounded latitude minutes.
				Log2.log(new StringBuffer().append("Coordinates.wgs84toString() ").append(decimalSeconds).toString());
				
				return new StringBuffer().append(lonEastWest).append(padLeft(degree, 3)).append('\u00b0').append(lonDecimalSeconds).append('\'').append(' ').append(latNorthSouth).append(padLeft(latDegree, 2)).append('\u00b0').append(latDecimalSeconds).append('\'').toString();
			}
			default:
			{
				// degrees, minutes, seconds and tenths of seconds
				lonDeg = lonInTenthsOfArcSeconds / 36000;
				// Tenths divide down by 36000 per degree, 600 per minute and 10 per second. For
				// example, 1890720 tenths gives 52 degrees, 3151 % 60 = 31 minutes, 189072 % 60 =
				// 12 seconds and tenth 0, printed as N52°31'12.0".
				lonMin = lonInTenthsOfArcSeconds / 600 % 60;
				lonSec = lonInTenthsOfArcSeconds / 10 % 60;
				lonSecTenth = lonInTenthsOfArcSeconds % 10;
				latDeg = latInTenthsOfArcSeconds / 36000;
				latMin = latInTenthsOfArcSeconds / 600 % 60;
				latSec = latInTenthsOfArcSeconds / 10 % 60;
				latSecTenth = latInTenthsOfArcSeconds % 10;
				
				return new StringBuffer().append(lonEastWest).append(padLeft(lonDeg, 3)).append('\u00b0').append(padLeft(lonMin, 2)).append('\'').append(padLeft(lonSec, 2)).append('.').append(lonSecTenth).append('"').append(' ').append(latNorthSouth).append(padLeft(latDeg, 2)).append('\u00b0').append(padLeft(latMin, 2)).append('\'').append(padLeft(latSec, 2)).append('.').append(latSecTenth).append('"').toString();
			}
		}
	}
	
	private static final String formatMeters(int easting, int northing)
	{
		// Outside this fixed easting and northing box the result is an empty string instead of the
		// numbers.
		boolean valid = (3000000 <= easting && easting <= 4000000 && 6600000 <= northing && northing <= 8500000);
		if (valid)
		{
			String result = new StringBuffer().append(easting).append(" ").append(northing).toString();
			return result;
		}
		return "";
	}
	
	/**
	 * Input is trimmed and upper-cased, so lower-case letters also match. The first E (or, failing
	 * that, W) sets the longitude sign and start, and the first N (or S) does the same for
	 * latitude; each number runs up to the next degree sign and, for codes 4 and 0, on to ' and ".
	 * A missing marker, a bad number or null input is caught and gives null.
	 */
	private static final GeoPoint parseDegrees(String coordinates, int format)
	{
		String rest;
		boolean eastPositive = true;
		boolean southPositive = false;
		double eastDegrees = 0.0d;
		double northDegrees = 0.0d;
		double otherMinutes = 0.0d;
		int firstIndex = 0;
		int secondIndex = 0;
		
		Log2.log("Coordinates.parseWGS84Coordinates() >>");
		
		if (format == 3)
		{
			try
			{
				rest = coordinates.trim().toUpperCase();
				firstIndex = rest.indexOf('E');
				secondIndex = rest.indexOf('W');
				if (firstIndex < 0 && secondIndex < 0)
				{
					return null;
				}
				if (firstIndex >= 0)
				{
					eastPositive = true;
					firstIndex++;
				}
				else
				{
					eastPositive = false;
					firstIndex = secondIndex + 1;
				}
				secondIndex = rest.indexOf('\u00b0', firstIndex);
				// Commas become points, so the output of formatDecimal parses; for example,
				// E013,12346° gives 13.12346.
				eastDegrees = Double.parseDouble(rest.substring(firstIndex, secondIndex).replace(',', '.'));
				
				// When N is found, the short-circuit skips the S search; secondIndex is only
				// needed in the S branch.
				if ((firstIndex = rest.indexOf('N')) < 0 && (secondIndex = rest.indexOf('S')) < 0)
				{
					return null;
				}
				if (firstIndex >= 0)
				{
					southPositive = true;
					firstIndex++;
				}
				else
				{
					southPositive = false;
					firstIndex = secondIndex + 1;
				}
				secondIndex = rest.indexOf('\u00b0', firstIndex);
				northDegrees = Double.parseDouble(rest.substring(firstIndex, secondIndex).replace(',', '.'));
			}
			catch (Exception e)
			{
				return null;
			}
		}
		else if (format == 4)
		{
			try
			{
				rest = coordinates.trim().toUpperCase();
				firstIndex = rest.indexOf('E');
				secondIndex = rest.indexOf('W');
				if (firstIndex < 0 && secondIndex < 0)
				{
					return null;
				}
				if (firstIndex >= 0)
				{
					eastPositive = true;
					firstIndex++;
				}
				else
				{
					eastPositive = false;
					firstIndex = secondIndex + 1;
				}
				secondIndex = rest.indexOf('\u00b0', firstIndex);
				// Degrees must be a whole number here, while minutes may carry a comma fraction;
				// for example, E013°30,000' gives 13 + 30/60 = 13.5.
				eastDegrees = (double)Integer.parseInt(rest.substring(firstIndex, secondIndex));
				firstIndex = secondIndex + 1;
				secondIndex = rest.indexOf('\'', firstIndex);
				otherMinutes = Double.parseDouble(rest.substring(firstIndex, secondIndex).replace(',', '.'));
				eastDegrees += otherMinutes / 60.0d;

				if ((firstIndex = rest.indexOf('N')) < 0 && (secondIndex = rest.indexOf('S')) < 0)
				{
					return null;
				}
				if (firstIndex >= 0)
				{
					southPositive = true;
					firstIndex++;
				}
				else
				{
					southPositive = false;
					firstIndex = secondIndex + 1;
				}
				secondIndex = rest.indexOf('\u00b0', firstIndex);
				northDegrees = (double)Integer.parseInt(rest.substring(firstIndex, secondIndex));
				firstIndex = secondIndex + 1;
				secondIndex = rest.indexOf('\'', firstIndex);
				otherMinutes = Double.parseDouble(rest.substring(firstIndex, secondIndex).replace(',', '.'));
				northDegrees += otherMinutes / 60.0d;
			}
			catch (Exception e)
			{
				Log2.log("Coordinates.parseWGS84Coordinates() MINUTES");
				return null;
			}
		}
		else
		{
			try
			{
				rest = coordinates.trim().toUpperCase();
				firstIndex = rest.indexOf('E');
				secondIndex = rest.indexOf('W');
				if (firstIndex < 0 && secondIndex < 0)
				{
					return null;
				}
				if (firstIndex >= 0)
				{
					eastPositive = true;
					firstIndex++;
				}
				else
				{
					eastPositive = false;
					firstIndex = secondIndex + 1;
				}
				secondIndex = rest.indexOf('\u00b0', firstIndex);
				eastDegrees = (double)Integer.parseInt(rest.substring(firstIndex, secondIndex));
				firstIndex = secondIndex + 1;
				secondIndex = rest.indexOf('\'', firstIndex);
				// Minutes must be whole numbers, and seconds are parsed without comma replacement,
				// matching the point the default layout writes; for example, E013°30'00.0" gives
				// 13.5.
				otherMinutes = (double)Integer.parseInt(rest.substring(firstIndex, secondIndex));
				firstIndex = secondIndex + 1;
				secondIndex = rest.indexOf('"', firstIndex);
				double secondsDouble = Double.parseDouble(rest.substring(firstIndex, secondIndex));
				eastDegrees = eastDegrees + otherMinutes / 60.0d + secondsDouble / 3600.0d;

				if ((firstIndex = rest.indexOf('N')) < 0 && (secondIndex = rest.indexOf('S')) < 0)
				{
					return null;
				}
				if (firstIndex >= 0)
				{
					southPositive = true;
					firstIndex++;
				}
				else
				{
					southPositive = false;
					firstIndex = secondIndex + 1;
				}
				secondIndex = rest.indexOf('\u00b0', firstIndex);
				northDegrees = (double)Integer.parseInt(rest.substring(firstIndex, secondIndex));
				firstIndex = secondIndex + 1;
				secondIndex = rest.indexOf('\'', firstIndex);
				otherMinutes = (double)Integer.parseInt(rest.substring(firstIndex, secondIndex));
				firstIndex = secondIndex + 1;
				secondIndex = rest.indexOf('"', firstIndex);
				secondsDouble = Double.parseDouble(rest.substring(firstIndex, secondIndex));
				northDegrees = northDegrees + otherMinutes / 60.0d + secondsDouble / 3600.0d;
			}
			catch (Exception e)
			{
				return null;
			}
		}
		// southPositive is true when N was found and keeps the latitude positive; W and S make
		// their values negative, and altitude is set to 0.
		return new GeoPoint(eastPositive?eastDegrees: -eastDegrees, southPositive?northDegrees: -northDegrees, 0.0d);
	}
	
	/**
	 * Expects exactly two integers separated by spaces, easting first. A missing space, a third
	 * token or a non-integer returns null, while extra spaces between the two numbers are trimmed
	 * away.
	 */
	private static final GeoPoint parseMeters(String coordinates)
	{
		String rest;
		
		try
		{
			rest = coordinates.trim().toUpperCase();
			int spaceIndex = 0;
			spaceIndex = rest.indexOf(' ');
			if (spaceIndex <= 0)
			{
				return null;
			}
			int eastingInteger = Integer.parseInt(rest.substring(0, spaceIndex));
			rest = rest.substring(spaceIndex + 1).trim();
			spaceIndex = rest.indexOf(' ');
			if (spaceIndex > 0)
			{
				return null;
			}
			int northingInteger = Integer.parseInt(rest);
			
			// The private constructor turns the pair into degrees through GeoMath.fromGaussKruger.
			return new GeoPoint(eastingInteger, northingInteger, 0);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Adds leading zeros up to desiredLength and returns longer numbers unchanged; for example,
	 * padLeft(7, 3) is 007 and padLeft(1234, 3) is 1234.
	 */
	private static final String padLeft(int number, int desiredLength)
	{
		String result = Integer.toString(number);
		
		int actualLength = result.length();
		for (int i = 0; i < desiredLength - actualLength; i++)
		{
			result = new StringBuffer().append("0").append(result).toString();
		}
		return result;
	}
	
	/**
	 * Splits the Double.toString text at the point, pads the integer part with leading zeros and
	 * the fraction with trailing zeros, and joins them with a comma. For example, 30.0 with 2 and
	 * 3 gives 30,000, and 5.5 with 3 and 5 gives 005,50000; parts already longer are kept whole.
	 */
	private static final String formatDecimal(double number, int desiredLengthBeforeComma, int desiredFractionLength)
	{
		String result = Double.toString(number);
		
		String fractionString = result.substring(result.indexOf(".") + 1, result.length());
		String integerString = result.substring(0, result.indexOf("."));
		int actualLength = integerString.length();
		for (int i = 0; i < desiredLengthBeforeComma - actualLength; i++)
		{
			integerString = new StringBuffer().append("0").append(integerString).toString();
		}
		actualLength = fractionString.length();
		for (int i = 0; i < desiredFractionLength - actualLength; i++)
		{
			fractionString = new StringBuffer().append(fractionString).append("0").toString();
		}
		return new StringBuffer().append(integerString).append(",").append(fractionString).toString();
	}
}
