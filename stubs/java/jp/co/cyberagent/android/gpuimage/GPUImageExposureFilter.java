/* Replacement for GPUImage 1.x's GPUImageExposureFilter: hands on to 2.1.0's GPUImageExposureFilter. */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageExposureFilter extends GPUImageFilter {
    public GPUImageExposureFilter(float exposure) {
        super(new jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter(exposure));
    }
}
