/*
 * Builds a one-node filter graph on top of the given source node. An emboss filter with intensity
 * 2.0 and a grayscale filter are added to that node, and the same node serves as both the graph's
 * only initial node and its terminal output.
 */
package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;

import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageZombieFilterGraph extends GPUImageFilterGraph
{
    private static final Logger Log = LoggerFactory.getLogger(GPUImageZombieFilterGraph.class);

    public GPUImageZombieFilterGraph(GPUImageFilterNode sourceNode)
    {
        GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        filterNode.addFilter(new GPUImageEmbossFilter(2.0f));
        filterNode.addFilter(new GPUImageGrayscaleFilter());
        _initialNodes.add(filterNode);
        _terminalNode = filterNode;
    }
}
