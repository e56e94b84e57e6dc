/* Replacement for GPUImage 1.x's GPUImageSwirlFilter: hands on to 2.1.0's GPUImageSwirlFilter. */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSwirlFilter extends GPUImageFilter {
    public GPUImageSwirlFilter() {
        super(new jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter());
    }

    public void setRadius(float radius) {
        ((jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter) _filter).setRadius(radius);
    }

    public void setAngle(float angle) {
        ((jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter) _filter).setAngle(angle);
    }
}
