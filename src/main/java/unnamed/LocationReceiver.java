/*
 * Feeds the shared GpsState from a JSR-179 LocationProvider. handleCommand accepts only the
 * locationAPI address, checks the permission and obtains a provider. setActive or isBusy then
 * register this object as listener, and start detaches and drops the provider again. Each
 * locationUpdated call holds a lock on the state object while it parses any embedded NMEA
 * sentences and, when allowed, copies coordinates, speed and course with their flags. It then
 * estimates a satellite count from accuracy, recomputes fix quality and refreshes the screen.
 */
package unnamed;

import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * Receiver for JSR-179 Location API
 */
public class LocationReceiver extends BaseModule implements LocationListener {
	private LocationProvider provider = null;	

	/**
	 * Read from the device adapter in attach. It decides whether the Location fields are used next
	 * to NMEA text, and whether a temporary outage is reported.
	 */
	private boolean hasNmeaData = false;
	
	public final void attach(GpsState fixData, GpsEngineImpl parent) {
		super.attach(fixData, parent);
		hasNmeaData = EngineManager.getDeviceAdapter().isNmeaEnabled();
	}
	
	public final boolean handleCommand(String locator) {
		// only the Location API address is accepted
		if (0 != locator.compareTo("locationAPI:/")) {
			logMessage("- Invalid address for Location API");
			return false;
		}
		try {
			// calling a basic method with security implications: 
			//   this is the easiest way to ensure that our permission has 
			//   really been granted
			LocationProvider.getLastKnownLocation();
		} catch (Exception e) {
			logMessage("- permission check failed: " + e.getMessage());
			// warn the user to grant JSR-179 (again)
			DisplayQueue.showNotice(Resources.getLocalisedString(
					"NOTE_LOCAPI_DENIED"));	
			// reset the settings
			Settings.setBoolean(13, false);
			Settings.setString(15, "");
			return false;
		}

		// reset the provider
		try {
			// A null result is possible when no provider can be had, and is caught by the check
			// below.
			provider = LocationProvider.getInstance(null);
		} catch (LocationException e) {
			logMessage("- Exception on creating LocationProvider: " 
					+ e.toString());
			logMessage(e.getMessage());
			if (provider != null) start(); 

			return false;
		}
		if (provider == null) {
			logMessage("- no LocationProvider");
			return false;
		}
		return true;
	}

	
	public final boolean isRunning() {
		return false;
	}
	
