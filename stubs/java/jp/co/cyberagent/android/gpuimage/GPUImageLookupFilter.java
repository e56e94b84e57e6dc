/* Replacement for GPUImage 1.x's GPUImageLookupFilter: 2.1.0's lookup shader; setBitmap(bitmap) sets the lookup image. */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

public class GPUImageLookupFilter extends GPUImageTwoInputFilter {
    private Bitmap _bitmap;

    public GPUImageLookupFilter() {
        super(jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter.LOOKUP_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        setFloat(GLES20.glGetUniformLocation(getProgram(), "intensity"), 1.0f);
        if (_bitmap != null) {
            setBitmap(_bitmap);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[] {mFilterSourceTexture2}, 0);
        mFilterSourceTexture2 = -1;
    }

    public void setBitmap(final Bitmap bitmap) {
        // Null is not skipped here, so the queued load fails on the draw thread; GPUImage's own
        // setBitmap returns early on null.
        _bitmap = bitmap;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (mFilterSourceTexture2 == -1 && !bitmap.isRecycled()) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                    mFilterSourceTexture2 = OpenGlUtils.loadTexture(bitmap, -1, false);
                }
            }
        });
    }
}
