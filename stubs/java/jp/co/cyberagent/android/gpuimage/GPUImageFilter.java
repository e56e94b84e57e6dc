/*
 * Replacement for GPUImage 1.x's GPUImageFilter (with its public init() and protected mGL* fields), on GPUImage
 * 2.1.0's filter.GPUImageFilter.
 * A subclass either draws with its own shaders, or (the stock filters here) hands every call on to a 2.1.0 filter.
 */
package jp.co.cyberagent.android.gpuimage;

import java.nio.FloatBuffer;

public class GPUImageFilter extends jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter {
    protected int mGLProgId;
    protected int mGLAttribPosition;
    protected int mGLAttribTextureCoordinate;
    protected int mGLUniformTexture;
    final jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter _filter;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        _filter = null;
    }

    GPUImageFilter(jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter filter) {
        _filter = filter;
    }

    public void init() {
        if (_filter != null) {
            _filter.ifNeedInit();
        } else {
            ifNeedInit();
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        // For a filter that wraps a 2.1.0 filter, these fields hold this object's own pass-through
        // program, not the wrapped filter's, unlike GPUImage 1.x, where they belong to the filter
        // that draws.
        mGLProgId = getProgram();
        mGLAttribPosition = getAttribPosition();
        mGLAttribTextureCoordinate = getAttribTextureCoordinate();
        mGLUniformTexture = getUniformTexture();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_filter != null) {
            _filter.destroy();
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        if (_filter != null) {
            _filter.onOutputSizeChanged(width, height);
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (_filter != null) {
            _filter.onDraw(textureId, cubeBuffer, textureBuffer);
        } else {
            super.onDraw(textureId, cubeBuffer, textureBuffer);
        }
    }
}
