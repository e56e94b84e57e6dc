/*
 * Builds a one-node graph. A single node fed by the given source node applies
 * GPUImageAmericaFilter with its default spacing and line width. That node is registered as both
 * the graph's initial node and its terminal node.
 */
package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageAmericaFilterGraph extends GPUImageFilterGraph
{
    private static final Logger Log = LoggerFactory.getLogger(GPUImageAmericaFilterGraph.class);

    public GPUImageAmericaFilterGraph(final GPUImageFilterNode sourceNode) {
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        filterNode.addFilter(new GPUImageAmericaFilter());
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
