/*
 * Builds a one-node graph that applies GPUImageStretchDistortionFilter to the source. The single
 * node fed by the source is both initial and terminal.
 */
package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;
import co.prisator.marcopolo.backend.video.gl.filters.ports.GPUImageStretchDistortionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageStretchFilterGraph extends GPUImageFilterGraph
{
    private static final Logger Log = LoggerFactory.getLogger(GPUImageStretchFilterGraph.class);

    public GPUImageStretchFilterGraph(final GPUImageFilterNode sourceNode) {
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        // The filter is built with no arguments; no distortion settings are changed here.
        filterNode.addFilter(new GPUImageStretchDistortionFilter());
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
