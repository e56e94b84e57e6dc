/* Replacement for GPUImage 1.x's GPUImageLookupFilter (u): 2.1.0's lookup shader; a(bitmap) sets the lookup image. */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

public class u extends af {
    private Bitmap _bitmap;

    public u() {
        super(GPUImageLookupFilter.LOOKUP_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        setFloat(GLES20.glGetUniformLocation(getProgram(), "intensity"), 1.0f);
        if (_bitmap != null) {
            a(_bitmap);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[] {c}, 0);
        c = -1;
    }

    public void a(final Bitmap bitmap) {
        _bitmap = bitmap;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (c == -1 && !bitmap.isRecycled()) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                    c = OpenGlUtils.loadTexture(bitmap, -1, false);
                }
            }
        });
    }
}
