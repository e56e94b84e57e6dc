package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;
import android.graphics.PointF;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;

import jp.co.cyberagent.android.gpuimage.aj;
import jp.co.cyberagent.android.gpuimage.s;
import jp.co.cyberagent.android.gpuimage.t;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageMovieStarFilterGraph extends GPUImageFilterGraph
{
    private static final Logger Log = LoggerFactory.getLogger(GPUImageMovieStarFilterGraph.class);

    public GPUImageMovieStarFilterGraph(final GPUImageFilterNode sourceNode) {
        final t toneFilter = new t();
        toneFilter.a(1.75f, 0.7f);
        final aj vignetteFilter = new aj();
        vignetteFilter.a(new PointF(0.5f, 0.5f));
        vignetteFilter.a(0.1f);
        vignetteFilter.b(0.8f);
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        filterNode.addFilter(toneFilter);
        filterNode.addFilter(new s());
        filterNode.addFilter(vignetteFilter);
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
