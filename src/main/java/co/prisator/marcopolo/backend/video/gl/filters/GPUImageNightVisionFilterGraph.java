/*
 * Builds a one-node graph that strongly brightens the source with an exposure filter. The node fed
 * by the source is both initial and terminal.
 */
package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageNightVisionFilterGraph extends GPUImageFilterGraph
{
    private static final Logger Log;

    static {
        Log = LoggerFactory.getLogger(GPUImageNightVisionFilterGraph.class);
    }

    public GPUImageNightVisionFilterGraph(final GPUImageFilterNode sourceNode) {
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        // Exposure scales RGB by 2 to the power of this value, so 3.0 multiplies by 8. A channel
        // at 0.1 becomes 0.8, and anything above 0.125 clips to full brightness.
        filterNode.addFilter(new GPUImageExposureFilter(3.0f));
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
