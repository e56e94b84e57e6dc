/* Replacement for GPUImage 1.x's GPUImageDirectionalSobelEdgeDetectionFilter (i): hands on to 2.1.0's GPUImageDirectionalSobelEdgeDetectionFilter. */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageDirectionalSobelEdgeDetectionFilter;

public class i extends l {
    public i() {
        super(new GPUImageDirectionalSobelEdgeDetectionFilter());
    }

    public void setLineSize(float size) {
        ((GPUImageDirectionalSobelEdgeDetectionFilter) _filter).setLineSize(size);
    }
}
