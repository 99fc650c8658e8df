package unnamed;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * 
 * A static class to parse GPS sentences
 */
public final class GpsSentenceParser {
	/**
	 * Shared scratch list of the tokens of the sentence being parsed. It is cleared on each
	 * parseSentence call, so parsing is not reentrant, and all getters read fixed positions from
	 * it.
	 */
	private static Vector records = new Vector();
	

		private GpsSentenceParser() {
		// never called
	}

	/**
	 * Utility method. Given a GPS sentence, determine if it is a recognized sentence type. Sentences starting with !LOC return 100,
	 * sentences starting with ?LOC return 200, anything else returns -1.
	 * @param s the sentence to parse 
	 * @return the sentence type
	 */
	public static final int sentenceType(final String s) {
		if (s.length() >= 4 && (s.charAt(0) == '!' || s.charAt(0) == '?')) {
			/*
			 * Sentence appears good so far. Compare the prefix to finish classifying it
			 */
			if (s.startsWith("!LOC") == true) {
				return 100;

			}
			if (s.startsWith("?LOC") == true) {
				return 200;

			}

		}

		return -1;

	}

	/**
	 * Parses a sentence into a message
	 * 
	 * @param phoneNumber
	 * @param _sentence
	 * @param _userData
	 * @return the parsed message
	 */
	public static final Message2 parseSentence(final String phoneNumber, final String _sentence, final String _userData) {
		String sentence = _sentence.trim();

		// Tokens from the previous sentence must be dropped before tokenizing, or the fixed field
		// positions would point at stale data.
		records.removeAllElements();

		int sentenceType = sentenceType(sentence);

		final Message2 message = new Message2(phoneNumber, sentence, sentenceType, _userData);
		message.timestamp = Settings.now();

		if (sentenceType == -1) {
			// Unknown sentence type. We are finished regardless

			return message;

		}

		Tokenizer tokenizer = new Tokenizer(sentence, "_");
		String token = null;
		while ((token = tokenizer.nextToken()) != null) {
			records.addElement(token);

		}

		// A last record starting with '*' holds several sub records
		String token3 = (String) records.elementAt(records.size() - 1);
		// A trailing '*' token packs several sub records. It is replaced by one record per '*'
		// piece so that each lands at its own index from 12 on. For example "*JE5*JA9" becomes
		// "*JE5" and "*JA9".
		if (token3.length() > 0 && token3.charAt(0) == '*') {
			// Remove the last one from the list and break it into multiple parts
			records.removeElementAt(records.size() - 1);

			tokenizer = new Tokenizer(token3, "*"); //$NON-NLS-1$
			while ((token3 = tokenizer.nextToken()) != null) {
				// The tokenizer strips the '*' delimiter, so it is put back. The later checks for
				// "*JE", "*JA" and "*E" depend on that prefix.
				token3 = "*" + token3;
				records.addElement(token3);

			}

		}

		// Now that the sentence has been broken into its tokens. Get the sentence specific fields to return to caller
		switch (sentenceType) {
			case 100:

				// parse the fix fields
				if (parseFixFields(message) == true) {

				} else {
					message.valid = false;

				}

				break;

			case 200:
				/*
				 * Nothing more to parse for this sentence type
				 */
				break;

		}

		return message;

	}

