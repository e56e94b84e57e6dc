/* Replacement for GPUImage 1.x's GPUImageLevelsFilter: hands on to 2.1.0's GPUImageLevelsFilter. */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageLevelsFilter extends GPUImageFilter {
    public GPUImageLevelsFilter() {
        super(new jp.co.cyberagent.android.gpuimage.filter.GPUImageLevelsFilter());
    }

    /** Input levels of all channels: black at 0, then mid and max (setMin(0, mid, max)). */
    public void setLevels(float mid, float max) {
        ((jp.co.cyberagent.android.gpuimage.filter.GPUImageLevelsFilter) _filter).setMin(0.0f, mid, max);
    }
}
