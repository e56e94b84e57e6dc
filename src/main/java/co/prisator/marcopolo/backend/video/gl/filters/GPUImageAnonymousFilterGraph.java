package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;

import jp.co.cyberagent.android.gpuimage.y;

import org.a.c_2;
import org.a.d;

@TargetApi(16)
public class GPUImageAnonymousFilterGraph extends GPUImageFilterGraph
{
    private static final c_2 Log = d.a(GPUImageAnonymousFilterGraph.class);

    public GPUImageAnonymousFilterGraph(final GPUImageFilterNode sourceNode) {
        final y filter = new y();
        filter.a(20.0f);
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        filterNode.addFilter(filter);
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
