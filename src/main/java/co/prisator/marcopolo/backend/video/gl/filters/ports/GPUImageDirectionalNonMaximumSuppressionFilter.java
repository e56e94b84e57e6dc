/*
 * Thins an edge-gradient image on the GPU. Each pixel keeps its red-channel gradient magnitude
 * only if it is at least as large as its two neighbours one texel away along the direction encoded
 * in green and blue, and that value is then ramped between the lower and upper thresholds. The
 * texel size defaults to one over the output width and height, and it is recomputed on every size
 * change unless a setter has pinned it. Uniform locations are only looked up in onInit, so the
 * stored fields carry values set earlier until onInit uploads them.
 */
package co.prisator.marcopolo.backend.video.gl.filters.ports;

import android.annotation.TargetApi;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageDirectionalNonMaximumSuppressionFilter extends GPUImageFilter
{
    private final static Logger Log = LoggerFactory.getLogger(GPUImageDirectionalNonMaximumSuppressionFilter.class);
    private int _texelWidthLocation;
    private int _texelHeightLocation;
    private int _upperThresholdLocation;
    private int _lowerThresholdLocation;
    private float _texelWidth;
    private float _texelHeight;
    private float _upperThreshold;
    private float _lowerThreshold;
    private boolean _texelWidthOverridden;
    private boolean _texelHeightOverridden;

    public GPUImageDirectionalNonMaximumSuppressionFilter(float upperThreshold, float lowerThreshold)
    {
        // The direction in g and b is stored in 0..1 and mapped to -1..1 before scaling by the
        // texel size, so g = 1.0, b = 0.5 samples one texel right and left with no vertical
        // offset. step() gives 1 only when the centre is >= each neighbour. smoothstep gives 0
        // below lowerThreshold and 1 above upperThreshold; with the defaults 0.1 and 0.5, a
        // magnitude of 0.3 gives 0.5.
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
              " precision lowp float;\n" +
              " varying vec2 textureCoordinate;\n" +
              " uniform sampler2D inputImageTexture;\n" +
              " uniform float texelWidth;\n" +
              " uniform float texelHeight;\n" +
              " uniform float upperThreshold;\n" +
              " uniform float lowerThreshold;\n" +
              " void main()\n" +
              " {\n" +
              "     vec3 currentGradientAndDirection = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
              "     vec2 gradientDirection = ((currentGradientAndDirection.gb * 2.0) - 1.0) * vec2(texelWidth, texelHeight);\n" +
              "     float firstSampledGradientMagnitude = texture2D(inputImageTexture, textureCoordinate + gradientDirection).r;\n" +
              "     float secondSampledGradientMagnitude = texture2D(inputImageTexture, textureCoordinate - gradientDirection).r;\n" +
              "     float multiplier = step(firstSampledGradientMagnitude, currentGradientAndDirection.r);\n" +
              "     multiplier = multiplier * step(secondSampledGradientMagnitude, currentGradientAndDirection.r);\n" +
              "     float thresholdCompliance = smoothstep(lowerThreshold, upperThreshold, currentGradientAndDirection.r);\n" +
              "     multiplier = multiplier * thresholdCompliance;\n" +
              "     gl_FragColor = vec4(multiplier, multiplier, multiplier, 1.0);\n" +
              " }\n"
              );
        _upperThreshold = upperThreshold;
        _lowerThreshold = lowerThreshold;
    }

    public GPUImageDirectionalNonMaximumSuppressionFilter()
    {
        this(0.5f, 0.1f);
    }

    @Override public void onInit()
    {
        super.onInit();
        _texelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidth");
        _texelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeight");
        _upperThresholdLocation = GLES20.glGetUniformLocation(getProgram(), "upperThreshold");
        _lowerThresholdLocation = GLES20.glGetUniformLocation(getProgram(), "lowerThreshold");
        // Upload the current texel size without marking it as overridden
        setFloat(_texelWidthLocation, _texelWidth);
        setFloat(_texelHeightLocation, _texelHeight);
        // Going through the setters re-sends thresholds that may have been stored before the
        // program and its uniform locations existed.
        setUpperThreshold(_upperThreshold);
        setLowerThreshold(_lowerThreshold);
    }

    /**
     * Derives a one-texel sampling step from the output size, so a width of 640 gives texelWidth
     * 0.0015625. A value passed to setTexelWidth or setTexelHeight wins over this from then on,
     * because the overridden flags are never cleared.
     */
    @Override public void onOutputSizeChanged(int width, int height)
    {
        super.onOutputSizeChanged(width, height);
        if (!_texelWidthOverridden) {
            _texelWidth = 1.0f/width;
            setFloat(_texelWidthLocation, _texelWidth);
        }
        if (!_texelHeightOverridden) {
            _texelHeight = 1.0f/height;
            setFloat(_texelHeightLocation, _texelHeight);
        }
    }

    /**
     * Pins the horizontal sampling step so later output-size changes no longer replace it.
     */
    public void setTexelWidth(float texelWidth)
    {
        _texelWidth = texelWidth;
        _texelWidthOverridden = true;
        setFloat(_texelWidthLocation, _texelWidth);
    }

    /**
     * Pins the vertical sampling step, in the same way as setTexelWidth does for the horizontal
     * one.
     */
    public void setTexelHeight(float texelHeight)
    {
        _texelHeight = texelHeight;
        _texelHeightOverridden = true;
        setFloat(_texelHeightLocation, _texelHeight);
    }

    public void setUpperThreshold(float upperThreshold)
    {
        _upperThreshold = upperThreshold;
        setFloat(_upperThresholdLocation, _upperThreshold);
    }

    public void setLowerThreshold(float lowerThreshold)
    {
        _lowerThreshold = lowerThreshold;
        setFloat(_lowerThresholdLocation, _lowerThreshold);
    }
}
