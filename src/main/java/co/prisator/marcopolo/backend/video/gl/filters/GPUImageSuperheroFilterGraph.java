package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;

import org.a.c_2;
import org.a.d;

@TargetApi(16)
public class GPUImageSuperheroFilterGraph extends GPUImageFilterGraph
{
    private static final c_2 Log;

    static {
        Log = d.a(GPUImageSuperheroFilterGraph.class);
    }

    public GPUImageSuperheroFilterGraph(final GPUImageFilterNode sourceNode) {
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        filterNode.addFilter(new co.prisator.marcopolo.backend.video.gl.filters.GPUImageCrosshatchFilter());
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
