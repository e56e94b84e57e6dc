/* Replacement for GPUImage 1.x's GPUImageExposureFilter (k): hands on to 2.1.0's GPUImageExposureFilter. */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;

public class k extends l {
    public k(float exposure) {
        super(new GPUImageExposureFilter(exposure));
    }
}
