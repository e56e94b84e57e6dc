/*
 * Draws a camera or decoder frame from an external OES texture through GPUImage's filter pipeline.
 * The vertex shader multiplies each texture coordinate by the SurfaceTexture's transform matrix,
 * and the fragment shader samples with samplerExternalOES, which a plain sampler2D filter cannot
 * read. The matrix is fetched on every draw, so each frame uses the transform of the image most
 * recently latched into the SurfaceTexture.
 */
package co.prisator.marcopolo.backend.video.gl;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageOESFilter extends GPUImageFilter {
    private static final Logger Log = LoggerFactory.getLogger(GPUImageOESFilter.class);
    private int _glUniformSTMatrix;
    private SurfaceTexture _surfaceTexture;
    private float[] _stMatrix;

    public GPUImageOESFilter(SurfaceTexture surfaceTexture) {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nuniform mat4 stMatrix;\n \nvoid main()\n{\n gl_Position = position;\n textureCoordinate = (stMatrix * inputTextureCoordinate).xy;\n}", "#extension GL_OES_EGL_image_external : require\n\nvarying highp vec2 textureCoordinate;\n \nuniform samplerExternalOES inputImageTexture;\n \nvoid main()\n{\n gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}");
        this._surfaceTexture = surfaceTexture;
        // Holds a 4x4 column-major matrix, refilled on each draw.
        this._stMatrix = new float[16];
    }

    @Override
    public void onInit() {
        super.onInit();
        // Must come after super.onInit, which compiles the program whose uniform location is
        // looked up here.
        this._glUniformSTMatrix = GLES20.glGetUniformLocation(this.mGLProgId, "stMatrix");
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Reflects the frame last latched by updateTexImage, which this class never calls itself.
        this._surfaceTexture.getTransformMatrix(this._stMatrix);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glUseProgram(this.mGLProgId);
        // Runs queued uniform changes while the program is in use, before any drawing.
        this.runPendingOnDrawTasks();
        if (this.isInitialized()) {
            ((Buffer) cubeBuffer).position(0);
            GLES20.glVertexAttribPointer(this.mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
            GLES20.glEnableVertexAttribArray(this.mGLAttribPosition);
            ((Buffer) textureBuffer).position(0);
            GLES20.glVertexAttribPointer(this.mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(this.mGLAttribTextureCoordinate);
            // A textureId of -1 skips both the texture bind and the matrix upload, so the shader
            // keeps whatever values it held before.
            if (textureId != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
                GLES20.glUniform1i(this.mGLUniformTexture, 0);
                GLES20.glUniformMatrix4fv(this._glUniformSTMatrix, 1, false, this._stMatrix, 0);
            }

            this.onDrawArraysPre();
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(this.mGLAttribPosition);
            GLES20.glDisableVertexAttribArray(this.mGLAttribTextureCoordinate);
            // Unbinds the external texture so later 2D passes do not inherit this binding.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        }

    }
}
