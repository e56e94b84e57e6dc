/* Replacement for GPUImage 1.x's GPUImageEmbossFilter (j): hands on to 2.1.0's GPUImageEmbossFilter. */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter;

public class j extends l {
    public j(float intensity) {
        super(new GPUImageEmbossFilter(intensity));
    }
}
