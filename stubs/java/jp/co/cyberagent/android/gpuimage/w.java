/* Replacement for GPUImage 1.x's GPUImageMultiplyBlendFilter (w): 2.1.0's multiply-blend shader on two inputs. */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageMultiplyBlendFilter;

public class w extends af {
    public w() {
        super(GPUImageMultiplyBlendFilter.MULTIPLY_BLEND_FRAGMENT_SHADER);
    }
}
