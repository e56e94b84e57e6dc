/*
 * Builds a one-node graph. A box blur of 0.25, then GPUImageThresholdSketchFilter with arguments
 * 0.9 and 0.4, then a color inversion are added in that order to a single node fed by the source.
 * The node is both initial and terminal. The chain is the sketch graph's chain plus the final
 * inversion.
 */
package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;
import co.prisator.marcopolo.backend.video.gl.filters.ports.GPUImageThresholdSketchFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageBoxBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageEtchFilterGraph extends GPUImageFilterGraph
{
    private static final Logger Log = LoggerFactory.getLogger(GPUImageEtchFilterGraph.class);

    public GPUImageEtchFilterGraph(final GPUImageFilterNode sourceNode) {
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        filterNode.addFilter(new GPUImageBoxBlurFilter(0.25f));
        filterNode.addFilter(new GPUImageThresholdSketchFilter(0.9f, 0.4f));
        filterNode.addFilter(new GPUImageColorInvertFilter());
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
