/* Replacement for GPUImage 1.x's GPUImagePixelationFilter (y): hands on to 2.1.0's GPUImagePixelationFilter. */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;

public class y extends l {
    public y() {
        super(new GPUImagePixelationFilter());
    }

    public void a(float pixel) {
        ((GPUImagePixelationFilter) _filter).setPixel(pixel);
    }
}
