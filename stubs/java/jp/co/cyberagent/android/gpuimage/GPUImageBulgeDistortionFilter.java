/* Replacement for GPUImage 1.x's GPUImageBulgeDistortionFilter: hands on to 2.1.0's GPUImageBulgeDistortionFilter. */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageBulgeDistortionFilter extends GPUImageFilter {
    public GPUImageBulgeDistortionFilter() {
        super(new jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter());
    }

    public void setRadius(float radius) {
        ((jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter) _filter).setRadius(radius);
    }
}
