/*
 * Warps the image on the GPU around a centre point given in texture coordinates, defaulting to the
 * middle (0.5, 0.5). The fragment shader moves each coordinate into -1..1 space relative to the
 * centre, shrinks its distance per axis and samples the source there, which magnifies the area
 * near the centre. The centre is kept in a field and uploaded in onInit, once its uniform location
 * is known.
 */
package co.prisator.marcopolo.backend.video.gl.filters.ports;

import android.annotation.TargetApi;
import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageStretchDistortionFilter extends GPUImageFilter
{
    private final static Logger Log = LoggerFactory.getLogger(GPUImageStretchDistortionFilter.class);
    private int _centerLocation;
    private PointF _center;

    public GPUImageStretchDistortionFilter(PointF center)
    {
        // Per axis, a distance d becomes 0.5·d + 0.5·smoothstep(0.25, 0.5, d)·d. So d = 0.2
        // samples at 0.1 (twice magnified), while any d >= 0.5 is left unchanged, and only the
        // inner region stretches. sign() restores which side of the centre the pixel was on.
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
              " varying highp vec2 textureCoordinate;\n" +
              " uniform sampler2D inputImageTexture;\n" +
              " uniform highp vec2 center;\n" +
              " void main()\n" +
              " {\n" +
              "     highp vec2 normCoord = 2.0 * textureCoordinate - 1.0;\n" +
              "     highp vec2 normCenter = 2.0 * center - 1.0;\n" +
              "     normCoord -= normCenter;\n" +
              "     mediump vec2 s = sign(normCoord);\n" +
              "     normCoord = abs(normCoord);\n" +
              "     normCoord = 0.5 * normCoord + 0.5 * smoothstep(0.25, 0.5, normCoord) * normCoord;\n" +
              "     normCoord = s * normCoord;\n" +
              "     normCoord += normCenter;\n" +
              "     mediump vec2 textureCoordinateToUse = normCoord / 2.0 + 0.5;\n" +
              "     gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse );\n" +
              " }\n");
        _center = center;
    }

    public GPUImageStretchDistortionFilter()
    {
        this(new PointF(0.5f, 0.5f));
    }

    @Override public void onInit()
    {
        super.onInit();
        _centerLocation = GLES20.glGetUniformLocation(getProgram(), "center");
        setCenter(_center);
    }

    /**
     * Stores the point so onInit can upload it again when the program is created.
     */
    public void setCenter(PointF center)
    {
        _center = center;
        setPoint(_centerLocation, _center);
    }
}
