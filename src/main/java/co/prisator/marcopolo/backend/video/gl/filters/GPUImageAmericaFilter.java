/*
 * Recolors each frame into a flat four-color image chosen by luminance, with diagonal gray stripes
 * over the brightest areas. The fragment shader weights the RGB channels into a luminance value
 * and picks a color by threshold. The stripe test uses the spacing and line-width uniforms. Both
 * values are kept in fields so that values given before the GL program exists reach the shader
 * when onInit applies them.
 */
package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageAmericaFilter extends GPUImageFilter
{
    private static final Logger Log = LoggerFactory.getLogger(GPUImageAmericaFilter.class);
    private int _crossHatchSpacingLocation;
    private float _crossHatchSpacing;
    private int _lineWidthLocation;
    private float _lineWidth;

    /**
     * The shader's ifs run in order and each later match overwrites the earlier one, so the
     * darkest band wins. Luminance 0.2 ends as darkBlue, 0.4 as mediumRed and 0.6 as lightGray.
     * Only pixels at 0.65 or above keep the cream default or fall on a lightGray stripe.
     */
    public GPUImageAmericaFilter(final float crossHatchSpacing, final float lineWidth) {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}", " varying highp vec2 textureCoordinate;\n uniform sampler2D inputImageTexture;\n uniform highp float crossHatchSpacing;\n uniform highp float lineWidth;\n const highp vec3 W = vec3(0.2125, 0.7154, 0.0721);\n void main()\n {\n     highp vec4 inputColor = texture2D(inputImageTexture, textureCoordinate);\n     highp vec4 darkBlue = vec4(.012, .195, .297, 1.0);\n     highp vec4 mediumRed = vec4(0.824, 0.117, 0.164, 1.0);\n     highp vec4 lightGray = vec4(0.492, 0.644, 0.679, 1.0);\n     highp float luminance = dot(inputColor.rgb, W);\n     lowp vec4 colorToDisplay = vec4(1.0, 0.941, 0.668, 1.0);\n     if (mod(textureCoordinate.x - textureCoordinate.y, crossHatchSpacing) <= lineWidth / 2.0)\n     {\n         colorToDisplay = lightGray;\n     }\n     if (luminance < 0.65)\n     {\n         colorToDisplay = lightGray;\n     }\n     if (luminance < 0.50)\n     {\n         colorToDisplay = mediumRed;\n     }\n     if (luminance < 0.3)\n     {\n         colorToDisplay = darkBlue;\n     }\n    gl_FragColor = colorToDisplay;\n }\n");
        this._crossHatchSpacing = crossHatchSpacing;
        this._lineWidth = lineWidth;
    }

    public GPUImageAmericaFilter() {
        // With these defaults a stripe shows where mod(x - y, 0.015) <= 0.002, so about 13 percent
        // of each diagonal period of the bright areas turns gray.
        this(0.015f, 0.004f);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Uniform locations exist only after super.onInit has built the program, so they are
        // looked up here and the stored values are then re-sent through the setters.
        this._crossHatchSpacingLocation = GLES20.glGetUniformLocation(this.getProgram(), "crossHatchSpacing");
        this._lineWidthLocation = GLES20.glGetUniformLocation(this.getProgram(), "lineWidth");
        this.setCrossHatchSpacing(this._crossHatchSpacing);
        this.setLineWidth(this._lineWidth);
    }

    public void setCrossHatchSpacing(final float crossHatchSpacing) {
        this._crossHatchSpacing = crossHatchSpacing;
        this.setFloat(this._crossHatchSpacingLocation, this._crossHatchSpacing);
    }

    public void setLineWidth(final float lineWidth) {
        this._lineWidth = lineWidth;
        this.setFloat(this._lineWidthLocation, this._lineWidth);
    }
}
