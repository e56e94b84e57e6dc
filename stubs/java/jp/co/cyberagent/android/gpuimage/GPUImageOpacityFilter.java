/* Replacement for GPUImage 1.x's GPUImageOpacityFilter: hands on to 2.1.0's GPUImageOpacityFilter. */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageOpacityFilter extends GPUImageFilter {
    public GPUImageOpacityFilter(float opacity) {
        super(new jp.co.cyberagent.android.gpuimage.filter.GPUImageOpacityFilter(opacity));
    }
}
