/* Replacement for GPUImage 1.x's GPUImageDirectionalSobelEdgeDetectionFilter: hands on to 2.1.0's GPUImageDirectionalSobelEdgeDetectionFilter. */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageDirectionalSobelEdgeDetectionFilter extends GPUImageFilter {
    public GPUImageDirectionalSobelEdgeDetectionFilter() {
        super(new jp.co.cyberagent.android.gpuimage.filter.GPUImageDirectionalSobelEdgeDetectionFilter());
    }

    public void setLineSize(float size) {
        ((jp.co.cyberagent.android.gpuimage.filter.GPUImageDirectionalSobelEdgeDetectionFilter) _filter).setLineSize(size);
    }
}
