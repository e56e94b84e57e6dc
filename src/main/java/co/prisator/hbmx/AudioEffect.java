/*
 * Voice effects selectable through AudioFilterIntf.configure. NONE requests no effect, and every
 * other value names an effect preset that native code applies to the audio passed to filter.
 */
package co.prisator.hbmx;

public enum AudioEffect {
    /**
     * No audio effect
     */
    NONE,
    /**
     * RobotVoice
     */
    ROBOT,
    /**
     * Helium
     */
    HELIUM,
    /**
     * Macho
     */
    MACHO,
    /**
     * Echo
     */
    ECHO,
    /**
     * God
     */
    GOD,
    /**
     * Chorus
     */
    CHORUS,
    /**
     * Cyborg
     */
    CYBORG,
    /**
     * Gadget
     */
    GADGET,
    /**
     * Excited
     */
    EXCITED,
    /**
     * Kaput
     */
    KAPUT,
    /**
     * Wacko
     */
    WACKO,
}
