/* Replacement for GPUImage 1.x's GPUImagePixelationFilter: hands on to 2.1.0's GPUImagePixelationFilter. */
package jp.co.cyberagent.android.gpuimage;

public class GPUImagePixelationFilter extends GPUImageFilter {
    public GPUImagePixelationFilter() {
        super(new jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter());
    }

    public void setPixel(float pixel) {
        ((jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter) _filter).setPixel(pixel);
    }
}
