/* Replacement for GPUImage 1.x's GPUImageGrayscaleFilter: hands on to 2.1.0's GPUImageGrayscaleFilter. */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGrayscaleFilter extends GPUImageFilter {
    public GPUImageGrayscaleFilter() {
        super(new jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter());
    }
}
