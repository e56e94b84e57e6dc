/*
 * Turns video frames into a black-on-white line sketch with a GPUImage fragment shader. The shader
 * computes a Sobel gradient on luminance over a 3x3 window and scales its length by edgeStrength.
 * Pixels at or above threshold become black; all others become white. The edgeStrength and
 * threshold values are fixed at construction and sent to the shader in onInit. The one-pixel step
 * sizes are derived from the output size and resent whenever it changes.
 */
package co.prisator.marcopolo.backend.video.gl.filters.ports;

import android.annotation.TargetApi;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sketch lines: 3x3 Sobel edge magnitude of the luminance, times edgeStrength, thresholded: black lines on white. */
@TargetApi(16)
public class GPUImageThresholdSketchFilter extends GPUImageFilter
{
    private final static Logger Log = LoggerFactory.getLogger(GPUImageThresholdSketchFilter.class);
    /**
     * Uniform handles filled in by onInit. They are meaningless before it runs.
     */
    private int _texelWidthLocation;
    private int _texelHeightLocation;
    private int _edgeStrengthLocation;
    private int _thresholdLocation;
    /**
     * One pixel in texture coordinates. Both are 0 until onOutputSizeChanged runs, which collapses
     * all eight neighbour samples onto the centre pixel.
     */
    private float _texelWidth;
    private float _texelHeight;
    /**
     * Set only in the constructor. The shader sees them only after onInit uploads them.
     */
    private float _edgeStrength;
    private float _threshold;

    public GPUImageThresholdSketchFilter(float edgeStrength, float threshold)
    {
        // In the shader, gx subtracts the weighted left column from the right column, and gy
        // subtracts the top row from the bottom row. Example: luminance 0 on the left and 1 on the
        // right gives gx = 4 and gy = 0. With edgeStrength 1 the magnitude is 4, so any threshold
        // up to 4 paints black. On a flat area the magnitude is 0, and step(threshold, 0) is 1
        // only when threshold <= 0. A threshold of 0 or less therefore turns flat areas black.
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
              " uniform float edgeStrength;\n" +
              " uniform float threshold;\n" +
              " const vec3 luminanceWeights = vec3(0.2125, 0.7154, 0.0721);\n" +
              " float luminance(float dx, float dy)\n" +
              " {\n" +
              "     return dot(texture2D(inputImageTexture, textureCoordinate + vec2(dx * texelWidth, dy * texelHeight)).rgb, luminanceWeights);\n" +
              " }\n" +
              " void main()\n" +
              " {\n" +
              "     float topLeft = luminance(-1.0, -1.0);\n" +
              "     float top = luminance(0.0, -1.0);\n" +
              "     float topRight = luminance(1.0, -1.0);\n" +
              "     float left = luminance(-1.0, 0.0);\n" +
              "     float right = luminance(1.0, 0.0);\n" +
              "     float bottomLeft = luminance(-1.0, 1.0);\n" +
              "     float bottom = luminance(0.0, 1.0);\n" +
              "     float bottomRight = luminance(1.0, 1.0);\n" +
              "     float gx = (topRight + 2.0 * right + bottomRight) - (topLeft + 2.0 * left + bottomLeft);\n" +
              "     float gy = (bottomLeft + 2.0 * bottom + bottomRight) - (topLeft + 2.0 * top + topRight);\n" +
              "     float magnitude = length(vec2(gx, gy)) * edgeStrength;\n" +
              "     float paper = 1.0 - step(threshold, magnitude);\n" +
              "     gl_FragColor = vec4(vec3(paper), 1.0);\n" +
              " }\n"
              );
        // Stored here because the program does not exist yet, so the uniforms cannot be set until
        // onInit.
        _edgeStrength = edgeStrength;
        _threshold = threshold;
    }

    @Override public void onInit()
    {
        super.onInit();
        // Queried after super.onInit, once getProgram() returns the built program.
        _texelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidth");
        _texelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeight");
        _edgeStrengthLocation = GLES20.glGetUniformLocation(getProgram(), "edgeStrength");
        _thresholdLocation = GLES20.glGetUniformLocation(getProgram(), "threshold");
        // Uploads all four stored values, so settings given at construction take effect as soon as
        // the program exists.
        setFloat(_texelWidthLocation, _texelWidth);
        setFloat(_texelHeightLocation, _texelHeight);
        setFloat(_edgeStrengthLocation, _edgeStrength);
        setFloat(_thresholdLocation, _threshold);
    }

    @Override public void onOutputSizeChanged(int width, int height)
    {
        super.onOutputSizeChanged(width, height);
        // Example: 480 x 320 gives steps of about 0.00208 and 0.003125. Only these two uniforms
        // change with size; edgeStrength and threshold keep their uploaded values.
        _texelWidth = 1.0f/width;
        _texelHeight = 1.0f/height;
        setFloat(_texelWidthLocation, _texelWidth);
        setFloat(_texelHeightLocation, _texelHeight);
    }
}
