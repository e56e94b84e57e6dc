/* Replacement for GPUImage 1.x's OpenGlUtils (al): a(bitmap, id) loads or updates a texture via 2.1.0, keeping the bitmap. */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

public class al {
    public static int a(Bitmap bitmap, int usedTexId) {
        return OpenGlUtils.loadTexture(bitmap, usedTexId, false);
    }
}
