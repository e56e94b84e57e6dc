/* Replacement for GPUImage 1.x's GPUImageVignetteFilter: hands on to 2.1.0's GPUImageVignetteFilter. */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

public class GPUImageVignetteFilter extends GPUImageFilter {
    public GPUImageVignetteFilter() {
        super(new jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter());
    }

    public void setVignetteCenter(PointF center) {
        ((jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter) _filter).setVignetteCenter(center);
    }

    public void setVignetteStart(float start) {
        ((jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter) _filter).setVignetteStart(start);
    }

    public void setVignetteEnd(float end) {
        ((jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter) _filter).setVignetteEnd(end);
    }
}
