/*
 * Turns each frame into hatching. Pixels start white, and the darker a pixel's luminance, the more
 * sets of diagonal lines let its original color show through, until below 0.1 the whole pixel
 * keeps its color. The spacing and width uniforms are held in fields and re-applied in onInit once
 * the program's uniform locations exist, so constructor values reach the shader.
 */
package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageCrosshatchFilter extends GPUImageFilter {
    private static final Logger Log = LoggerFactory.getLogger(GPUImageCrosshatchFilter.class);
    private float _crossHatchSpacing;
    private int _crossHatchSpacingLocation;
    private float _lineWidth;
    private int _lineWidthLocation;

    public GPUImageCrosshatchFilter(float crossHatchSpacing, float lineWidth) {
        // The bands add up. At luminance 0.6 only the x - y lines, lineWidth/2 wide per period,
        // show color. At 0.4 the x + y lines, shifted by half a period, are added. At 0.2 a third
        // set joins with half the spacing and twice the width. At 0.05 every pixel keeps its input
        // color.
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}", " varying highp vec2 textureCoordinate;\n uniform sampler2D inputImageTexture;\n uniform highp float crossHatchSpacing;\n uniform highp float lineWidth;\n const highp vec3 W = vec3(0.2125, 0.7154, 0.0721);\n void main()\n {\n     highp vec4 inputColor = texture2D(inputImageTexture, textureCoordinate);\n     highp float luminance = dot(inputColor.rgb, W);\n     lowp vec4 colorToDisplay = vec4(1.0, 1.0, 1.0, 1.0);\n     if (luminance < 0.75)\n     {\n         if (mod(textureCoordinate.x - textureCoordinate.y, crossHatchSpacing) <= lineWidth / 2.0)\n         {\n               colorToDisplay = inputColor;\n         }\n     }\n     if (luminance < 0.50)\n     {\n         if (mod(textureCoordinate.x + textureCoordinate.y - (crossHatchSpacing / 2.0), crossHatchSpacing) <= lineWidth)\n         {\n             colorToDisplay = inputColor;\n         }\n     }\n     if (luminance < 0.3)\n     {\n         if (mod(textureCoordinate.x - textureCoordinate.y - (crossHatchSpacing / 2.0), crossHatchSpacing / 2.0) <= lineWidth * 2.0)\n         {\n             colorToDisplay = inputColor;\n         }\n     }\n     if (luminance < 0.1)\n     {\n         colorToDisplay = inputColor;\n     }\n    gl_FragColor = colorToDisplay;\n }\n");
        this._crossHatchSpacing = crossHatchSpacing;
        this._lineWidth = lineWidth;
    }

    public GPUImageCrosshatchFilter() {
        this(0.015f, 0.004f);
    }

    @Override
    public void onInit() {
        super.onInit();
        // The lookups need the program that super.onInit has just linked; the setters that follow
        // push the stored values into those locations.
        this._crossHatchSpacingLocation = GLES20.glGetUniformLocation(getProgram(), "crossHatchSpacing");
        this._lineWidthLocation = GLES20.glGetUniformLocation(getProgram(), "lineWidth");
        setCrossHatchSpacing(this._crossHatchSpacing);
        setLineWidth(this._lineWidth);
    }

    public void setCrossHatchSpacing(float crossHatchSpacing) {
        this._crossHatchSpacing = crossHatchSpacing;
        setFloat(this._crossHatchSpacingLocation, this._crossHatchSpacing);
    }

    public void setLineWidth(float lineWidth) {
        this._lineWidth = lineWidth;
        setFloat(this._lineWidthLocation, this._lineWidth);
    }
}
