/* Replacement for GPUImage 1.x's TextureRotationUtil (a.a_2): hands on to 2.1.0's util.TextureRotationUtil. */
package jp.co.cyberagent.android.gpuimage.a;

import jp.co.cyberagent.android.gpuimage.am;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

public class a_2 {
    public static float[] a(am rotation, boolean flipHorizontal, boolean flipVertical) {
        return TextureRotationUtil.getRotation(Rotation.valueOf(rotation.name()), flipHorizontal, flipVertical);
    }
}
