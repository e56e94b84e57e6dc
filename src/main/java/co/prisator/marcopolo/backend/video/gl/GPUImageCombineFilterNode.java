/*
 * Blends two input textures with the GPUImageTwoInputFilter supplied to the constructor. The bottom input
 * (channel 0) uses the inherited parent path. The top input (channel 1) goes through a private
 * node holding a plain GPUImageFilter, whose output texture is handed to the blend filter after each resize.
 * init, destroy and resize are mirrored onto that private node, and each draw renders it before
 * the blend.
 */
package co.prisator.marcopolo.backend.video.gl;

import android.annotation.TargetApi;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageCombineFilterNode extends GPUImageFilterNode {

    private static final Logger Log = LoggerFactory.getLogger(GPUImageCombineFilterNode.class);

    private GPUImageTwoInputFilter _combineFilter;
    private GPUImageFilterNode _textureFlipNode;

    public GPUImageCombineFilterNode(GPUImageTwoInputFilter extendedBlendFilter) {
        _combineFilter = extendedBlendFilter;
        addFilter(_combineFilter);

        // Special private instance for the top texture.
        // The top texture is only used for combine filtering. The bottom texture
        // comes from the base-class and is managed there.
        _textureFlipNode = new GPUImageFilterNode();
        _textureFlipNode.addFilter(new GPUImageFilter());
    }

    @Override
    public void init() {
        super.init();
        // The private node follows every lifecycle call of this node: init, destroy and resize.
        _textureFlipNode.init();
    }

    @Override
    public void destroy() {
        super.destroy();
        _textureFlipNode.destroy();
    }

    @Override
    public void onOutputSizeChanged(int surfaceWidth, int surfaceHeight) {
        super.onOutputSizeChanged(surfaceWidth, surfaceHeight);
        // The private node is resized before its output texture ID is read into the blend filter.
        _textureFlipNode.onOutputSizeChanged(surfaceWidth, surfaceHeight);

        // Hook up the inputs. 0 is the bottom video. 1 is the top video.
        _combineFilter.mFilterSourceTexture2 = _textureFlipNode.getOutputTextureID();
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (_initialized) {
            // Compute the top inputs.
	        _textureFlipNode.onDraw(_glCubeBuffer, _glTextureBuffer);

            // The top input was drawn just above, so its texture holds this frame before the base
            // draw blends it with the bottom input.
            super.onDraw(textureId, cubeBuffer, textureBuffer);
        }
    }

    public void setParent(GPUImageFilterNode parentNode, int channel) {
        // Channels other than 0 and 1 are ignored.
        if (channel == 0) {
            // child 0 acts as the bottom video.
            super.setParent(parentNode);
        } else if (channel == 1) {
            // child 1 acts as the top video.
            _textureFlipNode.setParent(parentNode);
        }
    }
}
