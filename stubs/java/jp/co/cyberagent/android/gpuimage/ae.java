/* Replacement for GPUImage 1.x's GPUImageSwirlFilter (ae): hands on to 2.1.0's GPUImageSwirlFilter. */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter;

public class ae extends l {
    public ae() {
        super(new GPUImageSwirlFilter());
    }

    public void a(float radius) {
        ((GPUImageSwirlFilter) _filter).setRadius(radius);
    }

    public void b(float angle) {
        ((GPUImageSwirlFilter) _filter).setAngle(angle);
    }
}
