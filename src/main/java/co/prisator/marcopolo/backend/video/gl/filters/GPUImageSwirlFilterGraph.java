package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;

import jp.co.cyberagent.android.gpuimage.ae;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageSwirlFilterGraph extends GPUImageFilterGraph
{
    private static final Logger Log = LoggerFactory.getLogger(GPUImageSwirlFilterGraph.class);

    public GPUImageSwirlFilterGraph(final GPUImageFilterNode sourceNode) {
        final ae swirlFilter = new ae();
        swirlFilter.a(1.0f);
        swirlFilter.b(0.25f);
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        filterNode.addFilter(swirlFilter);
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
