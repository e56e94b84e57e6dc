package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;

import jp.co.cyberagent.android.gpuimage.ad;

import org.a.c_2;
import org.a.d;

@TargetApi(16)
public class GPUImageSepiaFilterGraph extends GPUImageFilterGraph
{
    private static final c_2 Log;

    static {
        Log = d.a(GPUImageSepiaFilterGraph.class);
    }

    public GPUImageSepiaFilterGraph(final GPUImageFilterNode sourceNode) {
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        filterNode.addFilter(new ad());
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
