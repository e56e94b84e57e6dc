/* Replacement for GPUImage 1.x's GPUImageGrayscaleFilter (s): hands on to 2.1.0's GPUImageGrayscaleFilter. */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;

public class s extends l {
    public s() {
        super(new GPUImageGrayscaleFilter());
    }
}
