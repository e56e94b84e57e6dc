package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;

import jp.co.cyberagent.android.gpuimage.k;

import org.a.c_2;
import org.a.d;

@TargetApi(16)
public class GPUImageNightVisionFilterGraph extends GPUImageFilterGraph
{
    private static final c_2 Log;

    static {
        Log = d.a(GPUImageNightVisionFilterGraph.class);
    }

    public GPUImageNightVisionFilterGraph(final GPUImageFilterNode sourceNode) {
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        filterNode.addFilter(new k(3.0f));
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
