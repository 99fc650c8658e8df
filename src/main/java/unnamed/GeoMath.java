/*
 * Provides flat-earth helpers and a projection to and from metre coordinates for GeoPoint values,
 * built on the class's own atan, exponential and logarithm routines, since Math supplies only sin,
 * cos, tan and sqrt here. bearing and distance turn latitude and longitude differences into metres
 * with latDegreesToMeters and lonDegreesToMeters, then combine them with atan2 or Pythagoras.
 * toGaussKruger and fromGaussKruger rewrite a GeoPoint in place: after the forward call lat holds
 * the northing and lon the easting in metres, and the inverse expects exactly that layout. Despite
 * its name, sinh returns e raised to its argument, and the projection formulas build hyperbolic
 * functions from it.
 */
package unnamed;

public final class GeoMath {
    private GeoMath() {
    }

    /**
     * Returns the whole-degree compass bearing from 'from' to 'to', with 0 for north, increasing
     * clockwise, in the range 0 to 359. The general case builds signed east and north offsets in
     * metres and takes atan2(east, north), so the angle is measured from north.
     */
    public static final int bearing(GeoPoint from, GeoPoint to) {
        // Points on one meridian or one parallel return a cardinal bearing without trigonometry,
        // and identical points fall through to 0.
        if (from.lon == to.lon) {
            if (from.lat > to.lat) {
                return 180;
            } else {
                return from.lat < to.lat ? 0 : 0;
            }
        } else if (from.lat == to.lat) {
            if (from.lon > to.lon) {
                return 270;
            } else {
                return from.lon < to.lon ? 90 : 0;
            }
        } else {
            int lonSign = 1;
            double deltaLon;
            if ((deltaLon = to.lon - from.lon) < 0.0D) {
                lonSign = -1;
                deltaLon *= -1L;
            }

            // The east offset scales longitude by the start point's latitude only, whereas
            // distance averages both latitudes.
            double eastMeters = lonDegreesToMeters(from.lat, deltaLon);
            double east = eastMeters * (double) lonSign;
            int latSign = 1;
            double deltaLat;
            if ((deltaLat = to.lat - from.lat) < 0.0D) {
                latSign = -1;
                deltaLat *= -1L;
            }

            double northMeters = latDegreesToMeters(deltaLat);
            double north = northMeters * (double) latSign;
            // Converts radians to degrees. From (0, 0) to (1, 1), east and north are each about
            // 111 322 m, atan2 returns π/4 and the bearing is 45. To (-1, -1), both offsets are
            // negative, atan2 gives about -135 degrees, and the loop below lifts it to 225.
            double degrees = atan2(east, north) * 57.29577951308232D;

            while (degrees < 0.0D) {
                degrees += 360.0D;
            }

            // Anything above 359 wraps down, so 359.5 becomes -0.5, and the int cast, which
            // truncates toward zero, yields 0.
            while (degrees > 359.0D) {
                degrees -= 360.0D;
            }

            return (int) degrees;
        }
    }

    /**
     * Wraps an int angle into 0 to 359 by repeated steps of 360, so -30 becomes 330 and 725
     * becomes 5.
     */
    public static final int normalizeDegrees(int degrees) {
        while (degrees < 0) {
            degrees += 360;
        }

        while (degrees > 359) {
            degrees -= 360;
        }

        return degrees;
    }

    /**
     * Computes the straight-line distance in metres on a locally flat approximation. Absolute
     * latitude and longitude differences become north and east legs, combined by Pythagoras, so
     * the result is non-negative or NaN.
     */
    public static final double distance(GeoPoint a, GeoPoint b, boolean halo) {
        double deltaLat;
        if ((deltaLat = a.lat - b.lat) < 0.0D) {
            deltaLat = -deltaLat;
        }

        double north = latDegreesToMeters(deltaLat);
        double deltaLon;
        if ((deltaLon = a.lon - b.lon) < 0.0D) {
            deltaLon = -deltaLon;
        }

        double result;
        try {
            // east-west distance taken at the mean of both latitudes' scales
            double east = (lonDegreesToMeters(a.lat, deltaLon) + lonDegreesToMeters(b.lat, deltaLon)) / 2.0D;
            result = Math.sqrt(east * east + north * north);
        } catch (ArithmeticException e) {
            // A conversion failure in lonDegreesToMeters is reported as NaN instead of reaching
            // the caller.
            result = Double.NaN;
        }
        return result;
    }

