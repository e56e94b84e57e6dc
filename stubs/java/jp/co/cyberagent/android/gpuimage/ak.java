/* Replacement for GPUImage 1.x's GPUImageWeakPixelInclusionFilter (ak): hands on to 2.1.0's GPUImageWeakPixelInclusionFilter. */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageWeakPixelInclusionFilter;

public class ak extends l {
    public ak() {
        super(new GPUImageWeakPixelInclusionFilter());
    }
}
