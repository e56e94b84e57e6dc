/*
 * Builds direct float buffers of vertex positions and texture coordinates for full-screen and
 * aspect-corrected GL quads. Position overloads scale the quad in clip space to fit or fill the
 * output. Texture-coordinate overloads start from GPUImage's rotated or flipped 0/1 corner
 * coordinates and pull each edge inward by a computed margin, cropping the sampled area. The
 * shorter overloads only supply Rotation.NORMAL, and degreesToRotation maps integer angles.
 */
package co.prisator.marcopolo.backend.video.gl;

import android.annotation.TargetApi;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageUtils {
    private static final Logger Log;
    private static final float[] CUBE;

    public GPUImageUtils() {
    }

    public static FloatBuffer createPositionBuffer() {
        return floatArrayToBuffer(CUBE);
    }

    /**
     * Quarter turns swap input width and height first. The center flag picks the smaller scale,
     * fitting inside the output, otherwise the larger scale, filling it. Example: input 640x480 at
     * 90 degrees becomes 480x640; for output 1280x720, heightRatio is 1.125 and widthRatio about
     * 2.667. With center, scale 1.125 gives a quad of x ±0.42 and y ±1.0; without it, scale 2.667
     * gives x ±1.0 and y ±2.37, extending past clip space.
     */
    public static FloatBuffer createPositionBuffer(int degrees, int inputWidth, int inputHeight, int outputWidth, int outputHeight, boolean center) {
        if (degrees == 90 || degrees == 270) {
            int temp = inputHeight;
            inputHeight = inputWidth;
            inputWidth = temp;
        }

        float heightRatio = (float)outputHeight / (float)inputHeight;
        float widthRatio = (float)outputWidth / (float)inputWidth;
        float ratioMax = center ? Math.min(heightRatio, widthRatio) : Math.max(heightRatio, widthRatio);
        float ratioWidth = (float)inputWidth * ratioMax / (float)outputWidth;
        float ratioHeight = (float)inputHeight * ratioMax / (float)outputHeight;
        float[] buffer = new float[]{-ratioWidth, -ratioHeight, ratioWidth, -ratioHeight, -ratioWidth, ratioHeight, ratioWidth, ratioHeight};
        return floatArrayToBuffer(buffer);
    }

    public static FloatBuffer createTexCoordBuffer(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        return floatArrayToBuffer(TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical));
    }

    public static FloatBuffer createTexCoordBuffer(int rotation, boolean flipHorizontal, boolean flipVertical) {
        return createTexCoordBuffer(degreesToRotation(rotation), flipHorizontal, flipVertical);
    }

    public static FloatBuffer createTexCoordBuffer(boolean flipHorizontal, boolean flipVertical) {
        return createTexCoordBuffer(Rotation.NORMAL, flipHorizontal, flipVertical);
    }

    /**
     * Scales the texture to cover the output and crops the overflow evenly from both sides.
     * Example: texture 640x480, output 720x720: ratio is max(1.125, 1.5) = 1.5, adjusted size
     * 960x720, so distHorizontal = (1 - 720/960)/2 = 0.125 and distVertical = 0, sampling u from
     * 0.125 to 0.875.
     */
    public static FloatBuffer createTexCoordBuffer(Rotation rotation, boolean flipHorizontal, boolean flipVertical, int textureWidth, int textureHeight, int outputWidth, int outputHeight) {
        float widthRatio = (float)outputWidth / (float)textureWidth;
        float heightRatio = (float)outputHeight / (float)textureHeight;
        float ratio = Math.max(widthRatio, heightRatio);
        int adjustedImageWidth = Math.round((float)textureWidth * ratio);
        int adjustedImageHeight = Math.round((float)textureHeight * ratio);
        float[] buffer = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        float distHorizontal = (1.0F - 1.0F / ((float)adjustedImageWidth / (float)outputWidth)) / 2.0F;
        float distVertical = (1.0F - 1.0F / ((float)adjustedImageHeight / (float)outputHeight)) / 2.0F;
        buffer = addDistanceTowardsCenter(buffer, distHorizontal, distVertical);
        return floatArrayToBuffer(buffer);
    }

    public static FloatBuffer createTexCoordBuffer(boolean flipHorizontal, boolean flipVertical, int textureWidth, int textureHeight, int outputWidth, int outputHeight) {
        return createTexCoordBuffer(Rotation.NORMAL, flipHorizontal, flipVertical, textureWidth, textureHeight, outputWidth, outputHeight);
    }

    /**
     * Adds a second margin on top of the cover crop: the output is scaled to cover the clip size,
     * and the part of it beyond the clip is cropped the same way, the two margins summed per axis.
     */
    public static FloatBuffer createTexCoordBuffer(Rotation rotation, boolean flipHorizontal, boolean flipVertical, int textureWidth, int textureHeight, int outputWidth, int outputHeight, int clipWidth, int clipHeight) {
        float widthRatio = (float)outputWidth / (float)textureWidth;
        float heightRatio = (float)outputHeight / (float)textureHeight;
        float ratio = Math.max(widthRatio, heightRatio);
        int adjustedImageWidth = Math.round((float)textureWidth * ratio);
        int adjustedImageHeight = Math.round((float)textureHeight * ratio);
        float clipRatio = Math.max((float)clipWidth / (float)outputWidth, (float)clipHeight / (float)outputHeight);
        int adjustedOutputWidth = Math.round((float)outputWidth * clipRatio);
        int adjustedOutputHeight = Math.round((float)outputHeight * clipRatio);
        float[] buffer = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        float distHorizontal = (1.0F - 1.0F / ((float)adjustedImageWidth / (float)outputWidth)) / 2.0F + (1.0F - 1.0F / ((float)adjustedOutputWidth / (float)clipWidth)) / 2.0F;
        float distVertical = (1.0F - 1.0F / ((float)adjustedImageHeight / (float)outputHeight)) / 2.0F + (1.0F - 1.0F / ((float)adjustedOutputHeight / (float)clipHeight)) / 2.0F;
        buffer = addDistanceTowardsCenter(buffer, distHorizontal, distVertical);
        return floatArrayToBuffer(buffer);
    }

    public static FloatBuffer createTexCoordBuffer(boolean flipHorizontal, boolean flipVertical, int textureWidth, int textureHeight, int outputWidth, int outputHeight, int clipWidth, int clipHeight) {
        return createTexCoordBuffer(Rotation.NORMAL, flipHorizontal, flipVertical, textureWidth, textureHeight, outputWidth, outputHeight, clipWidth, clipHeight);
    }

    /**
     * Compares the texture's width/height ratio with aspectRatio and crops along one axis only.
     * Example: 1920x1080 with aspectRatio 1.0 gives 1.777, above 1, so ratioHeight is 1.777 and
     * distVertical = (1 - 0.5625)/2 = 0.21875, with no horizontal crop.
     */
    public static FloatBuffer createTexCoordBuffer(Rotation rotation, boolean flipHorizontal, boolean flipVertical, float aspectRatio, int textureWidth, int textureHeight) {
        float outputRatio = (float)textureWidth / (float)textureHeight;
        outputRatio /= aspectRatio;
        float ratioWidth;
        float ratioHeight;
        if (outputRatio > 1.0F) {
            ratioWidth = 1.0F;
            ratioHeight = outputRatio;
        } else {
            ratioWidth = 1.0F / outputRatio;
            ratioHeight = 1.0F;
        }

        float[] buffer = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        float distHorizontal = (1.0F - 1.0F / ratioWidth) / 2.0F;
        float distVertical = (1.0F - 1.0F / ratioHeight) / 2.0F;
        buffer = addDistanceTowardsCenter(buffer, distHorizontal, distVertical);
        return floatArrayToBuffer(buffer);
    }

    public static FloatBuffer createTexCoordBuffer(boolean flipHorizontal, boolean flipVertical, float aspectRatio, int textureWidth, int textureHeight) {
        return createTexCoordBuffer(Rotation.NORMAL, flipHorizontal, flipVertical, aspectRatio, textureWidth, textureHeight);
    }

    /**
     * Only exactly 90, 180 and 270 map to turns; any other value, including 360 or negatives,
     * yields NORMAL.
     */
    public static Rotation degreesToRotation(int degrees) {
        Rotation rotation;
        switch(degrees) {
            case 90:
                rotation = Rotation.ROTATION_90;
                break;
            case 180:
                rotation = Rotation.ROTATION_180;
                break;
            case 270:
                rotation = Rotation.ROTATION_270;
                break;
            default:
                rotation = Rotation.NORMAL;
        }

        return rotation;
    }

    public static void destroyTexture(int textureID) {
        GLES20.glDeleteTextures(1, new int[]{textureID}, 0);
    }

    /**
     * GL reads vertex data from native memory, so the buffer is direct, in native byte order, 4
     * bytes per float, with its position reset to 0 so reads start at the first value.
     */
    private static FloatBuffer floatArrayToBuffer(float[] array) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(array.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) (buffer.put(array))).position(0);
        return buffer;
    }

    /**
     * Works in place on exactly 8 values, four corners of x,y pairs, with even indices using distX
     * and odd ones using distY.
     */
    private static float[] addDistanceTowardsCenter(float[] textureCoords, float distX, float distY) {
        textureCoords[0] = addDistance(textureCoords[0], distX);
        textureCoords[1] = addDistance(textureCoords[1], distY);
        textureCoords[2] = addDistance(textureCoords[2], distX);
        textureCoords[3] = addDistance(textureCoords[3], distY);
        textureCoords[4] = addDistance(textureCoords[4], distX);
        textureCoords[5] = addDistance(textureCoords[5], distY);
        textureCoords[6] = addDistance(textureCoords[6], distX);
        textureCoords[7] = addDistance(textureCoords[7], distY);
        return textureCoords;
    }

    /**
     * Treats each coordinate as an edge: exactly 0.0 moves inward to distance, any other value to
     * 1 - distance, so 0.125 turns 0 into 0.125 and 1 into 0.875.
     */
    private static float addDistance(float coordinate, float distance) {
        return coordinate == 0.0F ? distance : 1.0F - distance;
    }

    static {
        Log = LoggerFactory.getLogger(GPUImageUtils.class);
        // Four corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
        CUBE = new float[]{-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};
    }
}
