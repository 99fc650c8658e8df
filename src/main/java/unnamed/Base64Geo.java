/*
 * Decodes text lines that start with '#' or '*' and carry a one-letter token as their second
 * character, appending the results to the caller's Vector. Drift tiles ('E') become a chain of
 * TimedPoint objects, each moved from the one before by course and speed and stamped earlier in
 * time. Picture tiles ('J') become an int array. parseLine stores the trimmed characters in the
 * static chars array that decodeDriftTile reads, so the drift decoder relies on being called
 * through parseLine.
 */
package unnamed;

import java.util.Vector;

/**
 * A Base64 decoder for geo points and tracks
 */
public final class Base64Geo {

  private static char[] base64Chars = new String("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=").toCharArray();
  private static char[] chars;

  private Base64Geo() {
  }

  /**
   * Returns false for non-token lines, lines under three characters and tokens 'A' to 'D' and 'F'.
   * Any other letter, such as 'G', falls through to true with nothing added. The first character
   * is read before the length test, so the trimmed line must not be empty.
   */
  public final static boolean parseLine(String line, TimedPoint lastPoint, Vector pointsOut) {
    chars = line.trim().toCharArray();
    if (chars[0] != '#' && chars[0] != ('*')) {
      // not a token line
      return false;
    }
    if (line.length() < 3) {
      // not a known token
      return false;
    }
    if (chars[1] == ('A')) {
      return false;
    } else if (chars[1] == ('B')) {
      return false;
    } else if (chars[1] == ('C')) {
      return false;
    } else if (chars[1] == ('D')) {
      return false;
    } else if (chars[1] == ('E')) {
      // drift tile
      if (!decodeDriftTile(line, lastPoint, pointsOut)) {
        return false;
      }
    } else if (chars[1] == ('F')) {
      return false;
    } else if (chars[1] == ('J')) {
      // picture tile
      if (!decodePicTile(line, pointsOut)) {
        return false;
      }
    }
    return true;
  }

  private final static boolean decodePicTile(String line, Vector pointsOut) {
    int[] ret = new int[3];
    ret[0] = decodeBase64Int(line.substring(3, 4));
    pointsOut.addElement(ret);
    return true;
  }

  private final static boolean decodeDriftTile(String line, TimedPoint lastPoint, Vector pointsOut) {
    // The third character is the tile count as one base-64 digit. Each tile needs 8 characters
    // after the 3-character header, so 2 tiles need at least 19.
    int numTiles = indexOfBase64Char(chars[2]);
    if (numTiles < 1) {
      return false;
    }
    // check if line is long enough to be of the announced number of tiles
    if (chars.length < 3 + numTiles * 8) {
      return false;
    }

    int startPosOfNextTileStr = 3;
    double lastCourse = 0.0;
    int lastSpeed = 0;
    int lastTsDelta = 0;

    TimedPoint curPoint = lastPoint;
    long lastPointTs = lastPoint.timestamp;
    TimedPoint lastCurPoint = lastPoint;
    // each tile is 8 chars long: 2 (course) + 3 (speed) + 3 (ts)
    // decode the tile string
    for (int i = 0; i < numTiles; i++) {
      // Course is stored in tenths of a degree: "Dq" decodes to 3*64+42 = 234, which is 23.4
      // degrees. Two digits reach 409.5, which the range check below rejects.
      double curCourse = decodeBase64Int(line.substring(startPosOfNextTileStr, startPosOfNextTileStr + 2)) / 10.0;
      startPosOfNextTileStr += 2;
      int curSpeed = decodeBase64Int(line.substring(startPosOfNextTileStr, startPosOfNextTileStr + 3));
      startPosOfNextTileStr += 3;
      int curTsDelta = decodeBase64Int(line.substring(startPosOfNextTileStr, startPosOfNextTileStr + 3));
      startPosOfNextTileStr += 3;

      // check for valid values
      if (curCourse < 0.0 || curCourse > 360.0 || curSpeed < 0 || curTsDelta < 0) {
        // tile not correct encoded
        continue;
      }

      // copy last tile
      lastCourse = curCourse;
      lastSpeed = curSpeed;
      lastTsDelta = curTsDelta;
      // Deltas are in seconds and run backwards, so a delta of 5 puts this point 5000 ms before
      // the previous one.
      lastPointTs = lastPointTs - 1000 * lastTsDelta;

      curPoint = new TimedPoint(0, 0, 0, lastPointTs);
      if (lastSpeed <= 1) {
        // no direction change
        curPoint.copyFrom(lastCurPoint);
      } else {
        // calculate new geo position according to direction and speed
        double dx = Math.cos(0.01745329251994 * lastCourse) * (double) lastSpeed;
        curPoint.lat = lastCurPoint.lat;
        curPoint.lat += dx / 40075820.933297805 * 360.0;

        double dy = Math.sin(0.01745329251994 * lastCourse) * (double) lastSpeed;
        curPoint.lon = lastCurPoint.lon;
        curPoint.lon += GeoMath.metersToLonDegrees((lastCurPoint.lat + curPoint.lat) / 2.0, dy);
      }

      pointsOut.addElement(curPoint);
      lastCurPoint = curPoint;
    }
    return true;
  }

  // decodes a big-endian base-64 number
  private final static int decodeBase64Int(String encString) {
    int val = 0;
    int idx = 0;
    int curBase64Char = 0;
    for (int pos = 0; pos < encString.length(); pos++) {
      idx = encString.length() - 1 - pos;
      double factor = 1;
      for (int j = 0; j < idx; j++) {
        factor = factor * 64;
      }
      curBase64Char = indexOfBase64Char(encString.charAt(pos));
      val += curBase64Char * (int) factor;
    }
    return val;
  }

  private final static int indexOfBase64Char(char ch) {
    for (int i = 0; i < base64Chars.length; i++) {
      if (base64Chars[i] == ch) {
        return i;
      }
    }
    // An unknown character yields 0, the same as 'A', so it decodes without failing.
    return 0;
  }
}
