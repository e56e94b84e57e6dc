/* Replacement for GPUImage 1.x's GPUImageSepiaFilter (ad): hands on to 2.1.0's GPUImageSepiaToneFilter. */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;

public class ad extends l {
    public ad() {
        super(new GPUImageSepiaToneFilter());
    }
}
