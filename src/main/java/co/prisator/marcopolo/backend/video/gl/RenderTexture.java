/*
 * Creates one external OES texture with clamp and filter settings and wraps it in a
 * SurfaceTexture, so a producer such as a camera or decoder can stream frames into it for GL to
 * sample. It needs a current GL context on the calling thread, and any GL error during setup
 * throws with the name of the failing step.
 */
package co.prisator.marcopolo.backend.video.gl;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class RenderTexture {
    private static final Logger Log = LoggerFactory.getLogger(RenderTexture.class);
    private SurfaceTexture _surfaceTexture;
    private int _textureID;

    public RenderTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        this._textureID = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this._textureID);
        this.checkGlError("glBindTexture _textureID");
        // Minification uses nearest sampling and magnification linear.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        this.checkGlError("glTexParameter");
        // The SurfaceTexture is created only after the texture is set up, since it binds to this
        // texture name.
        this._surfaceTexture = new SurfaceTexture(this._textureID);
    }

    public SurfaceTexture getSurfaceTexture() {
        return this._surfaceTexture;
    }

    public int getTextureID() {
        return this._textureID;
    }

    /**
     * Deletes only the GL texture; the SurfaceTexture object is not touched here.
     */
    public void release() {
        GLES20.glDeleteTextures(1, new int[]{this._textureID}, 0);
    }

    private void checkGlError(String op) {
        int error;
        // Only reads the oldest pending error flag, which can come from any earlier GL call, not
        // just the named step.
        if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError " + error);
        }
    }
}
