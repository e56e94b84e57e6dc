/* Replacement for GPUImage 1.x's GPUImageOpacityFilter (x): hands on to 2.1.0's GPUImageOpacityFilter. */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageOpacityFilter;

public class x extends l {
    public x(float opacity) {
        super(new GPUImageOpacityFilter(opacity));
    }
}
