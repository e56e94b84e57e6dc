/* Replacement for GPUImage 1.x's GPUImageMultiplyBlendFilter: 2.1.0's multiply-blend shader on two inputs. */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageMultiplyBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageMultiplyBlendFilter() {
        super(jp.co.cyberagent.android.gpuimage.filter.GPUImageMultiplyBlendFilter.MULTIPLY_BLEND_FRAGMENT_SHADER);
    }
}
