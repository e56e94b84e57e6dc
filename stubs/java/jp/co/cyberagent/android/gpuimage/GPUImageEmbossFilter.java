/* Replacement for GPUImage 1.x's GPUImageEmbossFilter: hands on to 2.1.0's GPUImageEmbossFilter. */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageEmbossFilter extends GPUImageFilter {
    public GPUImageEmbossFilter(float intensity) {
        super(new jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter(intensity));
    }
}
