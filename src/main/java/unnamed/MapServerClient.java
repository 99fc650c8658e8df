package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;

/**
 * MapServerClient queries the map server for map tiles over HTTP.
 */
public final class MapServerClient extends MapRequestWorker {

	/**
	 * Device id sent with every tile request.
	 */
	private static String				deviceId			= null;

	/**
	 * The singleton instance.
	 */
	private static MapServerClient	instance			= null;

	/**
	 * The class that is listening to result events.
	 */
	private LocalMapStore		listener2	= null;

	/**
	 * Mask tested against the request id before a tile is fetched;
	 * narrowed to 1 after an I/O error.
	 */
	private int							retryCount			= 3;

	/**
	 * Create the client instance, private constructor.
	 */
	private MapServerClient (LocalMapStore client, MapEngine context) {
		super(context, "MAPServer");
		this.listener2 = client;
	}

	/**
	 * Returns the singleton instance, creating it on first use.
	 * @param client the listener for loaded tiles
	 * @param context the map engine
	 */
	public static MapServerClient getInstance (LocalMapStore client, MapEngine context) {
		// client and context count only on the first call; later calls return the existing
		// instance, and deviceId is read once per instance.
		if (instance == null) {
			instance = new MapServerClient(client, context);
			deviceId = EngineManager.getDeviceAdapter().getDeviceId();
		}
		return instance;
	}

	/**
	 * Stop the client thread and drop the singleton instance.
	 */
	public static final void dispatchResult () {
		// After this, the next getInstance builds a new instance and reads the device id again.
		if (instance != null) {
			instance.stop();
			instance = null;
		}
	}

	/**
	 * Opens a test connection to the map server. Returns true if no
	 * exception occurred.
	 */
	public final boolean pingServer () {
		HttpConnection httpConn = null;
		try {
			StringBuffer httpServerUrl = new StringBuffer("http://203.0.113.10:8087/MapSvr/default.do");
			httpServerUrl.append("?AppName=");
			httpServerUrl.append(AppDataStore.appServerName);
			// Reaching the server is enough for true; the response status is not checked.
			httpConn = HttpLayer.openGet(httpServerUrl.toString(), "text/xml");
			return true;
		} catch (Exception e) {
			log("queryServer " + e);
		} finally {
			HttpLayer.closeConnection(httpConn);
		}
		return false;
	}

