/* Replacement for GPUImage 1.x's GPUImageBoxBlurFilter: two passes of 2.1.0's box-blur shaders, across then down. */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

/**
 * blurSize is fixed at construction here, unlike GPUImage 1.x, whose setBlurSize can change the
 * blur afterwards.
 */
public class GPUImageBoxBlurFilter extends GPUImageFilterGroup {
    public GPUImageBoxBlurFilter(float blurSize) {
        addFilter(new Pass(blurSize, 0));
        addFilter(new Pass(0, blurSize));
    }

    private static class Pass extends GPUImageFilter {
        private final float _ratioX;
        private final float _ratioY;

        Pass(float ratioX, float ratioY) {
            super(jp.co.cyberagent.android.gpuimage.filter.GPUImageBoxBlurFilter.VERTEX_SHADER, jp.co.cyberagent.android.gpuimage.filter.GPUImageBoxBlurFilter.FRAGMENT_SHADER);
            _ratioX = ratioX;
            _ratioY = ratioY;
        }

        @Override
        public void onInit() {
            super.onInit();
            setOffsets();
        }

        @Override
        public void onOutputSizeChanged(int width, int height) {
            super.onOutputSizeChanged(width, height);
            if (isInitialized()) {
                setOffsets();
            }
        }

        private void setOffsets() {
            setFloat(GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset"), _ratioX / Math.max(getOutputWidth(), 1));
            setFloat(GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset"), _ratioY / Math.max(getOutputHeight(), 1));
        }
    }
}
