/*
 * Replacement for GPUImage 1.x's GPUImageTwoInputFilter: a GPUImageFilter whose second input is the texture id in
 * mFilterSourceTexture2, sampled with its own coordinates (set by setRotation(rotation)).
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

public class GPUImageTwoInputFilter extends GPUImageFilter {
    private static final String VERTEX_SHADER = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n"
            + "attribute vec4 inputTextureCoordinate2;\nvarying vec2 textureCoordinate;\nvarying vec2 textureCoordinate2;\n"
            + "void main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "    textureCoordinate2 = inputTextureCoordinate2.xy;\n}";
    /**
     * Callers set this texture id directly, because this stub has no setBitmap to upload one as
     * the library does, and it never deletes the texture on destroy as the library does.
     */
    public int mFilterSourceTexture2 = -1;
    private int _attribTextureCoordinate2;
    private int _uniformTexture2;
    private FloatBuffer _textureCoordinates2;

    public GPUImageTwoInputFilter(String fragmentShader) {
        super(VERTEX_SHADER, fragmentShader);
        setRotation(Rotation.NORMAL);
    }

    @Override
    public void onInit() {
        super.onInit();
        _attribTextureCoordinate2 = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        _uniformTexture2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glEnableVertexAttribArray(_attribTextureCoordinate2);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterSourceTexture2);
        GLES20.glUniform1i(_uniformTexture2, 3);
        _textureCoordinates2.position(0);
        GLES20.glVertexAttribPointer(_attribTextureCoordinate2, 2, GLES20.GL_FLOAT, false, 0, _textureCoordinates2);
    }

    public void setRotation(Rotation rotation) {
        // Both flips are fixed at false here, whereas the library's setRotation takes
        // flipHorizontal and flipVertical.
        float[] coordinates = TextureRotationUtil.getRotation(rotation, false, false);
        FloatBuffer buffer = ByteBuffer.allocateDirect(coordinates.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coordinates).position(0);
        _textureCoordinates2 = buffer;
    }
}