	/**
	 * Requests a map tile for the given request from the server and stores
	 * the result status in the given extras.
	 */
	public final void handleRequest (Request token, ActivationResponse waypoint) {
		HttpConnection httpConn = null;
		// Set before the early return, so a skipped request reports errCode 0 and cause -2.
		waypoint.errCode = 0;
		waypoint.errCause = -2;

		// Only fetch when enabled in the configuration and the request passes the retry mask
		if (!Settings.getBoolean(6) || (token.requestId & retryCount) <= 0)
			return;

		// The mask goes back to 3 once a request passes, so the narrowing to 1 only affects one
		// check. Example: with mask 1, id 2 (binary 10) gives 0 and is skipped, id 3 passes.
		retryCount = 3;

		try {
			String mapServerUrl = buildTileUrl(token, 1);

			httpConn = HttpLayer.openGet(mapServerUrl, "image/png");
			// A null connection is reported in the else branch as errCode 3, cause -200.
			if ((httpConn != null)) {

				String contentTypeStr = httpConn.getHeaderField("content-type");
				if (contentTypeStr == null) {
					log("queryMapTileSync(): No HTTP content type field!");
					// Thrown inside the try, so the catch turns it into errCode 1, cause -100.
					throw new IllegalArgumentException("No HTTP content type field");
				}

				// Is the content data PNG?
				boolean containsImageTile = contentTypeStr.equalsIgnoreCase("image/png");

				String headerField = httpConn.getHeaderField("progdate");
				// parseServerDate2 also yields -1 for an unparsable value, same as a missing
				// header.
				if (headerField != null) waypoint.time = parseServerDate2(headerField);
				else waypoint.time = -1;

				// Try to read the error-code and the error cause
				headerField = httpConn.getHeaderField("errorcode");
				if (headerField != null) {
					// A non-numeric errorcode is a NumberFormatException, which is an
					// IllegalArgumentException, so it ends as errCode 1, cause -100.
					waypoint.errCode = Integer.valueOf(headerField).intValue();

					headerField = httpConn.getHeaderField("errorcause");
					if (headerField != null) waypoint.errCause = Integer.valueOf(headerField).intValue();
					else waypoint.errCause = -2;
				} else waypoint.errCode = 0;

				// Check against the content type
				if (containsImageTile) {
					if (waypoint.errCode == 0) {
						// Build the tile from the response headers and body
						ZoomLevel layerGroup = token.filter;
						if (httpConn == null) {
							throw new DataException("Connection null");
						}
						RouteEntry tile = new RouteEntry(httpConn.getHeaderField("layername"));
						tile.meta = new MapBounds();
						// A missing corner header makes parseDouble throw NullPointerException
						// (cause -1); bad text throws NumberFormatException (cause -100).
						tile.meta.min.lon = Double.parseDouble(httpConn.getHeaderField("topleftx"));
						tile.meta.min.lat = Double.parseDouble(httpConn.getHeaderField("toplefty"));
						tile.meta.max.lon = Double.parseDouble(httpConn.getHeaderField("bottomrightx"));
						tile.meta.max.lat = Double.parseDouble(httpConn.getHeaderField("bottomrighty"));

						// The tile's file name is built from its corner coordinates
						MapBounds bounds = tile.meta;
						if (bounds != null && bounds.min != null && bounds.max != null) {
							StringBuffer fileName = new StringBuffer();
							fileName.append(MeasureFormat.encodeDouble(bounds.min.lon));
							fileName.append('_');
							fileName.append(MeasureFormat.encodeDouble(bounds.min.lat));
							fileName.append('_');
							fileName.append(MeasureFormat.encodeDouble(bounds.max.lon));
							fileName.append('_');
							fileName.append(MeasureFormat.encodeDouble(bounds.max.lat));
							fileName.append(".dat");
							tile.name = fileName.toString();
						} else tile.name = null;

						// -1 when the layer header is missing or not a number.
						int layerId = httpConn.getHeaderFieldInt("layer", -1);

						// Map the theme letter to its index
						int themeId = -1;
						// A missing or unknown theme leaves themeId -1; letters match in either
						// case.
						String themeStr = httpConn.getHeaderField("themeid");
						if (themeStr != null) {
							if (themeStr.equalsIgnoreCase("0")) themeId = 0;
							else if (themeStr.equalsIgnoreCase("A")) themeId = 1;
							else if (themeStr.equalsIgnoreCase("B")) themeId = 2;
							else if (themeStr.equalsIgnoreCase("C")) themeId = 3;
							else if (themeStr.equalsIgnoreCase("D")) themeId = 4;
							else if (themeStr.equalsIgnoreCase("Z")) themeId = 5;
						}
						// Scale is -1 when the header is absent; no matching layer throws
						// DataException, giving errCode 1, cause -400.
						tile.owner = LocalMapStore.getTile(layerGroup, layerId, themeId, httpConn.getHeaderFieldInt("scale", -1));
						if (tile.owner == null) {
							throw new DataException("Couldn't find tile's parent layer");
						}
						// abs keeps the steps positive whatever the corner order. Example: a lon
						// span of 0.24 gives stepLon 0.001.
						tile.owner.stepLon = Math.abs((tile.meta.max.lon - tile.meta.min.lon) / 240.0);
						tile.owner.stepLat = Math.abs((tile.meta.max.lat - tile.meta.min.lat) / 240.0);

						String lengthStr = httpConn.getHeaderField("Content-Length");
						// With Content-Length the body is read to that length, otherwise to end of
						// stream; a non-numeric length ends as cause -100.
						if (lengthStr != null) tile.rawData = StreamReader.readBytes(HttpLayer.openInputStream2(httpConn), Long.parseLong(lengthStr));
						else tile.rawData = StreamReader.readAll(HttpLayer.openInputStream2(httpConn));

						// The token gets the tile and its layer, and the tile list is validated,
						// before the listener is handed the token.
						token.preferences = tile;
						token.projection = tile.owner;
						token.projection.addTile(tile, false);
						token.projection.getTileList().validate();
						if (listener2 != null) listener2.releaseTile(token);
						// The tile is queued for storing (and showing), as the local store answers a found tile
						if (listener2 != null) waypoint.errCode = 12;
					} else {
						// The server's errCode and errCause stay in waypoint, and no tile is
						// stored.
						log("queryMapTileSync(): Reply contains PNG data AND error code!");
						log("queryMapTileSync(): - errorcode: " + waypoint.errCode + " errorcause: " + waypoint.errCause);
					}

				} else {
					if (waypoint.errCode == 0) {
						log("queryMapTileSync(): Reply doesn't contain PNG data with no error code!");
						logHeaders2(httpConn);
						// The catch maps this to errCode 1, cause -100.
						throw new IllegalStateException("No PNG and STATUS_OK, invalid state!");
					} else {
						log("queryMapTileSync(): Reply errorcode: " + waypoint.errCode + " errorcause: " + waypoint.errCause);
					}
				}
			} else {
				log("queryMapTileSync(): openHttpConnection returned null");

				// No HTTP connection
				waypoint.errCode = 3;
				waypoint.errCause = -200;
			}
		} catch (Exception e) {

			log("queryMapTileSync(): ex: " + e);

			// Special error cases: WAP or HTTP connection problem.
			if (e instanceof ConnectionNotFoundException) {
				// ConnectionNotFoundException is an IOException, so this test must come before the
				// IOException branch, or it would get cause -400 and narrow the retry mask.
				waypoint.errCode = 3;
				waypoint.errCause = -200;
			} else if (e instanceof SecurityException) {
				waypoint.errCode = 3;
				waypoint.errCause = -300;
			} else if (e instanceof IOException) {
				// With mask 1 only requests whose id has bit 0 set pass the next check.
				retryCount = 1; // Perform a single retry on next call
				waypoint.errCode = 1;
				waypoint.errCause = -400;
			} else if (e instanceof DataException) {
				waypoint.errCode = 1;
				waypoint.errCause = -400;
			} else if (e instanceof IllegalArgumentException) {
				waypoint.errCode = 1;
				waypoint.errCause = -100;
			} else if (e instanceof IllegalStateException) {
				waypoint.errCode = 1;
				waypoint.errCause = -100;
			} else {
				waypoint.errCode = 1;
				waypoint.errCause = -1;
			}
		} finally {
			// Runs on every path after the try starts, including failures where httpConn is still
			// null.
			HttpLayer.closeConnection(httpConn);
		}
	}

