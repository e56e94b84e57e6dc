/*
 * Holds a graph of filter nodes, identified by its entry nodes and one terminal node. It forwards
 * init, destroy, resize and draw to the entry nodes only. After a resize it caches the terminal
 * node's framebuffer and texture IDs as the graph's output.
 */
package co.prisator.marcopolo.backend.video.gl;

import android.annotation.TargetApi;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public abstract class GPUImageFilterGraph {

    private static final Logger Log = LoggerFactory.getLogger(GPUImageFilterGraph.class);

    private boolean _initialized;

    private int _outputFrameBufferID;
    private int _outputTextureID;

    /**
     * Must be set before onOutputSizeChanged, which reads its output IDs.
     */
    public GPUImageFilterNode _terminalNode;
    public List<GPUImageFilterNode> _initialNodes = new ArrayList<>();

    public void init() {
        for (GPUImageFilterNode initialNode : _initialNodes) {
            initialNode.init();
        }
        _initialized = true;
    }

    public void destroy() {
        for (GPUImageFilterNode initialNode : _initialNodes) {
            initialNode.destroy();
        }
        _initialized = false;
    }

    public void onOutputSizeChanged(int width, int height) {
        // Initialize the instances
        for (GPUImageFilterNode initialNode : _initialNodes) {
            initialNode.onOutputSizeChanged(width, height);
        }
        // Get the output entities from the terminal node.
        _outputFrameBufferID = _terminalNode.getOutputFrameBufferID();
        _outputTextureID = _terminalNode.getOutputTextureID();
    }

    public void onDraw(FloatBuffer vertexBuffer,
                       FloatBuffer textureBuffer) {
        // Drawing is skipped until init has run.
        if (_initialized) {
            for (GPUImageFilterNode initialNode : _initialNodes) {
                initialNode.onDraw(vertexBuffer, textureBuffer);
            }
        }
    }

    public int getOutputTextureID() {
        // Returns 0 until onOutputSizeChanged has run.
        return _outputTextureID;
    }
}
