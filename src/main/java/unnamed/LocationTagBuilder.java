package unnamed;

import java.util.Calendar;

/**
 * Build a compressed location tag from the passed in TrackPoint2 object.
 */
public final class LocationTagBuilder {

    /**
     * One shared buffer for all calls, so buildTag is not reentrant across threads.
     */
    private static StringBuffer tag = new StringBuffer();

    private LocationTagBuilder() {

    }

    public static String unknownTag() {
        return ("?LOC");
    }

    /**
     * Compress the specified location object into a position tag.
     * <p>
     * Format: !LOC_01/01_norm_---%_gps_1_[lat]_[long]_[date]_[time]_[speed]km/h_[heading]deg
     * </p>
     *
     * @return String
     */
    public static String buildTag(TrackPoint2 coord) {
        tag.setLength(0);

        tag.append("!LOC_01/01_norm");

        tag.append("_---%");

        // Add version
        tag.append("_gps_1");

        // Add position string
        boolean hasLocation = false;

        // A position is only written when both flag 1 and flag 2 are set; otherwise placeholders
        // fill the field.
        if ((coord == null)
                || (coord.hasFlag(1) == false)
                || (coord.hasFlag(2) == false)) {
        } else {
            hasLocation = true;
        }

        // A null coord yields the placeholder fields.
        tag.append(formatCoordinate(coord == null ? null : coord.position, hasLocation));

        // Add date
        boolean hasUTCTime = ((coord == null)
                || (coord.hasFlag(32) == false) ? false : true);
        // Flag 32 marks a valid UTC time; without it the dashed placeholder keeps the field width
        // fixed.
        tag.append(formatTime(coord == null ? 0 : coord.timestamp, hasUTCTime));

        // Add speed
        tag.append(formatSpeed(coord == null ? 0 : coord.distance, (coord != null) && coord.hasFlag(16)));

        // Add heading
        tag.append(formatHeading(coord == null ? 0 : coord.index, (coord != null) && coord.hasFlag(8)));

        return (tag.toString());
    }

    /**
     * Format date string (no validation)
     * <p>
     * Format: _13.11.2003_17:32:02
     * </p>
     */
    private static String formatTime(long timestamp, boolean source_lock) {
        String date_start = "_--.--.----_--:--:--";
        Calendar cal = null;
        StringBuffer formattedTime = new StringBuffer();

        if (source_lock == true) {
            cal = MeasureFormat.getCalendar(timestamp);
            formattedTime.append("_");
            formattedTime.append(MeasureFormat.padInt(cal.get(java.util.Calendar.DAY_OF_MONTH)));
            formattedTime.append(".");
            // Calendar months start at 0, so one is added to print 1 to 12.
            formattedTime.append(MeasureFormat.padInt(cal.get(java.util.Calendar.MONTH) + 1));
            formattedTime.append(".");
            formattedTime.append(MeasureFormat.padInt(cal.get(java.util.Calendar.YEAR)));
            formattedTime.append("_");
            formattedTime.append(MeasureFormat.padInt(cal.get(java.util.Calendar.HOUR_OF_DAY)));
            formattedTime.append(":");
            formattedTime.append(MeasureFormat.padInt(cal.get(java.util.Calendar.MINUTE)));
            formattedTime.append(":");
            formattedTime.append(MeasureFormat.padInt(cal.get(java.util.Calendar.SECOND)));
            date_start = formattedTime.toString();
        }
        return (date_start);
    }

    /**
     * @return String at least 3 digits, - Example: _003km/h Range: 0.0 =< speed
     *         =< 250.0
     */
    private static String formatSpeed(double speed, boolean source_certified) {
        if ((source_certified == true) && (speed >= 0) && (speed <= 250)) {
            StringBuffer speedBuf = new StringBuffer();
            // Fractions are truncated, so 7.9 prints as "_007km/h"; values over 250 print dashes.
            speedBuf.append(Integer.toString((int) speed));

            while (speedBuf.length() < 3) {
                speedBuf.insert(0, '0');
            }

            speedBuf.insert(0, '_');
            speedBuf.append("km/h");
            return (speedBuf.toString());
        } else {
            return ("_---km/h");
        }
    }

    private static String formatHeading(int heading, boolean source_certified) {
        // 360 is accepted as well as 0, and negative headings print dashes.
        if ((source_certified == true) && (heading >= 0) && (heading <= 360)) {
            StringBuffer headingBuf = new StringBuffer();
            headingBuf.append(Integer.toString(heading));

            while (headingBuf.length() < 3) {
                headingBuf.insert(0, '0');
            }

            headingBuf.insert(0, '_');

            headingBuf.append("deg");
            return (headingBuf.toString());
        } else {
            return ("_---deg");
        }
    }

    /**
     * Format a position as degrees, minutes, seconds and tenths of a second,
     * e.g. _N45.19.48,0_W124.30.00,0
     */
    private static String formatCoordinate(GeoPoint coord, boolean valid) {
        int minute;
        int second;

        if (valid == false) {
            return ("_---.--.--,-_----.--.--,-");
        } else {
            GeoPoint gp = new GeoPoint(coord);

            StringBuffer buf = new StringBuffer();
            // Add latitude
            buf.append("_");
            if (gp.lat < 0) {
                buf.append("S");
                gp.lat = (-gp.lat);
            } else {
                buf.append("N");
            }
            // For example 45.33 gives 45 degrees, 19 minutes, 48 seconds and tenth 0: N45.19.48,0.
            int degree = (int) gp.lat;
            buf.append(MeasureFormat.padInt(degree));
            buf.append(".");

            gp.lat = (gp.lat - degree) * 60;
            minute = (int) gp.lat;
            buf.append(MeasureFormat.padInt(minute));
            buf.append(".");

            gp.lat = (gp.lat - minute) * 60;
            second = (int) gp.lat;
            buf.append(MeasureFormat.padInt(second));

            buf.append(',');
            // Add tenths of a second
            gp.lat = (gp.lat - second) * 10;

            buf.append(Integer.toString((int) gp.lat));

            buf.append("_");

            // Add longitude
            if (gp.lon < 0) {
                buf.append("W");
                gp.lon = (-gp.lon);
            } else {
                buf.append("E");
            }

            // Add three digit degrees
            degree = (int) gp.lon;
            // Longitude degrees are padded to three digits, so 5 gives "005" and 124 stays "124".
            if (degree < 10) {
                buf.append("0");
            }
            if (degree < 100) {
                buf.append("0");
            }
            buf.append(Integer.toString(degree));

            buf.append(".");

            // Add two digit minutes
            gp.lon = (gp.lon - degree) * 60;
            minute = (int) gp.lon;
            if (minute < 10) {
                buf.append("0");
            }
            buf.append(Integer.toString(minute));

            buf.append(".");

            // Add two digit seconds
            gp.lon = (gp.lon - minute) * 60;
            second = (int) gp.lon;
            buf.append(MeasureFormat.padInt(second));

            buf.append(',');

            // Add tenths of a second
            gp.lon = (gp.lon - second) * 10;

            buf.append(Integer.toString((int) gp.lon));

            return (buf.toString());
        }
    }
}