	/**
	 * Parses the fix fields of a sentence
	 * @param message
	 * @return true if a valid fix was parsed
	 */
	private static final boolean parseFixFields(final Message2 message) {
		// Fields 0 to 11 are required. Any index of 12 or more is an optional trailing field.
		if (records.size() < 12) {
			return false;

		}

		final TimedPoint lastFix = new TimedPoint(0.0d, 0.0d, 0.0d, 0L);
		lastFix.lat = getLatitude(6);
		lastFix.lon = getLongitude(7);
		lastFix.timestamp = getTimeStamp(8, 9);
		
		/* Check to see if we were able to parse a valid lattitude longitude and date and time */
		if (lastFix.isValid() == true && lastFix.timestamp != 0) {
			// A valid fix such post the data back to caller
			message.fix = lastFix;
			message.battery = getBattery(3);
			message.speed = getSpeed(10);
			message.heading = getHeading(11);

			/* Look for optional fields that can follow the heading field up to end of record */
			for (int ii = 12; ii < records.size(); ++ii) {
				// Make Uppercase and scan for CSQ, SAT, *JE, *JA, *E
				final String temp = ((String) records.elementAt(ii)).toUpperCase();
				if (temp.indexOf("CSQ:") != -1) {
					// CSQ information;
					message.signalQuality = getCsq(ii);

				} else if (temp.indexOf("SAT:") != -1) {
					// SAT information
					message.satellites = getSatellites(ii);

				} else if (temp.indexOf("*JE") != -1) {
					final Vector list = parseSubRecords(ii, message.fix);
					if (list != null && !list.isEmpty()) {
						// This uses the first element of the parsed sub records as an int array, and
						// its first entry becomes the value.
						final int[] fieldList = (int[]) list.firstElement();

						// Integer field
						message.satellites = fieldList[0];
					}

				} else if (temp.indexOf("*JA") != -1) {
					final Vector list = parseSubRecords(ii, message.fix);
					if (list != null && !list.isEmpty()) {
						final int[] fieldList = (int[]) list.firstElement();

						// Integer field
						message.signalQuality = fieldList[0];
					}

				} else if (temp.indexOf("*E") != -1) {
					/* Sub records need at least 10 characters here */
					Vector list = null;
					// The sub record must be at least 10 characters long. Otherwise extraRecords
					// is set to null, and a failed parse also leaves it null.
					if (isIndexValid(ii) == true) {
						final String sub = (String) records.elementAt(ii);
						if (sub.length() >= 10) {
							final Vector results = new Vector();
							if (Base64Geo.parseLine(sub, message.fix, results) == true) {
								list = results;
							}
						}
					}
					message.extraRecords = list;

				}

			}

			return true;

		} else {
			return false;

		}

	}

	/* Get the longitude value within the record at the indicated location */
	private static final double getLongitude(final int recordIndex) {
		if (isIndexValid(7) == false) {
			// -1000 is outside every valid longitude and latitude, so it serves as the failure
			// value that TimedPoint.isValid is expected to reject.
			return -1000.0d;

		}

		/* Expected length is 12 */
		final String temp = ((String) records.elementAt(7)).toUpperCase();
		if (temp.length() != 12) {
			logError("getLongitude failed on:" + temp); //$NON-NLS-1$ 
			return -1000.0d;

		}

		/* First character must be either E or W */
		boolean west = false;
		if (temp.charAt(0) == 'E') {

		} else if (temp.charAt(0) == 'W') {
			west = true;

		} else {
			logError("getLongitude failed on:" + temp); //$NON-NLS-1$ 
			return -1000.0d;

		}

		/* Position 1-3 indicate the degrees */
		int degrees = 0;

		/* Postion 5,6 indicate the minutes */
		int minutes = 0;

		/* Decimal seconds */
		double seconds = 0.0d;

		try {
			degrees = Integer.parseInt(temp.substring(1, 4));
			minutes = Integer.parseInt(temp.substring(5, 7));

			/* seconds */
			seconds = Double.parseDouble(temp.substring(8).replace(',', '.'));

		} catch (Exception ex) {
			logError("getLongitude failed on:" + temp); //$NON-NLS-1$ 
			return -1000.0d;

		}

		/* Validate degrees are in range */
		if (degrees < 0 || degrees > 180) {
			logError("getLongitude failed on:" + temp); //$NON-NLS-1$ 
			return -1000.0d;

		}

		if (minutes < 0 || minutes > 60) {
			logError("getLongitude failed on:" + temp); //$NON-NLS-1$ 
			return -1000.0d;

		}

		if (seconds < 0 || seconds > 60) {
			logError("getLongitude failed on:" + temp); //$NON-NLS-1$ 
			return -1000.0d;

		}

		// Degrees, minutes and seconds are converted to decimal degrees. West is made negative
		// below.
		double longitude = (double) degrees + ((double) minutes / 60.0d) + (seconds / 3600.0d);

		if (west) {
			longitude = -longitude;

		}

		return longitude;
	}

