package unnamed;

/**
* A bounding box
* defined by its minimum and maximum corners.
*/
public final class MapBounds {

	/** Min corner of the box. */
	public GeoPoint min = new GeoPoint();
	
	/** Max corner of the box. */
	public GeoPoint max = new GeoPoint();

	static {
		// These two objects are created and then dropped.
		new GeoPoint();
		new GeoPoint();
	}

	/** Copies the corners of the given MapBounds into this one. */
	public final void merge(final MapBounds mapBounds) {
	  if (mapBounds != null) {
		  min.copyFrom(mapBounds.min);
		  max.copyFrom(mapBounds.max);
    }
	}

	/** 
	* Merges the MapBounds into this one.
	* @return true if this box was enlarged.
	*/
	public final boolean mergeChanged(final MapBounds mapBounds) {
	  boolean result = false;
	  if (mapBounds != null) {
		  if (mapBounds.min.lon < min.lon) {
			min.lon = mapBounds.min.lon;
			result = true;
		  }
		  if (mapBounds.min.lat > min.lat) {
			min.lat = mapBounds.min.lat;
			result = true;
		  }
		  if (mapBounds.max.lon > max.lon) {
			max.lon = mapBounds.max.lon;
			result = true;
		  }
		  if (mapBounds.max.lat < max.lat) {
			max.lat = mapBounds.max.lat;
			result = true;
		  }
    }
		return result;
	}

	/** Returns the width of this box. */
	public final double getWidth() {
		return Math.abs(max.lon - min.lon);
	}
  /** Returns the height of this box. */
  public final double getHeight() {
    return Math.abs(max.lat - min.lat);
  }

	/** Defines into which quadrant the point belongs. */
	private int quadrantOf(final GeoPoint geoPoint) {
		int result = 0;

		// Tens digit: 1 is west of the box, 2 is inside in lon, 3 is east. Units digit: 1 is north
		// of min.lat, 2 is inside, 3 is at or below max.lat.
		if (geoPoint.lon < min.lon) result = 10;
		else if (geoPoint.lon < max.lon) result = 20;
		else result = 30;

		if (geoPoint.lat > min.lat) result++;
		else if (geoPoint.lat > max.lat) result += 2;
		else result += 3;
		
		return result;
	}

	/**
	* Returns a numeric value defining the cells of this box
	* that enclose the minimum and maximum corners of the given mapBounds.
	*/
	public final int cellCode(final MapBounds mapBounds) {
		// For example, 2223 means the min corner is inside and the max corner lies below the
		// bottom edge.
		return quadrantOf(mapBounds.min)*100 + quadrantOf(mapBounds.max);
	}

	/**
	* Transforms a longitude into a column number,
	* based on the specified number of columns.
	* @param lon The longitude to transform.
	* @param columnCount The number of column over which the mapbounds is split.
	* @return The 0-based number of the column.
	*/
	public final int toColumn(final double lon, final double columnCount) {
		// For example, with min.lon 0, width 10 and 5 columns, lon 7 gives column 3. A zero width
		// divides by zero.
		return (int)((lon - min.lon) * columnCount / getWidth());
	}

	/**
	* Transforms a latitude into a row number,
	* based on the specified number of rows.
	* @param lat The latitude to transform.
	* @param rowCount The number of row over which the Mapbounds is split.
	* @return The row number.
	*/
	public final int toRow(final double lat, final double rowCount) {
		// Rows are counted from the top, for example max.lat 0, height 10, 5 rows, lat 4 gives
		// 5-2=3.
		return (int)(rowCount - ((lat - max.lat) * rowCount / getHeight()));
	}

	/** Returns true if the box includes the specified point. */
	public final boolean contains(final GeoPoint geoPoint) {
		// The west and south edges are inclusive, and the east and north edges are exclusive.
		if ((geoPoint.lon >= min.lon) && (geoPoint.lon < max.lon) &&
			(geoPoint.lat >= max.lat) && (geoPoint.lat < min.lat)) {
			return true;
		} else {
			return false;
		}
	}

	/** Returns a point at an anchor based on the bounds of Mapbounds. */
	public final void setAnchorPoint(final GeoPoint geoPoint, final int anchor, final double xRib, final double yRib) {
		// Anchor 4 (centre) is not handled, and then the point is left unchanged.
		switch (anchor) {
			case 0: // top left
        geoPoint.lon = min.lon - xRib;
				geoPoint.lat = min.lat + yRib;
				break;
			case 1: // top center
        geoPoint.lon = (min.lon + max.lon) / 2;
        geoPoint.lat = min.lat + yRib; 
				break;
			case 2: // top right
        geoPoint.lon = max.lon + xRib;
				geoPoint.lat = min.lat + yRib;
				break;
			case 3: // left
        geoPoint.lon = min.lon - xRib;
				geoPoint.lat = (min.lat + max.lat) / 2;
				break;
			case 5: // right
        geoPoint.lon = max.lon + xRib;
				geoPoint.lat = (min.lat + max.lat) / 2;
				break;
			case 6: // bottom left
        geoPoint.lon = min.lon - xRib;
				geoPoint.lat = max.lat - yRib;
				break;
			case 7: // bottom center
        geoPoint.lon = (min.lon + max.lon) / 2;
				geoPoint.lat = max.lat - yRib; 
				break;
			case 8: // bottom right
        geoPoint.lon = max.lon + xRib;
				geoPoint.lat = max.lat - yRib;
				break;
		}
	}

}
