/*
 * Selects how a region is cut from the source video: taken as it is, or forced to a square.
 */
package co.prisator.hbmx;

public enum CropType {
    /**
     * Crops a region from the original video without any manipulation
     */
    ORIGINAL,
    /**
     * Crops a square region from the original video
     */
    SQUARE,
}
