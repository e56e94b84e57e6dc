/* Replacement for GPUImage 1.x's GPUImagePosterizeFilter: hands on to 2.1.0's GPUImagePosterizeFilter. */
package jp.co.cyberagent.android.gpuimage;

public class GPUImagePosterizeFilter extends GPUImageFilter {
    public GPUImagePosterizeFilter(int colorLevels) {
        super(new jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter(colorLevels));
    }
}
