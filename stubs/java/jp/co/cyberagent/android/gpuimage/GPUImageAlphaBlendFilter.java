/* Replacement for GPUImage 1.x's GPUImageAlphaBlendFilter: 2.1.0's alpha-blend shader, second input mixed in at the given share. */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

public class GPUImageAlphaBlendFilter extends GPUImageTwoInputFilter {
    private final float _mix;

    public GPUImageAlphaBlendFilter(float mix) {
        super(jp.co.cyberagent.android.gpuimage.filter.GPUImageAlphaBlendFilter.ALPHA_BLEND_FRAGMENT_SHADER);
        _mix = mix;
    }

    @Override
    public void onInit() {
        super.onInit();
        setFloat(GLES20.glGetUniformLocation(getProgram(), "mixturePercent"), _mix);
    }
}
