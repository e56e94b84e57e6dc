/* Replacement for GPUImage 1.x's GPUImageVignetteFilter (aj): hands on to 2.1.0's GPUImageVignetteFilter. */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

public class aj extends l {
    public aj() {
        super(new GPUImageVignetteFilter());
    }

    public void a(PointF center) {
        ((GPUImageVignetteFilter) _filter).setVignetteCenter(center);
    }

    public void a(float start) {
        ((GPUImageVignetteFilter) _filter).setVignetteStart(start);
    }

    public void b(float end) {
        ((GPUImageVignetteFilter) _filter).setVignetteEnd(end);
    }
}
