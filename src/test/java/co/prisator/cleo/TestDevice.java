/*
 * Registers, in Robolectric's static shadows, the hardware and services the program checks for on
 * a phone, and must run before an activity is built. The codecs registered here copy input to
 * output unchanged, so "encoded" data equals the raw data. They are added twice: once to
 * ShadowMediaCodec so they can be created by name, and once to ShadowMediaCodecList so a scan of
 * the codec list finds them with their profiles and color formats.
 */
package co.prisator.cleo;

import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import co.prisator.shadows.device.PacedMicrophone;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;

/** Gives Robolectric's device what a phone has and the program probes: display, front and back camera, AVC and AAC codecs, a microphone, 1 GB of free storage. */
public final class TestDevice {
    public static void setUp() {
        // 360x640 dp portrait at xxhdpi (3x) is a 1080x1920-pixel screen.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port-xxhdpi");
        // The back camera is mounted at 90 degrees and the front one at 270 degrees, as
        // CameraInfo.orientation gives them.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Buffer size for one 1280x720 YUV 4:2:0 frame: 1382400 bytes.
        int frame = 1280 * 720 * 3 / 2;
        // The codec function copies each input buffer into the output buffer, so a frame passes
        // through unchanged.
        ShadowMediaCodec.CodecConfig frames = new ShadowMediaCodec.CodecConfig(frame, frame, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder("OMX.google.h264.encoder", frames);
        ShadowMediaCodec.addDecoder("OMX.google.h264.decoder", frames);
        ShadowMediaCodec.CodecConfig pcm = new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder("OMX.google.aac.encoder", pcm);
        ShadowMediaCodec.addDecoder("OMX.google.aac.decoder", pcm);
        ShadowAudioRecord.setSourceProvider(new PacedMicrophone());
        // With ShadowStatFs's 4096-byte blocks, 262144 free and available blocks make 1 GB.
        ShadowStatFs.registerStats("/", 4 * 1024 * 1024, 262144, 262144);
        // Semi-planar is listed first, so H264Encoder's scan picks it and interleaves chroma.
        int[] yuv = {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar};
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1);
        // The H.264 codecs advertise Baseline profile at level 3.1.
        addCodec("OMX.google.h264.encoder", video, true, yuv, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
        addCodec("OMX.google.h264.decoder", video, false, yuv, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
        // Audio codecs have no color formats; 0 is passed where they need no level.
        addCodec("OMX.google.aac.encoder", audio, true, null, MediaCodecInfo.CodecProfileLevel.AACObjectLC, 0);
        addCodec("OMX.google.aac.decoder", audio, false, null, MediaCodecInfo.CodecProfileLevel.AACObjectLC, 0);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Builds a MediaCodecInfo for one MIME format with a single profile and level, and registers
     * it so MediaCodecList scans list it.
     */
    private static void addCodec(String name, MediaFormat format, boolean encoder, int[] colorFormats, int profile, int level) {
        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(encoder)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {profileLevel}).setColorFormats(colorFormats).build()).build());
    }
}
