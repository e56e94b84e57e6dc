/*
 * Builds a one-node graph that softens the source with a 0.25 box blur and then applies
 * GPUImageThresholdSketchFilter with arguments 0.9 and 0.4. The node is both initial and terminal.
 */
package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;
import co.prisator.marcopolo.backend.video.gl.filters.ports.GPUImageThresholdSketchFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageBoxBlurFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageSketchFilterGraph extends GPUImageFilterGraph
{
    private static final Logger Log = LoggerFactory.getLogger(GPUImageSketchFilterGraph.class);

    public GPUImageSketchFilterGraph(final GPUImageFilterNode sourceNode) {
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        filterNode.addFilter(new GPUImageBoxBlurFilter(0.25f));
        // The etch graph repeats this chain with its own instances and adds an inversion, so
        // changing these arguments here leaves the etch graph unchanged.
        filterNode.addFilter(new GPUImageThresholdSketchFilter(0.9f, 0.4f));
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