	public final boolean isReady() {
		return true;
	}
	
	
	/**
	 * An active query asks for updates every 2 seconds; otherwise the interval in setting 32 is
	 * used. A timeout and maximum age of -1 ask for the provider defaults.
	 */
	public final boolean setActive(boolean activeQuery) {
		if (provider == null) {
			logMessage("- no LocationProvider");
			return false;
		}
		try {
			provider.setLocationListener(this, 
					activeQuery ? 2 : Settings.getInt(32), 
					-1, -1);
		} catch (Exception e) {			
			logMessage("- unable to set LocationListerner: " + e.toString());
			logMessage(e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Removes the listener, resets the provider and forgets it, so handleCommand must succeed
	 * again before setActive or isBusy can work. The stream error -1 is then passed to the owning
	 * resources.
	 */
	public final void start() {
		if (provider != null) {
			provider.setLocationListener(null, -1, -1, -1); 
			provider.reset();
			provider = null;
		}
		resetDevice();
		resources.onStreamError(-1);
	}

	
	public void locationUpdated(LocationProvider provider, Location location) {			
		// Updates arrive on the provider's thread, so the whole update runs under the lock of the
		// shared GpsState. Any exception is logged rather than thrown back to the provider.
		synchronized (device) {
 			try {
 				Location location_ = location;
 				LocationReceiver this_ = this;
				resetDevice();	
				if (location_ == null) {
					// no data - either unavailable, or location not determined yet
					logMessage("- no location data");				
				} else {
					float precision = -1f;
					// NMEA data
					String nmea = location_.getExtraInfo(
							"application/X-jsr179-location-nmea");
			        if ((nmea != null) && (nmea.length() > 0)) {
			        	// Splitting on '$' strips each sentence's leading marker, which is put
			        	// back before parsing, and only tokens starting with GP are parsed. A
			        	// sentence that throws is reported and skipped so the rest still reach the
			        	// parser.
			        	Tokenizer st = new Tokenizer(nmea, "$");
			        	String rawSentence = st.nextToken();
						String sentence;
		        		while (rawSentence != null) {
		        			sentence = rawSentence.trim(); 
							if (sentence.startsWith("GP")) {
				    			try {
				    				NmeaParser.parseSentence("$" + sentence, 
				    						this_.device);
				    			} catch (Exception e) {
				    				e.printStackTrace();
				    			}
							}
							rawSentence = st.nextToken();
						}
					}
			        // the location fields are used without NMEA data or when NMEA is enabled
			        if ((nmea == null) || this_.hasNmeaData) {
				        // coordinates
				        if (location_.isValid()
				        		&& (!this_.device.hasFlag(1)
				        		|| this_.hasNmeaData)) {		        	
				        	// Mask 63 is the sum of the six position bits set below: 1 longitude,
				        	// 2 latitude, 4 altitude, 8 course, 16 speed and 32 timestamp. The
				        	// Location fields overwrite the position only when the state has no
				        	// fix yet or NMEA is enabled.
				        	this_.device.position.reset(63);
							QualifiedCoordinates coords = location_.getQualifiedCoordinates();
							if (coords != null) {
								if (isValidDouble(coords.getLongitude())) {
									this_.device.position.position.lon = 
										coords.getLongitude();
									this_.device.position.setFlag(1, true);
								} else {
					    			this_.device.position.setFlag(1, false);
								}
								if (isValidDouble(coords.getLatitude())) {
									this_.device.position.position.lat = 
										coords.getLatitude();
									this_.device.position.setFlag(2, true);
								} else {
					    			this_.device.position.setFlag(2, false);
								}
								if (isValidDouble(coords.getAltitude())) {
									this_.device.position.position.alt = 
										coords.getAltitude();
									this_.device.position.setFlag(4, true);
								} else {
					    			this_.device.position.setFlag(4, false);
								}
				        	}
							// need valid lat/lon, cannot trust invalid fixes
							if (this_.device.position.hasFlag(1)
									&& this_.device.position.hasFlag(2)) {						
								this_.device.position.timestamp = 
									location_.getTimestamp();
				        		this_.device.position.setFlag(32, true);
								this_.device.setFlag(1, true);
								
								float hAcc = coords.getHorizontalAccuracy();
								float vAcc = coords.getVerticalAccuracy();
								// Uses the smaller accuracy, or whichever one is not NaN; e.g. 12
								// m horizontal and 30 m vertical give 12. If both are NaN the
								// result is NaN, and the estimate below gives zero.
								precision = Float.isNaN(vAcc) ? hAcc 
										: (Float.isNaN(hAcc) ? vAcc : Math.min(hAcc, vAcc));
							} else {
								this_.device.position.setFlag(1, false);
								this_.device.position.setFlag(2, false);
								this_.device.position.setFlag(32, false);
								this_.device.setFlag(1, false);
							}
				        	if (isValidFloat(location_.getSpeed())) {
				        		// JSR-179 gives speed in metres per second, and times 3.6 this
				        		// becomes km/h; e.g. 10 m/s becomes 36.
				        		this_.device.position.distance = location_.getSpeed() * 3.6;
				        		this_.device.position.setFlag(16, true);
				        	} else {
				        		this_.device.position.setFlag(16, false);
				        	}	
				        	if (isValidFloat(location_.getCourse())) {
				        		// The course in degrees is truncated, e.g. 271.8 becomes 271.
				        		this_.device.position.index = (int)location_.getCourse();
				        		this_.device.position.setFlag(8, true);
				        	} else {
				        		this_.device.position.setFlag(8, false);
				        	}
				        } else {
				        	this_.device.position.reset(63);
			    			this_.device.setFlag(1, false);
				        }
				    	// When flag 2 is clear, a satellite count is estimated for
				    	// updateFixQuality. Under 20 m gives 7 and quality 2, under 50 m gives 5
				    	// and quality 2, and under 100 m gives 3 and quality 1; otherwise, or
				    	// while precision is still -1, the count is 0.
				    	if (!this_.device.hasFlag(2)) {
							if (precision < 0) {
								// no data
								this_.device.satelliteSlots[0] = (byte) 0;
							} else if (precision < 20) {
								this_.device.satelliteSlots[0] = (byte) 7;
							} else if (precision < 50) {
								this_.device.satelliteSlots[0] = (byte) 5;
							} else if (precision < 100){
								this_.device.satelliteSlots[0] = (byte) 3;
							} else {
								this_.device.satelliteSlots[0] = (byte) 0;
							}
				    	}
			        }
			    	this_.device.updateFixQuality();
				    // update screen
				    this_.resources.refreshFix(this_.active);

			    	// isBusy sets active for a one-shot query. Once this update is shown, the
			    	// listener goes back to the configured interval and the flag is cleared.
			    	if (this_.active) {		
			    		// stop after a single position update
				    	this_.setActive(false);
			    		this_.active = false;
			    	}
			    }
 			} catch (Exception e) {
 				logMessage("Location update ex: " + e.toString());
 			}
		}
	}
	
	/**
	 * @see LocationListener#providerStateChanged(javax.microedition.location.LocationProvider, int)
	 */
	public void providerStateChanged(LocationProvider provider_, int newState) {
        switch (newState) {			
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			// A temporary outage is reported as -8 only without NMEA data, and out of service
			// always as -9. AVAILABLE changes nothing.
			if (!hasNmeaData) resources.onStreamError(-8);
			break;
		case LocationProvider.OUT_OF_SERVICE:
			resources.onStreamError(-9);
			break;
		case LocationProvider.AVAILABLE:			
			break;
		default:
			break;
		}
	}
	
	
	private static boolean isValidFloat(float value) {
		// Besides NaN and the infinities, the largest and smallest positive values are rejected
		// and treated as missing.
		if (Float.isNaN(value)
				|| (value == Float.MAX_VALUE) 
				|| (value == Float.MIN_VALUE) 
				|| (value == Float.NEGATIVE_INFINITY)
				|| (value == Float.POSITIVE_INFINITY)) {
			return false;
		}		
		return true;
	}

	
	private static boolean isValidDouble(double value) {
		if (Double.isNaN(value)
				|| (value == Double.MAX_VALUE) 
				|| (value == Double.MIN_VALUE) 
				|| (value == Double.NEGATIVE_INFINITY)
				|| (value == Double.POSITIVE_INFINITY)) {
			return false;
		}		
		return true;
	}

	private static void logMessage(String message) {
		Log2.write("JSR179Receiver: " + message);
	}

	/**
	 * Starts a one-shot query. active is set before the listener is registered at a 2 second
	 * interval, so the first locationUpdated switches back to the normal interval. Returns false
	 * if there is no provider or if registration throws.
	 */
	public final boolean isBusy() {
		if (provider != null) {
			active = true;
			try {
				provider.setLocationListener(this, 2, -1, -1);
			} catch (Exception e) {			
				logMessage("- unable to set LocationListerner: " + e.toString());
				logMessage(e.getMessage());				
				return false;
			}
			return true;
		}
		return false;
	}
}
