/*
 * Builds a one-node graph running GPUImageCrosshatchFilter with its defaults, spacing 0.015 and
 * line width 0.004. Bright areas turn white and darker areas show their color through denser
 * hatching. The node is both initial and terminal.
 */
package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageSuperheroFilterGraph extends GPUImageFilterGraph
{
    private static final Logger Log;

    static {
        Log = LoggerFactory.getLogger(GPUImageSuperheroFilterGraph.class);
    }

    public GPUImageSuperheroFilterGraph(final GPUImageFilterNode sourceNode) {
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        filterNode.addFilter(new GPUImageCrosshatchFilter());
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
