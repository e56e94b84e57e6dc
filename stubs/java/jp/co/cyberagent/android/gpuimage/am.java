/* Replacement for GPUImage 1.x's Rotation (am); a.a_2 maps it by name onto 2.1.0's util.Rotation. */
package jp.co.cyberagent.android.gpuimage;

public enum am {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