    /**
     * Gives the metres covered by deltaLon degrees of longitude at latitude lat: 40075.82… times
     * 1000 over 360 (about 111 322 m per degree) scaled by cos(lat). Negative deltas throw
     * ArithmeticException, and zero returns 0 without trigonometry. At latitude 60, one degree is
     * about 55 661 m.
     */
    public static final double lonDegreesToMeters(double lat, double deltaLon) {
        if (deltaLon < 0.0D) {
            throw new ArithmeticException("Unable to convert negative value");
        } else if (deltaLon == 0.0D) {
            return 0.0D;
        } else {
            double cos = Math.cos(lat * 0.01745329251994D);
            if (Double.NaN == cos) {
                throw new ArithmeticException("Cos returned NaN");
            } else {
                return deltaLon * (cos * 40075.82093329781D * 1000.0D / 360.0D);
            }
        }
    }

    /**
     * Uses the same per-degree factor as longitude at the equator but with no cosine, so one
     * degree is about 111 322 m at any latitude.
     */
    private static double latDegreesToMeters(double deltaDegrees) {
        return deltaDegrees / 360.0D * 40075.82093329781D * 1000.0D;
    }

    /**
     * Inverts lonDegreesToMeters by dividing by the metres of one degree at lat, so at latitude
     * 60, 1000 m is about 0.018 degrees. Near the poles the divisor approaches zero and the result
     * grows very large.
     */
    public static final double metersToLonDegrees(double lat, double deltaMeters) {
        return deltaMeters / lonDegreesToMeters(lat, 1.0D);
    }

    /**
     * Converts a GeoPoint given in degrees in place: a polynomial shift first, then a
     * trigonometric and hyperbolic series, leaving lat as the northing and lon as the easting in
     * metres. Callers that still need the degrees must copy the point before calling.
     */
    public static void toGaussKruger(GeoPoint gpsgeo) {
        // polynomial datum shift, corrections in arc seconds
        double shiftedLat = gpsgeo.lat + (-1.24766D + 0.269941D * gpsgeo.lat + -0.191342D * gpsgeo.lon
                + -0.00356086D * gpsgeo.lat * gpsgeo.lat + 0.00122353D * gpsgeo.lat * gpsgeo.lon
                + 0.000335456D * gpsgeo.lon * gpsgeo.lon) / 3600.0D;
        gpsgeo.lon += (28.6008D + -1.14139D * gpsgeo.lat + 0.581329D * gpsgeo.lon
                + 0.0152376D * gpsgeo.lat * gpsgeo.lat + -0.0118166D * gpsgeo.lat * gpsgeo.lon
                + -0.000826201D * gpsgeo.lon * gpsgeo.lon) / 3600.0D;
        // Both shift polynomials read the unshifted lat; the new latitude is stored only here so
        // it stays out of the longitude correction above.
        gpsgeo.lat = shiftedLat;

        // projection with central meridian 27 degrees and false easting 3 500 000 m
        double lon = gpsgeo.lon;
        double lat = gpsgeo.lat;
        double relativeLon = lon - 27.0D;
        double latRad = lat / 57.2957795130824D;
        double lonRad = relativeLon / 57.2957795130824D;
        double tan = Math.tan(latRad);
        double root = Math.sqrt(tan * tan + 1.0D);
        // ln(tan + sqrt(tan² + 1)) is the inverse hyperbolic sine of tan(lat).
        double isometric = ln(tan + root);
        double eSin = Math.sin(latRad) * 0.08199188997902919D;
        // ln((1 + x) / (1 - x)) / 2 is atanh(x), so this subtracts 0.0819… · atanh(0.0819… ·
        // sin(lat)) from the isometric value.
        double conformal = isometric - ln((eSin + 1.0D) / (1.0D - eSin)) * 0.5D * 0.08199188997902919D;
        // Because sinh returns e^x, (sinh(c) - sinh(-c)) / 2 is the true hyperbolic sine of the
        // conformal value, and its arctangent on the next line is the conformal latitude.
        double conformalTan = (sinh(conformal) - sinh(-conformal)) / 2.0D;
        double conformalLat = atan(conformalTan);
        double cosSin = Math.cos(conformalLat) * Math.sin(lonRad);
        // eta is atanh(cos(conformalLat) · sin(relative longitude)).
        double eta = ln((cosSin + 1.0D) / (1.0D - cosSin)) * 0.5D;
        // 2 / (e^eta + e^-eta) is sech(eta), so dividing by it below multiplies by cosh(eta).
        double sechEta = 2.0D / (sinh(eta) + sinh(-eta));
        // asinSafe gives NaN once the product leaves [-1, 1], and that NaN then propagates into
        // both outputs.
        double xi = asinSafe(Math.sin(conformalLat) / sechEta);
        double sin2Xi = Math.sin(xi * 2.0D);
        double sin4Xi = Math.sin(xi * 4.0D);
        double sin6Xi = Math.sin(xi * 6.0D);
        double sin8Xi = Math.sin(xi * 8.0D);
        double exp2Eta = sinh(eta * 2.0D);
        double expNeg2Eta = sinh(eta * -2.0D);
        double exp4Eta = sinh(eta * 4.0D);
        double expNeg4Eta = sinh(eta * -4.0D);
        double exp6Eta = sinh(eta * 6.0D);
        double expNeg6Eta = sinh(eta * -6.0D);
        double exp8Eta = sinh(eta * 8.0D);
        double expNeg8Eta = sinh(eta * -8.0D);
        // Each (exp + expNeg) pair is twice a hyperbolic cosine, hence the division by 2. The
        // easting below uses the differences, which are twice hyperbolic sines, with cosines of
        // the same multiples of xi.
        double northing = xi + (sin2Xi * 0.0008412759910095592D * (exp2Eta + expNeg2Eta)
                + sin4Xi * 7.673066862840761e-07D * (exp4Eta + expNeg4Eta)
                + sin6Xi * 1.2129122957736518e-09D * (exp6Eta + expNeg6Eta)
                + sin8Xi * 2.4850822787824912e-12D * (exp8Eta + expNeg8Eta)) / 2.0D;
        gpsgeo.lon = (eta + (Math.cos(xi * 2.0D) * 0.0008412759910095592D * (exp2Eta - expNeg2Eta)
                + Math.cos(xi * 4.0D) * 7.673066862840761e-07D * (exp4Eta - expNeg4Eta)
                + Math.cos(xi * 6.0D) * 1.2129122957736518e-09D * (exp6Eta - expNeg6Eta)
                + Math.cos(xi * 8.0D) * 2.4850822787824912e-12D * (exp8Eta - expNeg8Eta)) / 2.0D)
                * 6.367654500057584E06D + 3.5E06D;
        gpsgeo.lat = northing * 6.367654500057584E06D;
    }

