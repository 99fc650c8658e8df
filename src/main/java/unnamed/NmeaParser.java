/*
 * Parses four NMEA sentence types into a shared GpsState. parseSentence checks the tag and the XOR
 * checksum, splits the text into the static fields vector, then hands it to one private parser
 * chosen by type. RMC gives position, speed, heading and time; GGA gives altitude; GSA gives
 * satellite slots and two dilution values; GSV builds the satellite list across a series of
 * messages. Each parser reads fields by position and sets flags marking which values parsed, and
 * the shared vector is why parseSentence is synchronized on the class.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public final class NmeaParser {
	
	/**
	 *  NMEA Parser
	 */

	private static Vector		fields = new Vector(20);

	// private constructor : class is static
	private NmeaParser(){}

	/**
	 * Sentences shorter than six characters, with another tag, or with a checksum mismatch are
	 * dropped without touching l; a checksum tail that is not hexadecimal makes Integer.parseInt
	 * throw out of this method.
	 */
	public static final synchronized void parseSentence(String sentence,GpsState l){
		
		// clear previous fields
		fields.removeAllElements();

		// trap trivial packets
		if(sentence.length()<6) return;

		final int no;
		int t  = 0,i, b = 0, length = sentence.length();

		// 1. Retrieve Packet Type
		if( sentence.startsWith("$GPRMC") )
			no = 1;
		else if( sentence.startsWith("$GPGGA") )
			no = 2;
		else if( sentence.startsWith("$GPGSA") )
			no = 3;
		else if( sentence.startsWith("$GPGSV") )
			no = 4;
		else return;

		// 2. Validate Checksum
		for(i=0; i<length; i++){
			// XOR every character after '$' up to '*'; starting from b == 0 the conditional gives
			// the same result as a plain XOR.
			if( sentence.charAt(i) == '$' )						continue;
			if( sentence.charAt(i) == '*' ) { break; }
			b = (b==0) ? sentence.charAt(i) : ((int)sentence.charAt(i)) ^ b;
		}
		// The last two characters are read as the hex checksum, so nothing may follow it; "*4A"
		// gives 74.
		String checksum = sentence.substring(length-2,length);
		int checkNo = Integer.parseInt(checksum,16);
		if( checkNo != b ) return;

		// 3. Tokenize
		String token = null;
		// Each ',' or '*' closes a field, so field 0 is the tag, empty fields become empty strings
		// and the checksum after '*' is not stored.
		for( i=0; i<sentence.length(); i++ ){
			if( sentence.charAt(i) == ',' || sentence.charAt(i) == '*'){
				token = sentence.substring(t,i);
				fields.addElement(token);
				t = i+1;
			}
		}
		
		// 4. Dispatch by sentence type
		switch(no) {
			case 1 : parseC(l);break;
			case 2 : parseA(l);break;
			case 3 : parseB(l);          return;
			case 4 : parseD(l);
		}
		return;
	}

	// GSV: satellites in view
	private static final void parseD(GpsState l){

		if( fields.size() < 4	)	return;
		
		int totalNo = 0;

		// parse
		int packetNo = Integer.parseInt( (String)fields.elementAt(1) );
		// packetNo is field 1, the number of messages in the series, and no is field 2, the number
		// of this message; field 3 is the count of satellites in view.
		int no = Integer.parseInt( (String)fields.elementAt(2) );
		int G = Integer.parseInt( (String)fields.elementAt(3) );

		// first message of the series: reset satellite list
		if(no == 1 ){
			// The first message of a series clears the satellite list in timeData and flag 2 on l,
			// which is set again only by the last message.
			l.timeData.reset();
			l.setFlag(2, false);
		}

		// how many for this packet ?
		if( packetNo == no ){
			// Only the last message may carry fewer than four satellites: G = 11 gives 3, G = 8
			// gives 0 raised to 4, and G = 0 gives none.
			totalNo = G % 4;
			if( totalNo == 0 ) totalNo = 4;
			if( G == 0 ) totalNo = 0;
		}
		else totalNo = 4;
		
		// trap packet with too few fields
		if( fields.size() < (4 + (totalNo << 2) )	)	return;

		int status;
		String value;

		TrackPoint point = null;

		// loop satellites of this packet
		for( int i=0;i<totalNo; i++ ){

			// 1. PRN, or -1 if invalid
			try{
				// Satellite i uses fields 4+4i to 7+4i; an empty or non-numeric PRN becomes -1 and
				// that satellite's other fields are skipped.
				status = Integer.parseInt( (String)fields.elementAt(4 + (i<<2) ) );
			}
			catch(Exception e){
				status = -1;
			}

			// check prn validity
			if(status == -1) 	point = null;
			else{
				// satellite may already be in the list - if so, update it, else create new
				point = null;

				// A point with flag 2 and the same PRN in status is reused, so repeated messages
				// update entries instead of duplicating them.
				for( int j=0;j<l.timeData.points.size(); j++){
					final TrackPoint position;
					if( (position = (TrackPoint)l.timeData.points.elementAt(j)).hasFlag(2) && status == position.status ){
						point = position;
						break;
					}					
				}

				if( point == null ){
					point = new TrackPoint();
					point.setFlag(2, true);
					point.status = status;
					l.timeData.points.addElement(point);
				}
			}

			// extract satellite data
			if( point != null ){

				// elevation
				try{
					// Elevation goes into point.longitude with flag 8, azimuth into latitude with
					// flag 4, SNR into type with flag 1; an empty or unparsable field clears its
					// flag but leaves the old value.
					value = (String) fields.elementAt(5 + (i<<2));
					if(value != null && value.length() > 0 ){
						point.longitude = Double.parseDouble(value);
						point.setFlag(8, true);
					}
					else point.setFlag(8, false);
				}

				catch(Exception e){
					point.setFlag(8, false);
				}

				// azimuth
				try{
					value = (String) fields.elementAt(6 + (i<<2));
					if(value != null && value.length() > 0 ){
						point.latitude = Double.parseDouble(value);
						point.setFlag(4, true);
					}
					else point.setFlag(4, false);
				}

				catch(Exception e){
					point.setFlag(4, false);
				}

				// signal to noise ratio
				try{
					value = (String) fields.elementAt(7 + (i<<2));
					if(value != null && value.length() > 0 ){
						point.type = Integer.parseInt(value);
						point.setFlag(1, true);

						// store link between packet count, sentence count, and generic satellite number
						if( EngineManager.getDeviceAdapter().tracksSatellitesInView() ){
							// Only when the adapter tracks satellites in view, a satellite with an
							// SNR goes to slot 1 + (no-1)*4 + i, so message 2, satellite 1 lands
							// in slot 6; slot 0 counts entries.
							l.satelliteSlots[1+(((no-1)<<2)+i)] = status;
							l.satelliteSlots[0]++;
						}
					}
					else {
						point.setFlag(1, false);
					}
				}
				catch(Exception e){
					point.setFlag(1, false);
				}
			}
		}

		// update validity
		if( packetNo == no ) l.setFlag(2, true);
	}

	// GSA: satellites in use and dilution of precision
	private static final void parseB(GpsState l){

		int i, b = 0;
		String value;

		// GSA needs 18 fields: PRNs are fields 3 to 14, the dilution values fields 16 and 17.
		if( fields.size() < 18	)	return;

		// clear stored satellite ids
		for( i=1; i<13; i++ ){
			// Slots 1 to 12 are reset to -1 and the count to zero first, so satellites absent from
			// this sentence do not linger.
			l.satelliteSlots[i] = -1;
		}
		l.satelliteSlots[0] = 0;

		// retrieve prns
		for( i=0; i<12; i++ ){

			// retrieve ID
			value = (String) fields.elementAt(i + 3);

			// An empty PRN leaves its slot at -1 uncounted; a non-numeric one is stored as -1 but
			// still counted.
			if( value!= null && value.length() > 0 ){
				try
				{
					b = Integer.parseInt(value);
				}
				catch( Exception e)
				{
					b = -1;
				}
				l.satelliteSlots[1+i] = b;
				l.satelliteSlots[0]++;
			}
		}

		// Retrieve HDOP / VDOP
		try{
			value = (String) fields.elementAt(16);
			if(value != null && value.length() > 0 ){
				l.timeData.scaleX = Double.parseDouble(value);
				l.timeData.setFlag(1, true);
			}
			else l.timeData.setFlag(1, false);
		}

		catch(Exception e){
			l.timeData.setFlag(1, false);
		}

		try{
			value = (String) fields.elementAt(17);
			if(value != null && value.length() > 0 ){
				l.timeData.scaleY = Double.parseDouble(value);
				l.timeData.setFlag(2, true);
			}
			else l.timeData.setFlag(2, false);
		}

		catch(Exception e){
			l.timeData.setFlag(2, false);
		}
		return;
	}

	// GGA: altitude
	private static final void parseA(GpsState l){

		String s;

		// Ignored when shorter than 15 fields or when field 6 is "0"; otherwise only the altitude
		// in field 9 is read.
		if( fields.size() < 15	|| ((String) fields.elementAt(6)).equals("0"))	return;

		// reset altitude
		l.position.reset(4);

		// altitude
		try{
			s = (String) fields.elementAt(9);
			if(s != null && s.length() > 0 ){
				l.position.position.alt = Double.parseDouble(s);
				l.position.setFlag(4, true);
			}
			else l.position.setFlag(4, false);
		}
		catch(Exception e){
			l.position.setFlag(4, false);
			return;
		}
	}

	// RMC: Lat. / Long / Time / Speed / Heading + Validity
	private static final void parseC(GpsState l){

		// Ignored when short or when field 2 is exactly "V"; any other status is parsed.
		if( fields.size() < 12	|| ((String) fields.elementAt(2)).equals("V") )	return;
		String value, date, latHemi, longHemi;

		// clear validity
		l.setFlag(1, false);

		// reset lat/long, speed, heading and time
		l.position.reset(59);

		String latStr, longStr;

		// Lat (message #3 = lat. value)
		try{
			latStr = (String) fields.elementAt(3);
			latHemi = (String) fields.elementAt(4);
			if(latStr != null && latStr.length() > 0 && latHemi != null && latHemi.length() > 0 ){
				// Latitude uses two degree digits; any failure in parseCoords lands in the catch
				// and clears flag 2.
				final double latVal = parseCoords(latStr,latHemi,2);
				l.position.position.lat = latVal;
				l.position.setFlag(2, true);
			}
			else l.position.setFlag(2, false);
		}
		catch(Exception e){
			l.position.setFlag(2, false);
		}

		// Long (message #5 = long. value)
		try{
			longStr = (String) fields.elementAt(5);
			longHemi = (String) fields.elementAt(6);
			if(longStr != null && longStr.length() > 0 && longHemi != null && longHemi.length() > 0){
				final double longVal = parseCoords(longStr,longHemi,3);
				l.position.position.lon = longVal;
				l.position.setFlag(1, true);
			}
			else l.position.setFlag(1, false);
		}
		catch(Exception e){
			l.position.setFlag(1, false);
		}

		// Speed (message #7 = speed)
		try{
			value = (String) fields.elementAt(7);
			if(value != null && value.length() > 0 ){
				// Field 7 is scaled by 1.85, so 10.0 becomes 18.5.
				l.position.distance = Double.parseDouble(value) * 1.85;
				l.position.setFlag(16, true);
			}
			else l.position.setFlag(16, false);
		}

		catch(Exception e){
			l.position.setFlag(16, false);
		}

		// Direction/Heading (message #8)
		try{
			value = (String) fields.elementAt(8);
			if(value != null && value.length() > 0 ){
				// Heading is truncated to an int: 84.9 becomes 84.
				l.position.index =  (int)Double.parseDouble(value);
				l.position.setFlag(8, true);
			}
			else l.position.setFlag(8, false);
		}
		catch(Exception e){
			l.position.setFlag(8, false);
		}

		// Date/Time (message #1 = time, #9 = date)
		try{
			value = (String) fields.elementAt(1);
			date = (String) fields.elementAt(9);
			if(value != null && value.length() > 0 && date != null && date.length() > 0 ){
				final TrackPoint2 location;
				final Calendar C;
				int day, month, year, hour, minute, second;
				// Time and date each need six characters; only the first six of the time are read,
				// so fractional seconds are dropped.
				if( ( value.length() < 6  ) || ( date.length() < 6 ) ) throw new IllegalArgumentException();
				// Digits are taken in pairs: date "230394" gives day 23, month 3, year 94, stored
				// below as 2094 with month 2 since Calendar months count from zero.
				day = parseDigits(date,0,2);
				month = parseDigits(date,2,4);
				year = parseDigits(date,4,6);
				hour = parseDigits(value,0,2);
				minute = parseDigits(value,2,4);
				second = parseDigits(value,4,6);
				(C = Calendar.getInstance(TimeZone.getTimeZone("GMT"))).set(Calendar.YEAR,year+2000);
				C.set(Calendar.MONTH,month-1);
				C.set(Calendar.DATE,day);
				C.set(Calendar.HOUR_OF_DAY, hour);
				C.set(Calendar.MINUTE, minute);
				C.set(Calendar.SECOND,second);
				location = l.position;
				location.timestamp = C.getTime().getTime();
				l.position.setFlag(32, true);
			}
			else l.position.setFlag(32, false);
		}

		catch(Exception e){
			l.position.setFlag(32, false);
		}

		// l's flag 1, cleared at the start, is set only when both longitude (flag 1) and latitude
		// (flag 2) parsed from this sentence.
		if( l.position.hasFlag(1) && l.position.hasFlag(2) ) l.setFlag(1, true);
	}

	// converts (d)ddmm.mmmm plus hemisphere into signed decimal degrees
	private static final double parseCoords(String value,String hemisphere,int degreeDigits){

		// Requires at least six minute characters after the degrees: "4807.038" with two degree
		// digits gives 48 + 7.038 / 60 = 48.1173, negated for "S", or "W" when three degree digits
		// are used.
		if( value.length() < degreeDigits + 6 ) throw new IllegalArgumentException();
		final int degrees = parseDigits(value,0,degreeDigits);
		final double minutes = Double.parseDouble(value.substring(degreeDigits)) / 60.0;
		if( hemisphere.equals(degreeDigits == 2 ? "S" : "W") ) return -degrees - minutes;
		return degrees + minutes;
	}
	
	/**
	 * Reads the characters from index to index2 - 1 as a decimal number, right to left, without
	 * checking for digits: "123" gives 3 + 20 + 100, and a non-digit adds an arbitrary amount
	 * instead of throwing.
	 */
	private static final int parseDigits(String string,int index,int index2){

		int result = 0;
		int multiplier = 1;

		for( int i = index2 - 1; i>=index; i--){
			result += multiplier * ( string.charAt(i) - '0' );
			multiplier *= 10;
		}
		return result;
	}
}
