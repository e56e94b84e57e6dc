package co.prisator.marcopolo.backend.video.gl;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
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
        GLES20.glBindTexture(36197, this._textureID);
        this.checkGlError("glBindTexture _textureID");
        GLES20.glTexParameterf(36197, '\u2801', 9728.0F);
        GLES20.glTexParameterf(36197, '\u2800', 9729.0F);
        GLES20.glTexParameteri(36197, '\u2802', 33071);
        GLES20.glTexParameteri(36197, '\u2803', 33071);
        this.checkGlError("glTexParameter");
        this._surfaceTexture = new SurfaceTexture(this._textureID);
    }

    public SurfaceTexture getSurfaceTexture() {
        return this._surfaceTexture;
    }

    public int getTextureID() {
        return this._textureID;
    }

    public void release() {
        GLES20.glDeleteTextures(1, new int[]{this._textureID}, 0);
    }

    private void checkGlError(String op) {
        int gl_op;
        if ((gl_op = GLES20.glGetError()) != 0) {
            throw new RuntimeException(op + ": glError " + gl_op);
        }
    }
}