	/* Get the latitude value within the record at the indicated location */
	private static final double getLatitude(final int recordIndex) {
		if (isIndexValid(6) == false) {
			return -1000.0d;

		}

		/* Expected length is 11 */
		final String temp = ((String) records.elementAt(6)).toUpperCase();
		if (temp.length() != 11) {
			logError("getLatitude failed on:" + temp); //$NON-NLS-1$ 
			return -1000.0d;

		}

		/* First character must be either N or S */
		boolean south = false;
		if (temp.charAt(0) == 'N') {

		} else if (temp.charAt(0) == 'S') {
			south = true;

		} else {
			logError("getLatitude failed on:" + temp); //$NON-NLS-1$ 
			return -1000.0d;

		}

		/* Position 1-2 indicate the degrees */
		int degrees = 0;

		/* Postion 4,5 indicate the minutes */
		int minutes = 0;

		/* Decimal seconds */
		double seconds = 0.0d;

		try {
			degrees = Integer.parseInt(temp.substring(1, 3));
			minutes = Integer.parseInt(temp.substring(4, 6));

			/* seconds */
			seconds = Double.parseDouble(temp.substring(7).replace(',', '.'));

		} catch (Exception ex) {
			logError("getLatitude failed on:" + temp); //$NON-NLS-1$ 
			return -1000.0d;

		}

		/* Validate degrees are in range */
		if (degrees < 0 || degrees > 90) {
			logError("getLatitude failed on:" + temp); //$NON-NLS-1$ 
			return -1000.0d;

		}

		if (minutes < 0 || minutes > 60) {
			logError("getLatitude failed on:" + temp); //$NON-NLS-1$ 
			return -1000.0d;

		}

		if (seconds < 0 || seconds > 60) {
			logError("getLatitude failed on:" + temp); //$NON-NLS-1$ 
			return -1000.0d;

		}

		// The result is in decimal degrees, and south is made negative below.
		double lattitude = (double) degrees + ((double) minutes / 60.0d) + (seconds / 3600.0d);

		if (south) {
			lattitude = -lattitude;

		}

		return lattitude;
	}

	/* Get the batter value within the record at the indicated location */
	private static final int getBattery(final int recordIndex) {
		if (isIndexValid(3) == false) {
			return -1;
		}

		final String temp = (String) records.elementAt(3);

		/* Max size is 4. Otherwise bad token */
		if (temp.length() > 4) {
			logError("getBattery failed on:" + temp); //$NON-NLS-1$ 
			return -1;
		}

		/* Last character must be % */
		if (temp.charAt(temp.length() - 1) != '%') {
			logError("getBattery failed on:" + temp); //$NON-NLS-1$ 
			return -1;
		}

		/* Build string of digits */
		int argIndex = 0;

		final StringBuffer buffer = new StringBuffer();
		// Only the leading digits are taken, so for "85%" the parse reads "85".
		while (argIndex < temp.length() && Character.isDigit(temp.charAt(argIndex)) == true) {
			buffer.append(temp.charAt(argIndex));
			++argIndex;
		}

		if (buffer.length() == 0) {
			logError("getBattery failed on:" + temp); //$NON-NLS-1$ 
			return -1;
		}

		// -1 is the failure value for battery, heading, CSQ and satellite count.
		int battery = -1;
		try {
			/* Convert to an int */
			battery = Integer.parseInt(buffer.toString());
		} catch (Exception ex) {
			logError("getBattery failed on:" + temp); //$NON-NLS-1$ 
			return -1;
		}

		if (battery < 0 || battery > 100) {
			logError("getBattery failed on:" + temp); //$NON-NLS-1$ 
			return -1;
		}

		return battery;
	}

