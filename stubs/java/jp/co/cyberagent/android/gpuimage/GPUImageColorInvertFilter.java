/* Replacement for GPUImage 1.x's GPUImageColorInvertFilter: hands on to 2.1.0's GPUImageColorInvertFilter. */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageColorInvertFilter extends GPUImageFilter {
    public GPUImageColorInvertFilter() {
        super(new jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter());
    }
}
