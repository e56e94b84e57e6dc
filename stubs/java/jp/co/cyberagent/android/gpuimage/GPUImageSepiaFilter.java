/* Replacement for GPUImage 1.x's GPUImageSepiaFilter: hands on to 2.1.0's GPUImageSepiaToneFilter. */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;

public class GPUImageSepiaFilter extends GPUImageFilter {
    public GPUImageSepiaFilter() {
        super(new GPUImageSepiaToneFilter());
    }
}
