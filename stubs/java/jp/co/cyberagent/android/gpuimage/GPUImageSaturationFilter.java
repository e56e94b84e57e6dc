/* Replacement for GPUImage 1.x's GPUImageSaturationFilter: hands on to 2.1.0's GPUImageSaturationFilter. */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {
    public GPUImageSaturationFilter(float saturation) {
        super(new jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter(saturation));
    }
}
