/* Replacement for GPUImage 1.x's GPUImageBulgeDistortionFilter (f): hands on to 2.1.0's GPUImageBulgeDistortionFilter. */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;

public class f extends l {
    public f() {
        super(new GPUImageBulgeDistortionFilter());
    }

    public void a(float radius) {
        ((GPUImageBulgeDistortionFilter) _filter).setRadius(radius);
    }
}
