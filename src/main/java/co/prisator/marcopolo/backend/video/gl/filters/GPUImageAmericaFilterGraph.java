package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;

import org.a.c_2;
import org.a.d;

@TargetApi(16)
public class GPUImageAmericaFilterGraph extends GPUImageFilterGraph
{
    private static final c_2 Log = d.a(GPUImageAmericaFilterGraph.class);

    public GPUImageAmericaFilterGraph(final GPUImageFilterNode sourceNode) {
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        filterNode.addFilter(new GPUImageAmericaFilter());
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
