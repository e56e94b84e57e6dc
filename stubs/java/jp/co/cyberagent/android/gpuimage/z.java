/* Replacement for GPUImage 1.x's GPUImagePosterizeFilter (z): hands on to 2.1.0's GPUImagePosterizeFilter. */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter;

public class z extends l {
    public z(int colorLevels) {
        super(new GPUImagePosterizeFilter(colorLevels));
    }
}