	/* Get the speed value within the record at the indicated location */
	private static final double getSpeed(final int recordIndex) {
		if (isIndexValid(10) == false) {
			return -1.0d;
		}

		final String temp = ((String) records.elementAt(10)).toUpperCase();

		/* Max size is 7. Otherwise bad token */
		if (temp.length() > 7) {
			logError("getSpeed failed on:" + temp); //$NON-NLS-1$ 
			return -1.0d;
		}

		/* Must contain KM/H */
		if (temp.indexOf("KM/H") == -1) {
			logError("getSpeed failed on:" + temp); //$NON-NLS-1$ 
			return -1.0d;
		}

		/* Build string of digits */
		int recordIndex2 = 0;

		final StringBuffer buffer = new StringBuffer();
		// Leading digits, '.' and ',' are collected. A ',' left in the buffer makes parseDouble
		// throw, which is caught below and gives -1.
		while (recordIndex2 < temp.length() && (Character.isDigit(temp.charAt(recordIndex2)) == true || temp.charAt(recordIndex2) == '.' || temp.charAt(recordIndex2) == ',')) {
			buffer.append(temp.charAt(recordIndex2));
			++recordIndex2;
		}

		if (buffer.length() == 0) {
			logError("getSpeed failed on:" + temp); //$NON-NLS-1$ 
			return -1.0d;
		}

		double speed = -1.0d;
		try {
			/* Convert to an double value */
			speed = Double.parseDouble(buffer.toString());
		} catch (Exception ex) {
			logError("getSpeed failed on:" + temp); //$NON-NLS-1$ 
			return -1.0d;
		}

		// Speeds outside 0 to 900 are rejected.
		if (speed < 0.0d || speed > 900.0d) {
			logError("getSpeed failed on:" + temp); //$NON-NLS-1$ 
			return -1.0d;
		}

		return speed;
	}

	/* Get the heading value within the record at the indicated location */
	private static final int getHeading(final int recordIndex) {
		if (isIndexValid(11) == false) {
			return -1;
		}

		final String temp = ((String) records.elementAt(11)).toUpperCase();

		/* Max size is 6. Otherwise bad token */
		if (temp.length() > 6) {
			logError("getHeading failed on:" + temp); //$NON-NLS-1$ 
			return -1;
		}

		/* Must contain DEG */
		temp.toLowerCase();
		// "DEG" is matched against the upper-cased token. For example "270DEG" gives 270.
		if (temp.indexOf("DEG") == -1) {
			logError("getHeading failed on:" + temp); //$NON-NLS-1$ 
			return -1;
		}

		/* Build string of digits */
		int recordIndex2 = 0;

		final StringBuffer buffer = new StringBuffer();
		while (recordIndex2 < temp.length() && Character.isDigit(temp.charAt(recordIndex2)) == true) {
			buffer.append(temp.charAt(recordIndex2));
			++recordIndex2;
		}

		if (buffer.length() == 0) {
			logError("getHeading failed on:" + temp); //$NON-NLS-1$ 
			return -1;
		}

		int heading = -1;
		try {
			/* Convert to an int */
			heading = Integer.parseInt(buffer.toString());
		} catch (Exception ex) {
			logError("getHeading failed on:" + temp); //$NON-NLS-1$ 
			return -1;
		}

		// The value 360 is accepted as well as 0.
		if (heading < 0 || heading > 360) {
			logError("getHeading failed on:" + temp); //$NON-NLS-1$ 
			return -1;
		}

		return heading;
	}

	/* Get a composite date/time stamp value that is stored in two successive string positions */
	private static final long getTimeStamp(final int recordIndex1, final int recordIndex2) {
		// A result of 0 means failure. parseFixFields rejects a fix whose timestamp is 0.
		long timeStamp = 0;

		if (isIndexValid(8) == false || isIndexValid(9) == false) {
			return timeStamp;

		}

		// The date is expected as "dd?mm?yyyy" and the time as "hh?mm?ss", where each '?' can be
		// any single separator character. For example "05.03.2015" with "14:07:09" gives 5 March
		// 2015 14:07:09 GMT.
		String dateStamp = (String) records.elementAt(8);
		String timeStamp2 = (String) records.elementAt(9);

		try {
			// The calendar is set to GMT so the stamp does not depend on the device time zone.
			final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			final int day = Integer.parseInt(dateStamp.substring(0, 2));
			final int month = Integer.parseInt(dateStamp.substring(3, 5));
			/* Year 2015 etc */
			final int year = Integer.parseInt(dateStamp.substring(6));

			/* 24 hour military time */
			final int hour = Integer.parseInt(timeStamp2.substring(0, 2));
			final int minute = Integer.parseInt(timeStamp2.substring(3, 5));
			final int second = Integer.parseInt(timeStamp2.substring(6));

			calendar.set(Calendar.YEAR, year);
			// Calendar months are zero-based.
			calendar.set(Calendar.MONTH, month - 1);
			calendar.set(Calendar.DAY_OF_MONTH, day);

			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, second);

			timeStamp = calendar.getTime().getTime();

			/* Time string does not have milliseconds for accuracy. Set to zero */
			timeStamp = (timeStamp / (long) 1000) * (long) 1000;

		} catch (Exception ex) {
			logError("getTimeStamp failed on:" + dateStamp + "_" + timeStamp2); //$NON-NLS-1$ 
			timeStamp = 0;

		}