	/**
	 * Builds the tile request URL.
	 */
	private static final String buildTileUrl (Request request, int producerId) {
		StringBuffer tmp = new StringBuffer("http://203.0.113.10:8087/MapSvr/default.do");
		tmp.append("?AppName=");
		tmp.append(AppDataStore.appServerName);
		tmp.append("&AppVersion=");
		tmp.append(AppDataStore.appServerName);
		tmp.append("&deviceId=");
		tmp.append(deviceId);

		tmp.append("&Action=");
		tmp.append(1);
		tmp.append("&Lon=");
		tmp.append(request.position.lon);
		tmp.append("&Lat=");
		tmp.append(request.position.lat);
		tmp.append("&ThemeID=");
		tmp.append(request.maxX);
		tmp.append("&LayerID=");
		tmp.append(request.maxY);
		tmp.append("&ScaleMin=");
		tmp.append(request.minX);
		tmp.append("&ScaleMax=");
		tmp.append(request.minY);
		tmp.append("&TEA=");
		tmp.append(0);
		tmp.append("&verKey=");

		// Append a message authentication code over the position, a shared secret and the device id
		try {
			// Double.toString yields the same text append(double) put into Lon and Lat, so the
			// digest covers the values sent. If hashing throws, verKey stays empty.
			String token = new StringBuffer(Double.toString(request.position.lon)).append(Double.toString(request.position.lat)).append("MAC_SECRET").append(deviceId).toString();
			String result = Digest.sha1Base64(token);
			tmp.append(result);
		} catch (Exception e) {}
		return tmp.toString();
	}

	/**
	 * Log the specified HTTP response headers.
	 */
	private final void logHeaders2 (HttpConnection httpConn) {
		try {
			int i = 0;
			String value = null;
			// Header indices count from 0 until getHeaderField returns null.
			value = httpConn.getHeaderField(i);
			while (value != null) {
				log("logHeaders(): HTTP-HDR:" + value);
				value = httpConn.getHeaderField(++i);
			}
		} catch (Exception ex) {
			log("logHeaders(): ex: " + ex);
		}
	}

	/**
	 * Calculates the number of milliseconds since the 1970 year given a
	 * server date string.
	 * @param progDate one of two formats, either YYYY-MM-DD or YYYYMMDD
	 * @return the number of milliseconds since January 1, 1970, 00:00:00
	 *         GMT represented by the date, or -1 if it can't be parsed
	 */
	private final long parseServerDate2 (String progDate) {
		long date = -1;
		int year;
		int day;
		int month;
		try {
			// Parse the YYYYMMDD date format
			if (progDate.length() == 8) {
				day = Integer.valueOf(progDate.substring(6, 8)).intValue();
				month = Integer.valueOf(progDate.substring(4, 6)).intValue();
				year = Integer.valueOf(progDate.substring(0, 4)).intValue();
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				calendar.set(Calendar.YEAR, year);
				// The string's month is 1-based and Calendar's is 0-based.
				calendar.set(Calendar.MONTH, month - 1);
				calendar.set(Calendar.DATE, day);
				// Time fields are zeroed so the result is midnight GMT, not the current time of
				// day.
				calendar.set(Calendar.HOUR_OF_DAY, 00);
				calendar.set(Calendar.MINUTE, 00);
				calendar.set(Calendar.SECOND, 00);
				calendar.set(Calendar.MILLISECOND, 00);
				date = calendar.getTime().getTime();
			} else if (progDate.length() == 10) {
				// Parse the YYYY-MM-DD date format
				day = Integer.valueOf(progDate.substring(8, 10)).intValue();
				month = Integer.valueOf(progDate.substring(5, 7)).intValue();
				year = Integer.valueOf(progDate.substring(0, 4)).intValue();
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month - 1);
				calendar.set(Calendar.DATE, day);
				calendar.set(Calendar.HOUR_OF_DAY, 00);
				calendar.set(Calendar.MINUTE, 00);
				calendar.set(Calendar.SECOND, 00);
				calendar.set(Calendar.MILLISECOND, 00);
				date = calendar.getTime().getTime();
			}
		} catch (Exception e) {
			log("parseServerDate(): ex: " + e + " " + progDate);
		}
		return date;
	}

}
