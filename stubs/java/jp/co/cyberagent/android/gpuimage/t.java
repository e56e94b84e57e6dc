/* Replacement for GPUImage 1.x's GPUImageLevelsFilter (t): hands on to 2.1.0's GPUImageLevelsFilter. */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageLevelsFilter;

public class t extends l {
    public t() {
        super(new GPUImageLevelsFilter());
    }

    /** setMin(0, mid, max) for all channels. */
    public void a(float mid, float max) {
        ((GPUImageLevelsFilter) _filter).setMin(0.0f, mid, max);
    }
}
