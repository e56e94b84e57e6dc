/*
 * Builds a one-node graph that applies GPUImage's sepia filter to the source. The single node is
 * both the graph's initial and terminal node.
 */
package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;

import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageSepiaFilterGraph extends GPUImageFilterGraph
{
    private static final Logger Log;

    static {
        Log = LoggerFactory.getLogger(GPUImageSepiaFilterGraph.class);
    }

    public GPUImageSepiaFilterGraph(final GPUImageFilterNode sourceNode) {
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        // No intensity is set, so the tint strength is the library filter's default.
        filterNode.addFilter(new GPUImageSepiaFilter());
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
