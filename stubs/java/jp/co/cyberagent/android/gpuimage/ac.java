/* Replacement for GPUImage 1.x's GPUImageSaturationFilter (ac): hands on to 2.1.0's GPUImageSaturationFilter. */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;

public class ac extends l {
    public ac(float saturation) {
        super(new GPUImageSaturationFilter(saturation));
    }
}
