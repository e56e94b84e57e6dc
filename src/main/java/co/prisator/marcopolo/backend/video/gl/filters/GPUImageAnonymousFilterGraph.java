/*
 * Builds a one-node graph that pixelates the source image. A single node fed by the source node
 * holds one pixelation filter and is both the initial and the terminal node.
 */
package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;

import jp.co.cyberagent.android.gpuimage.GPUImagePixelationFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageAnonymousFilterGraph extends GPUImageFilterGraph
{
    private static final Logger Log = LoggerFactory.getLogger(GPUImageAnonymousFilterGraph.class);

    public GPUImageAnonymousFilterGraph(final GPUImageFilterNode sourceNode) {
        final GPUImagePixelationFilter filter = new GPUImagePixelationFilter();
        // A larger pixel value gives coarser blocks. This is the only setting changed from the
        // filter's defaults.
        filter.setPixel(20.0f);
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        filterNode.addFilter(filter);
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
