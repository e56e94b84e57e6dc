/*
 * Builds a one-node graph that applies a bulge distortion to the source. Its single node is both
 * the initial and the terminal node.
 */
package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;

import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageFishEyeFilterGraph extends GPUImageFilterGraph
{
    private static final Logger Log = LoggerFactory.getLogger(GPUImageFishEyeFilterGraph.class);

    public GPUImageFishEyeFilterGraph(final GPUImageFilterNode sourceNode) {
        final GPUImageBulgeDistortionFilter fishEyeFilter = new GPUImageBulgeDistortionFilter();
        // Only the radius is set. The bulge center and scale keep the filter's own defaults.
        fishEyeFilter.setRadius(0.6f);
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        filterNode.addFilter(fishEyeFilter);
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
