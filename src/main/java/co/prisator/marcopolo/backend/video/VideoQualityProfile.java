/*
 * A fixed set of named encoding settings, each constant bundling a description with frame size,
 * video bit rate and frame rate, and audio bit rate, channel count and sample rate. The enum
 * constructor fills them once per constant, getters read them back, and toString returns the
 * description.
 */
package co.prisator.marcopolo.backend.video;

public enum VideoQualityProfile {
    /**
     * Bit rates are in bits per second and sample rates in hertz, matching the descriptions:
     * 400000 is 400 kbps and 48000 is 48 kHz. At 400000 bps and 12 frames per second a frame
     * averages 400000 / 12, about 33,333 bits.
     */
    CURRENT_EC("Current evercam, 640x480, 400 kpbs 12 FPS video; 64 kpbs audio, 1 channel 48 kHz audio", 640, 480, 400000, 12, 64000, 1, 48000),
    CURRENT_AVA("AVA - 640x480, 500 kpbs 30 FPS video; 64 kpbs 1 channel 8 kHz audio", 640, 480, 500000, 30, 64000, 1, 8000),
    CURRENT_AVK("1.1.3 AVK quality, high audio- 320x240, 256 kpbs; 30 FPS video 64 kpbs 1 channel 8 kHz audio", 320, 240, 256000, 30, 64000, 1, 8000),
    CURRENT_FLIPLIP("Current Fliplip, 480x480, 700 kpbs 12 FPS video; 64 kpbs audio, 1 channel 48 kHz audio", 480, 480, 700000, 12, 64000, 1, 48000),
    CURRENT_FLIPLIP_640_480("Current Fliplip, 480x480, 700 kpbs 12 FPS video; 64 kpbs audio, 1 channel 48 kHz audio", 640, 480, 700000, 12, 64000, 1, 48000),
    CURRENT_CLEO("Current cleo, 864x480, 1400 kpbs 12 FPS video; 64 kpbs audio, 1 channel 48 kHz audio", 864, 480, 1400000, 12, 64000, 1, 48000),
    LOWER_FPS("640x480, 500 kpbs 24 FPS video; 24 kpbs 1 channel 8 kHz audio", 640, 480, 500000, 24, 24000, 1, 8000),
    LOW_RES("320x240, 500 kpbs 30 FPS video; 24 kpbs 1 channel 8 kHz audio", 320, 240, 500000, 30, 24000, 1, 8000),
    /**
     * MED_RES, MED_LOW_FPS and HIGH_QUALITY_LOW_FRAMERATE hold identical values, so only the
     * constant itself, not its settings, tells them apart.
     */
    MED_RES("640x480, 500 kpbs 16 FPS video; 24 kpbs 1 channel 8 kHz audio", 640, 480, 500000, 16, 24000, 1, 8000),
    MED_LOW_FPS("640x480, 500 kpbs 16 FPS video; 24 kpbs 1 channel 8 kHz audio", 640, 480, 500000, 16, 24000, 1, 8000),
    HIGH_RES("1280x720, 500 kpbs 30 FPS video; 24 kpbs 1 channel 8 kHz audio", 1280, 720, 500000, 30, 24000, 1, 8000),
    HIGH_QUALITY_LOW_FRAMERATE("640x480, 500 kpbs 16 FPS video; 24 kpbs 1 channel 8 kHz audio", 640, 480, 500000, 16, 24000, 1, 8000),
    /**
     * The only profile with two audio channels and a 96000 Hz sample rate; its audio, at 256000
     * bps, gets twice the 128000 bps of its video.
     */
    HIGH_AUDIO("320x240, 128 kpbs 16 FPS video; 256 kpbs 2 channels 96 kHz audio", 320, 240, 128000, 16, 256000, 2, 96000),
    SUPER_LOW("320x240, 64 kpbs 10 FPS video; 12 kpbs 1 channel 8 kHz audio", 320, 240, 64000, 10, 12000, 1, 8000),


