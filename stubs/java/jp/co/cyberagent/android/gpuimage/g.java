/* Replacement for GPUImage 1.x's GPUImageColorInvertFilter (g): hands on to 2.1.0's GPUImageColorInvertFilter. */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;

public class g extends l {
    public g() {
        super(new GPUImageColorInvertFilter());
    }
}
