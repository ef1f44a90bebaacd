/*
 * Holds a degrees-to-radians factor and two ellipse radii, from which the minor/major ratio,
 * eccentricity sqrt(1 − ratio²) and half that eccentricity are derived.
 */
package software.renrafen.proxyrack.data;

public class Constants {
    public static final double D_R = (Math.PI / 180.0);
    public static final double R_MAJOR = 6378137.0;
    public static final double R_MINOR = 6356752.3142;
    public static final double RATIO = R_MINOR / R_MAJOR;
    public static final double ECCENT = (Math.sqrt(1.0 - (RATIO * RATIO)));
    public static final double COM = (0.5 * ECCENT);
}
