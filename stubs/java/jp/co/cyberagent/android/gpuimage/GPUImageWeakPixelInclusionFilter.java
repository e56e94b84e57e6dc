/* Replacement for GPUImage 1.x's GPUImageWeakPixelInclusionFilter: hands on to 2.1.0's GPUImageWeakPixelInclusionFilter. */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageWeakPixelInclusionFilter extends GPUImageFilter {
    public GPUImageWeakPixelInclusionFilter() {
        super(new jp.co.cyberagent.android.gpuimage.filter.GPUImageWeakPixelInclusionFilter());
    }
}
