/*
 * Runs an ordered chain of GPUImage filters as one node in a tree of nodes, rendering each filter
 * into its own offscreen texture and feeding that texture to the next filter. Child nodes read
 * this node's last texture through their input-node link and are initialized, resized, drawn and
 * destroyed recursively after this node's own filters. Filters and targets must be added first,
 * then init and onOutputSizeChanged must both have run, because onDraw does nothing until the node
 * is initialized and has framebuffers.
 */
package co.prisator.marcopolo.backend.video.gl;

import android.annotation.TargetApi;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageFilterNode {
    private static final Logger Log;
    /**
     * One texture and one framebuffer per filter, at the same index as the filter in _filters;
     * null until onOutputSizeChanged runs and again after destroyFramebuffers.
     */
    private int[] _frameBufferTextures;
    private int[] _frameBuffers;
    private List<GPUImageFilter> _filters;
    /**
     * Copies of the last filter's framebuffer and texture; they stay 0 until the node is sized
     * with at least one filter.
     */
    private int _outputFrameBufferID;
    private int _outputTextureID;
    protected boolean _initialized;
    /**
     * Full-screen quad and texture coordinates used by every pass after the first; the flip buffer
     * is the same coordinates mirrored vertically.
     */
    protected FloatBuffer _glCubeBuffer;
    protected FloatBuffer _glTextureBuffer;
    protected FloatBuffer _glTextureFlipBuffer;
    private List<GPUImageFilterNode> _outputNodes;
    /**
     * Source node read by the two-argument onDraw; null for a root node.
     */
    private GPUImageFilterNode _inputNode;

    public GPUImageFilterNode(GPUImageFilterNode inputNode) {
        this._inputNode = inputNode;
        this._outputNodes = new ArrayList();
        this._filters = new ArrayList();
        this._glCubeBuffer = GPUImageUtils.createPositionBuffer();
        this._glTextureBuffer = GPUImageUtils.createTexCoordBuffer(Rotation.NORMAL, false, false);
        this._glTextureFlipBuffer = GPUImageUtils.createTexCoordBuffer(Rotation.NORMAL, false, true);
    }

    public GPUImageFilterNode() {
        this(null);
    }

    /**
     * Compiles each filter and then recurses into each child; it allocates no framebuffers, so
     * onOutputSizeChanged is still needed before anything draws.
     */
    public void init() {
        Iterator iterator = this._filters.iterator();

        while(iterator.hasNext()) {
            GPUImageFilter filter = (GPUImageFilter)iterator.next();
            filter.init();
        }

        iterator = this._outputNodes.iterator();

        while(iterator.hasNext()) {
            GPUImageFilterNode node = (GPUImageFilterNode)iterator.next();
            node.init();
        }

        this._initialized = true;
    }

    /**
     * Frees GL objects top-down; the cached output IDs are not reset, so they keep naming deleted
     * objects until the next resize.
     */
    public void destroy() {
        this.destroyFramebuffers();
        Iterator iterator = this._filters.iterator();

        while(iterator.hasNext()) {
            GPUImageFilter filter = (GPUImageFilter)iterator.next();
            filter.destroy();
        }

        iterator = this._outputNodes.iterator();

        while(iterator.hasNext()) {
            GPUImageFilterNode node = (GPUImageFilterNode)iterator.next();
            node.destroy();
        }

        this._initialized = false;
    }

    /**
     * Rebuilds every offscreen target at the new size, one RGBA texture per filter with linear
     * filtering and edge clamping, attached as colour attachment 0 of its framebuffer. The filter
     * count fixes the array sizes, so filters added after this call have no framebuffer until it
     * runs again.
     */
    public void onOutputSizeChanged(int width, int height) {
        if (this._frameBuffers != null) {
            this.destroyFramebuffers();
        }

        int count = this._filters.size();
        this._frameBuffers = new int[count];
        this._frameBufferTextures = new int[count];

        for(int i = 0; i < count; ++i) {
            this._filters.get(i).onOutputSizeChanged(width, height);
            GLES20.glGenFramebuffers(1, this._frameBuffers, i);
            GLES20.glGenTextures(1, this._frameBufferTextures, i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this._frameBufferTextures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this._frameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this._frameBufferTextures[i], 0);
            // Unbinding inside the loop leaves the default framebuffer and no texture bound once
            // setup ends.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        // With no filters the output IDs keep whatever values they held before.
        if (count > 0) {
            this._outputFrameBufferID = this._frameBuffers[count - 1];
            this._outputTextureID = this._frameBufferTextures[count - 1];
        }
        Iterator<GPUImageFilterNode> nodeIterator = this._outputNodes.iterator();

        while(nodeIterator.hasNext()) {
            GPUImageFilterNode node = nodeIterator.next();
            node.onOutputSizeChanged(width, height);
        }

    }

    /**
     * Each pass returns its framebuffer's texture as the next pass's input. Only the first filter
     * uses the caller's buffers. With 3 filters: filter 0 reads textureId into texture 0, filter 1
     * reads texture 0 into texture 1, and filter 2 reads texture 1 with the unflipped buffer
     * because 3 is odd. With 2 filters the last pass uses the flip buffer, and with 1 filter only
     * the first pass runs.
     */
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (this._initialized && this._frameBuffers != null && this._frameBufferTextures != null && !this._filters.isEmpty()) {
            int count = this._filters.size();
            textureId = onDraw(this._filters.get(0), textureId, cubeBuffer, textureBuffer, this._frameBuffers[0], this._frameBufferTextures[0]);

            for(int i = 1; i < count - 1; ++i) {
                textureId = onDraw(this._filters.get(i), textureId, this._glCubeBuffer, this._glTextureBuffer, this._frameBuffers[i], this._frameBufferTextures[i]);
            }

            if (count > 1) {
                onDraw(this._filters.get(count - 1), textureId, this._glCubeBuffer, count % 2 == 0 ? this._glTextureFlipBuffer : this._glTextureBuffer, this._frameBuffers[count - 1], this._frameBufferTextures[count - 1]);
            }

            // Children get the caller's original buffers, not this node's defaults, and take their
            // input texture from this node's output.
            Iterator<GPUImageFilterNode> nodeIterator = this._outputNodes.iterator();

            while(nodeIterator.hasNext()) {
                GPUImageFilterNode node = nodeIterator.next();
                node.onDraw(cubeBuffer, textureBuffer);
            }

        }
    }

    /**
     * Dereferences _inputNode, so on a node with no parent this throws NullPointerException.
     */
    public void onDraw(FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        this.onDraw(this._inputNode.getOutputTextureID(), cubeBuffer, textureBuffer);
    }

    public int getOutputFrameBufferID() {
        return this._outputFrameBufferID;
    }

    public int getOutputTextureID() {
        return this._outputTextureID;
    }

    public void setParent(GPUImageFilterNode node) {
        this._inputNode = node;
    }

    /**
     * A group is flattened into its merged filters, so each one gets its own framebuffer and pass
     * instead of the group drawing as one filter.
     */
    public void addFilter(GPUImageFilter filter) {
        if (filter instanceof GPUImageFilterGroup) {
            GPUImageFilterGroup filterGroup = (GPUImageFilterGroup)filter;
            filterGroup.updateMergedFilters();
            this._filters.addAll(filterGroup.getMergedFilters());
        } else {
            this._filters.add(filter);
        }

    }

    /**
     * Links both directions: the child reads from this node and this node drives the child's
     * lifecycle.
     */
    public void addTarget(GPUImageFilterNode node) {
        node.setParent(this);
        this._outputNodes.add(node);
    }

    /**
     * The combine node is told which input slot this node feeds, but it is added as a child only
     * for slot 1, so only that parent initializes, resizes and draws it.
     */
    public void addCombineTarget(GPUImageCombineFilterNode node, int index) {
        node.setParent(this, index);
        if (index == 1) {
            this._outputNodes.add(node);
        }

    }

    /**
     * Nulling the arrays makes onDraw skip drawing and makes a repeated call delete nothing.
     */
    private void destroyFramebuffers() {
        if (this._frameBufferTextures != null) {
            GLES20.glDeleteTextures(this._frameBufferTextures.length, this._frameBufferTextures, 0);
            this._frameBufferTextures = null;
        }

        if (this._frameBuffers != null) {
            GLES20.glDeleteFramebuffers(this._frameBuffers.length, this._frameBuffers, 0);
            this._frameBuffers = null;
        }

    }

    /**
     * Binds the pass's framebuffer around the filter draw and restores the default one afterwards;
     * the returned texture is what the filter just rendered into.
     */
    private static int onDraw(GPUImageFilter filter, int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, int framebufferId, int textureOutputId) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        filter.onDraw(textureId, cubeBuffer, textureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return textureOutputId;
    }

    static {
        Log = LoggerFactory.getLogger(GPUImageFilterNode.class);
    }
}