    /**
     * Every TEST_EC constant uses 30 fps and 64000 bps mono 48000 Hz audio, varying only frame
     * size and video bit rate, which runs from 500000 to 10000000 bps.
     */
    TEST_EC1("1920x1088, 1mbps", 1920, 1088, 1000000, 30, 64000, 1, 48000),
    TEST_EC2("1440x1088, 1mbps", 1440, 1088, 1000000, 30, 64000, 1, 48000),
    TEST_EC3("1280x720, 1mbps", 1280, 720, 1000000, 30, 64000, 1, 48000),
    TEST_EC4("960x720, 1mbps", 960, 720, 1000000, 30, 64000, 1, 48000),
    TEST_EC5("960x544, 1mbps", 960, 544, 1000000, 30, 64000, 1, 48000),
    TEST_EC6("800x600, 1mbps", 800, 600, 1000000, 30, 64000, 1, 48000),
    TEST_EC7("768x464, 1mbps", 768, 464, 1000000, 30, 64000, 1, 48000),
    TEST_EC8("768x432, 1mbps", 768, 432, 1000000, 30, 64000, 1, 48000),
    TEST_EC9("720x480, 1mbps", 720, 480, 1000000, 30, 64000, 1, 48000),
    TEST_EC10("640x480, 1mbps", 640, 480, 1000000, 30, 64000, 1, 48000),

    TEST_EC11("1280x720, 500kbps", 1280, 720, 500000, 30, 64000, 1, 48000),
    TEST_EC12("640x480, 500kbps", 640, 480, 500000, 30, 64000, 1, 48000),

    TEST_EC13("1280x720, 2mbps", 1280, 720, 2000000, 30, 64000, 1, 48000),
    TEST_EC14("640x480, 2mbps", 640, 480, 2000000, 30, 64000, 1, 48000),

    TEST_EC15("1280x720, 5mbps", 1280, 720, 5000000, 30, 64000, 1, 48000),
    TEST_EC16("640x480, 5mbps", 640, 480, 5000000, 30, 64000, 1, 48000),

    TEST_EC17("1280x720, 10mbps", 1280, 720, 10000000, 30, 64000, 1, 48000),
    TEST_EC18("640x480, 10mbps", 640, 480, 10000000, 30, 64000, 1, 48000),

    /**
     * The lone semicolon ends the constant list so fields and methods can follow.
     */
    ;

    /**
     * Each field is set once by the constructor and not reassigned afterward.
     */
    private String _description;
    private int _videoWidth;
    private int _videoHeight;
    private int _videoBitRate;
    private int _videoFrameRate;

    private int _audioBitRate;
    private int _audioChannels;

    private int _audioSampleRate;

    /**
     * Arguments come in this order in every constant: description, width, height, video bit rate,
     * frame rate, audio bit rate, channels, sample rate.
     */
    VideoQualityProfile(String description, int videoWidth, int videoHeight, int videoBitRate, int videoFrameRate,
                        int audioBitRate, int audioChannels, int audioSampleRate) {
        _description = description;
        _videoWidth = videoWidth;
        _videoHeight = videoHeight;
        _videoBitRate = videoBitRate;
        _videoFrameRate = videoFrameRate;
        _audioBitRate = audioBitRate;
        _audioChannels = audioChannels;
        _audioSampleRate = audioSampleRate;

    }


    public final int getVideoWidth() {
        return _videoWidth;
    }

    public final int getVideoHeight() {
        return _videoHeight;
    }

    public final int getVideoBitRate() {
        return _videoBitRate;
    }

    public final int getVideoFrameRate() {
        return _videoFrameRate;
    }

    public final int getAudioBitRate() {
        return _audioBitRate;
    }

    public final int getAudioSampleRate() {
        return _audioSampleRate;
    }

    @Override
    public final String toString() {
        // Joining with an empty string would give the text "null" rather than throw on a null
        // description; each constant passes a literal, so this returns that text.
        return "" + _description;
    }
}
