/*
 * Builds a one-node graph that swirls the source image. The single node fed by the source is both
 * initial and terminal.
 */
package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;

import jp.co.cyberagent.android.gpuimage.GPUImageSwirlFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageSwirlFilterGraph extends GPUImageFilterGraph
{
    private static final Logger Log = LoggerFactory.getLogger(GPUImageSwirlFilterGraph.class);

    public GPUImageSwirlFilterGraph(final GPUImageFilterNode sourceNode) {
        final GPUImageSwirlFilter swirlFilter = new GPUImageSwirlFilter();
        // Only the radius and angle are set. The swirl center stays at the filter's default.
        swirlFilter.setRadius(1.0f);
        swirlFilter.setAngle(0.25f);
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        filterNode.addFilter(swirlFilter);
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
