package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;
import android.graphics.PointF;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;

import jp.co.cyberagent.android.gpuimage.ac;
import jp.co.cyberagent.android.gpuimage.aj;
import jp.co.cyberagent.android.gpuimage.t;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageNaturalFilterGraph extends GPUImageFilterGraph
{
    private static final Logger Log = LoggerFactory.getLogger(GPUImageNaturalFilterGraph.class);

    public GPUImageNaturalFilterGraph(final GPUImageFilterNode sourceNode) {
        final aj vignetteFilter = new aj();
        vignetteFilter.a(new PointF(0.5f, 0.5f));
        vignetteFilter.a(0.25f);
        vignetteFilter.b(1.0f);
        final t toneFilter = new t();
        toneFilter.a(1.5f, 0.8f);
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        filterNode.addFilter(vignetteFilter);
        filterNode.addFilter(toneFilter);
        filterNode.addFilter(new ac(1.2f));
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