    /**
     * Inverts toGaussKruger in place. lat must hold the northing and lon the easting in metres,
     * with the zone number as its millions digit. Afterwards both are in degrees, including the
     * reverse polynomial shift.
     */
    public static void fromGaussKruger(GeoPoint gpsgeo) {
        double n = 0.001686340640809415D;
        double radius = 6.378388E06D * (1.0D + n * n / 4.0D + n * n * n * n / 64.0D) / (n + 1.0D);
        Math.sqrt(2.735039877198047E11D);
        // zone number is the millions part of the easting
        int zone = (int) (gpsgeo.lon / 1E06D);
        // For example, easting 3 512 345 gives zone 3 and a local offset of 12 345 m once 3 000
        // 000 and the 500 000 false easting are removed.
        gpsgeo.lon = gpsgeo.lon - zone * 1E06D - 500000.0D;
        double xi = gpsgeo.lat / radius;
        double eta = gpsgeo.lon / radius;
        double beta1 = n / 2.0D - n * 2.0D * n / 3.0D + n * 37.0D * n * n / 96.0D - n * n * n * n / 360.0D;
        double beta2 = n * n / 48.0D + n * n * n / 45.0D - n * 437.0D * n * n * n / 1440.0D;
        double beta3 = n * 17.0D * n * n / 480.0D - n * 37.0D * n * n * n / 840.0D;
        double beta4 = n * 4397.0D * n * n * n / 161280.0D;
        double xiPrime = xi - beta1 * Math.sin(xi * 2.0D) * (sinh(eta * 2.0D) + sinh(eta * -2.0D)) / 2.0D
                - beta2 * Math.sin(xi * 4.0D) * (sinh(eta * 4.0D) + sinh(eta * -4.0D)) / 2.0D
                - beta3 * Math.sin(xi * 6.0D) * (sinh(eta * 6.0D) + sinh(eta * -6.0D)) / 2.0D
                - beta4 * Math.sin(xi * 8.0D) * (sinh(eta * 8.0D) + sinh(eta * -8.0D)) / 2.0D;
        double etaPrime = eta - beta1 * Math.cos(xi * 2.0D) * (sinh(eta * 2.0D) - sinh(eta * -2.0D)) / 2.0D
                - beta2 * Math.cos(xi * 4.0D) * (sinh(eta * 4.0D) - sinh(eta * -4.0D)) / 2.0D
                - beta3 * Math.cos(xi * 6.0D) * (sinh(eta * 6.0D) - sinh(eta * -6.0D)) / 2.0D
                - beta4 * Math.cos(xi * 8.0D) * (sinh(eta * 8.0D) - sinh(eta * -8.0D)) / 2.0D;
        // Recovers the conformal latitude as asin(sech(etaPrime) · sin(xiPrime)); lonRad below is
        // asin(tanh(etaPrime) / cos(conformalLat)).
        double conformalLat = asinSafe(2.0D / (sinh(etaPrime) + sinh(-etaPrime)) * Math.sin(xiPrime));
        double expEta = sinh(etaPrime);
        double expNegEta = sinh(-etaPrime);
        double lonRad = asinSafe((expEta - expNegEta) / (expEta + expNegEta) / Math.cos(conformalLat));
        double tan = Math.tan(conformalLat);
        double root = Math.sqrt(tan * tan + 1.0D);
        double isometric = ln(tan + root);
        double latIsometric = isometric;

        // iterate from conformal to geodetic latitude
        for (int i = 0; i < 10; ++i) {
            double expPos = sinh(latIsometric);
            double expNeg = sinh(-latIsometric);
            double eTanh = 0.08199188997902919D * (expPos - expNeg) / (expPos + expNeg);
            latIsometric = isometric + ln((eTanh + 1.0D) / (1.0D - eTanh)) * 0.040995944989514595D;
        }

        gpsgeo.lat = atan((sinh(latIsometric) - sinh(-latIsometric)) / 2.0D) * 57.2957795130824D;
        // The central meridian is 18 + 3·zone degrees, so zone 3 maps back to 27, matching the
        // meridian toGaussKruger uses.
        gpsgeo.lon = lonRad * 57.2957795130824D + (18.0D + zone * 3.0D);

        // inverse polynomial datum shift, corrections in arc seconds
        double shiftedLat = gpsgeo.lat + (1.24867D + -0.269982D * gpsgeo.lat + 0.19133D * gpsgeo.lon
                + 0.0035611D * gpsgeo.lat * gpsgeo.lat + -0.00122312D * gpsgeo.lat * gpsgeo.lon
                + -0.000335514D * gpsgeo.lon * gpsgeo.lon) / 3600.0D;
        gpsgeo.lon += (-28.6111D + 1.14183D * gpsgeo.lat + -0.581428D * gpsgeo.lon
                + -0.0152421D * gpsgeo.lat * gpsgeo.lat + 0.0118177D * gpsgeo.lat * gpsgeo.lon
                + 0.000826646D * gpsgeo.lon * gpsgeo.lon) / 3600.0D;
        // As in the forward shift, both polynomials read the unshifted coordinates before lat is
        // replaced.
        gpsgeo.lat = shiftedLat;
    }

