/* Replacement for GPUImage 1.x's GPUImageAlphaBlendFilter (d): 2.1.0's alpha-blend shader, second input at full mix. */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageAlphaBlendFilter;

public class d extends af {
    public d(byte unused) {
        super(GPUImageAlphaBlendFilter.ALPHA_BLEND_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        setFloat(GLES20.glGetUniformLocation(getProgram(), "mixturePercent"), 1.0f);
    }
}
