/*
 * Four rotation steps, 90 degrees apart, from 0 to 270.
 */
package co.prisator.hbmx;

public enum Rotation {
    ROTATE0,
    ROTATE90,
    ROTATE180,
    ROTATE270
}