    /**
     * Computes the arcsine as atan(d / sqrt(1 - d²)). Inputs outside [-1, 1] return NaN, and the
     * endpoints return ±π/2 directly.
     */
    private static double asinSafe(double d) {
        if (d < -1.0D) {
            return Double.NaN;
        } else if (d > 1.0D) {
            return Double.NaN;
        } else if (d == -1.0D) {
            return -1.5707963267948966D;
        } else if (d == 1.0D) {
            return 1.5707963267948966D;
        } else {
            return atan(d / Math.sqrt(1.0D - d * d));
        }
    }

    /**
     * Returns a quadrant-aware arctangent in radians in (-π, π], taking y first. For x < 0, a
     * half-turn is added or subtracted according to the sign of y, and (0, 0) returns 0.
     */
    public static double atan2(double y, double x) {
        if (x < 0.0D) {
            if (y >= 0.0D) {
                return atan(y / x) + 3.141592653589793D;
            } else {
                return atan(y / x) - 3.141592653589793D;
            }
        } else if (x == 0.0D) {
            if (y < 0.0D) {
                return -1.5707963267948966D;
            } else {
                return y == 0.0D ? 0.0D : 1.5707963267948966D;
            }
        } else {
            return atan(y / x);
        }
    }

    // continued-fraction arctangent after reducing the argument in 30 degree steps
    private static double atan(double value) {
        // Works on |value| and negates the result at the end, which holds because arctangent is
        // odd.
        boolean negative = false;
        if (value < 0.0D) {
            negative = true;
            value = -value;
        }

        double result;
        if (value == 0.0D) {
            result = 0.0D;
        } else if (value <= 1.0D) {
            int reductions = 0;

            // Each pass maps tan(θ) to tan(θ - 30°) via (√3·v - 1) / (v + √3) until v is at most
            // 0.2618, and one 0.5236 rad step per pass is added back below. For atan(1), two
            // passes give 1 → 0.268 → -0.268, the fraction gives about -0.2618, and adding 2 ×
            // 0.5236 yields 0.7854.
            while (value > 0.26179938779914946D) {
                ++reductions;
                value = (value * 0.7320508075688772D + value - 1.0D) / (value + 1.7320508075688772D);
            }

            double square = value * value;
            result = value + value * (square * (-0.007371899082768562D - 0.675219819140421D / (square + 2.71799121409648D - 1.660051565960002D / (square + 2.669186939532663D - 0.1351430064094942D / (square + 1.331282181443987D)))));

            while (reductions > 0) {
                result += 0.5235987755982989D;
                --reductions;
            }
        } else {
            // Arguments above 1 use atan(v) = π/2 - atan(1/v), so the reduction loop only sees
            // values up to 1.
            result = 1.5707963267948966D - atan(1.0D / value);
        }

        if (negative) {
            return -result;
        } else {
            return result;
        }
    }

