/*
 * Runs a GPUImage fragment shader that outputs every pixel as opaque grey, taken from the darkest
 * red sample in a 3x3 window around it. The window steps by one pixel, given to the shader as the
 * texture-coordinate fractions texelWidth and texelHeight. The Java side keeps these values in
 * fields and derives them from the output size. It pushes them to the uniforms both when the
 * program is initialised and whenever the output size changes.
 */
package co.prisator.marcopolo.backend.video.gl.filters.ports;

import android.annotation.TargetApi;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Erosion: each pixel becomes the minimum red value of its 3x3 neighbourhood (radius 1), widening dark lines. */
@TargetApi(16)
public class GPUImageErosionFilter extends GPUImageFilter
{
    private final static Logger Log = LoggerFactory.getLogger(GPUImageErosionFilter.class);
    /**
     * Uniform handles, valid only after onInit has queried the linked program.
     */
    private int _texelWidthLocation;
    private int _texelHeightLocation;
    /**
     * One pixel as a fraction of the texture's 0..1 range. Stays 0 until the first
     * onOutputSizeChanged call.
     */
    private float _texelWidth;
    private float _texelHeight;

    public GPUImageErosionFilter()
    {
        // The fragment shader starts minimum at 1.0, the largest value a normalised channel can
        // hold, so the nine samples can only lower it. Only the red channel is read, so green and
        // blue in the input do not affect the result.
        super("attribute vec4 position;\n" +
              "attribute vec4 inputTextureCoordinate;\n" +
              " \n" +
              "varying vec2 textureCoordinate;\n" +
              " \n" +
              "void main()\n" +
              "{\n" +
              "    gl_Position = position;\n" +
              "    textureCoordinate = inputTextureCoordinate.xy;\n" +
              "}",
              " precision mediump float;\n" +
              " varying vec2 textureCoordinate;\n" +
              " uniform sampler2D inputImageTexture;\n" +
              " uniform float texelWidth;\n" +
              " uniform float texelHeight;\n" +
              " void main()\n" +
              " {\n" +
              "     float minimum = 1.0;\n" +
              "     for (int y = -1; y <= 1; y++) {\n" +
              "         for (int x = -1; x <= 1; x++) {\n" +
              "             vec2 offset = vec2(float(x) * texelWidth, float(y) * texelHeight);\n" +
              "             minimum = min(minimum, texture2D(inputImageTexture, textureCoordinate + offset).r);\n" +
              "         }\n" +
              "     }\n" +
              "     gl_FragColor = vec4(vec3(minimum), 1.0);\n" +
              " }\n"
              );
    }

    @Override public void onInit()
    {
        super.onInit();
        // Locations are looked up after super.onInit because the program handle from getProgram()
        // is only available once the base class has built it.
        _texelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidth");
        _texelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeight");
        // Re-sends any texel size stored by an earlier size change. Before one, both values are 0,
        // so all nine offsets are zero and every sample reads the centre pixel.
        setFloat(_texelWidthLocation, _texelWidth);
        setFloat(_texelHeightLocation, _texelHeight);
    }

    @Override public void onOutputSizeChanged(int width, int height)
    {
        super.onOutputSizeChanged(width, height);
        // Example: width 640 gives 1/640 = 0.0015625, so x = ±1 in the shader moves exactly one
        // pixel sideways. A width of 0 gives float Infinity rather than an exception.
        _texelWidth = 1.0f/width;
        _texelHeight = 1.0f/height;
        setFloat(_texelWidthLocation, _texelWidth);
        setFloat(_texelHeightLocation, _texelHeight);
    }
}