		return timeStamp;
	}

	/* Get the CSQ value within the record at the indicated location */
	private static final int getCsq(final int recordIndex) {
		if (isIndexValid(recordIndex) == false) {
			return -1;

		}

		final String temp = ((String) records.elementAt(recordIndex)).toUpperCase();

		/* Max size is 6. Otherwise bad token */
		if (temp.length() > 6) {
			return -1;

		}

		if (temp.indexOf("CSQ:") == -1) {
			return -1;

		}

		/* Build string of digits */
		final StringBuffer buffer = new StringBuffer();
		// Every digit in the token is collected, not only the leading ones. For example "CSQ:17"
		// gives 17.
		for (int ii = 0; ii < temp.length(); ++ii) {
			if (Character.isDigit(temp.charAt(ii))) {
				buffer.append(temp.charAt(ii));

			}

		}

		if (buffer.length() == 0) {
			return -1;

		}

		int value = -1;
		try {
			/* Convert to an int */
			value = Integer.parseInt(buffer.toString());

		} catch (Exception ex) {
			return -1;

		}

		if (value < 0 || value > 360) {
			return -1;

		}

		return value;
	}

	/* Get the satellite count within the record at the indicated location */
	private static final int getSatellites(final int recordIndex) {
		if (isIndexValid(recordIndex) == false) {
			return -1;

		}

		final String data = ((String) records.elementAt(recordIndex)).toUpperCase();

		/* Max size is 6. Otherwise bad token */
		if (data.length() > 6) {
			return -1;

		}

		if (data.indexOf("SAT:") == -1) {
			return -1;

		}

		/* Build string of digits */
		final StringBuffer buffer = new StringBuffer();
		for (int ii = 0; ii < data.length(); ++ii) {
			if (Character.isDigit(data.charAt(ii))) {
				buffer.append(data.charAt(ii));

			}

		}

		if (buffer.length() == 0) {
			return -1;

		}

		int value = -1;
		try {
			/* Convert to an int */
			value = Integer.parseInt(buffer.toString());

		} catch (Exception ex) {
			return -1;

		}

		// Satellite counts outside 0 to 12 are rejected.
		if (value < 0 || value > 12) {
			return -1;

		}

		return value;
	}

	/* Parse a sub record within the message field. */
	private static final Vector parseSubRecords(final int recordIndex, final TimedPoint lastPoint) {
		if (isIndexValid(recordIndex) == false) {
			return null;

		}

		final String sub = (String) records.elementAt(recordIndex);
		// With fewer than 3 characters there is nothing after a tag such as "*JE", so this returns
		// null.
		if (sub.length() < 3) {
			/* No sub fields to parse */
			return null;

		}

		final Vector results = new Vector();

		// lastPoint is passed to Base64Geo.parseLine together with the sub record, and the parsed
		// entries are added to results.
		final boolean status = Base64Geo.parseLine(sub, lastPoint, results);

		if (status == true) {
			return results;

		} else {
			return null;

		}

	}

	/* Validates the sentence was parsed far enough to have a valid token at the indicatively index */
	private static final boolean isIndexValid(final int index) {
		// Every getter calls this first, so a short sentence produces failure values rather than
		// exceptions.
		if (index < 0 || index >= records.size()) {
			return false;
		}

		return true;
	}

	/**
	 * Used to log error messages
	 */
	private static void logError(final String error) {
		Log2.write("MPTP: " + error); //$NON-NLS-1$ 
	}

}