    // power series of e^x; negative arguments use the reciprocal
    private static double sinh(double value) {
        // e^0 is 1, returned without the series.
        if (value == 0.0D) {
            return 1.0D;
        } else {
            double sum = 1.0D;
            if (value < 0.0D) {
                double positive = -value;
                double term = positive;

                // Sums x^k / k! for k = 0 to 23: sum starts with the k = 0 term, and each pass
                // adds the current term before building the next.
                for (long i = 2L; i < 25L; ++i) {
                    sum += term;
                    term = term * positive / (double) i;
                }

                // Negative arguments return 1 / e^|x|, so every series term stays positive.
                return 1.0D / sum;
            } else {
                double term = value;

                for (long i = 2L; i < 25L; ++i) {
                    sum += term;
                    term = term * value / (double) i;
                }

                return sum;
            }
        }
    }

    /**
     * Computes the logarithm of value in the given base. value is first scaled into [1, base] by
     * whole powers of base, counted in exponent. The rule log(s) = log(s²) / 2 then makes each
     * recursion level yield one binary digit of the fraction, so depth 30 gives about 30
     * fractional bits and depth 0 returns 0. value must be positive.
     */
    private static double logBase(int depth, double base, double value) {
        int exponent = 0;
        if (depth == 0) {
            return 0.0D;
        } else if (value == 1.0D) {
            return 0.0D;
        } else if (value == base) {
            return 1.0D;
        } else {
            double scaled;
            if (value < 1.0D) {
                scaled = value;

                while (scaled < 1.0D) {
                    scaled *= base;
                    --exponent;
                }

                return (double) exponent + logBase(depth - 1, base, scaled * scaled) / 2.0D;
            } else if (value > base) {
                scaled = value;

                while (scaled > base) {
                    scaled /= base;
                    ++exponent;
                }

                return (double) exponent + logBase(depth - 1, base, scaled * scaled) / 2.0D;
            } else {
                return logBase(depth - 1, base, value * value) / 2.0D;
            }
        }
    }

    private static double ln(double v) {
        // Non-positive input returns NaN before reaching logBase, whose scaling needs a positive
        // value. Exactly e returns 1, and anything else goes through logBase with depth 30 in base
        // e.
        if (v <= 0.0D) {
            return Double.NaN;
        } else {
            return v == 2.718281828459045D ? 1.0D : logBase(30, 2.718281828459045D, v);
        }
    }
}
