/*
 * Builds a one-node graph with a grayscale, vignetted look. A levels filter adjusts tone, a
 * grayscale filter removes color and a vignette darkens the edges. The three are added in that
 * order to one node fed by the source, which is both initial and terminal.
 */
package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;
import android.graphics.PointF;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;

import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLevelsFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageMovieStarFilterGraph extends GPUImageFilterGraph
{
    private static final Logger Log = LoggerFactory.getLogger(GPUImageMovieStarFilterGraph.class);

    public GPUImageMovieStarFilterGraph(final GPUImageFilterNode sourceNode) {
        final GPUImageLevelsFilter toneFilter = new GPUImageLevelsFilter();
        toneFilter.setLevels(1.75f, 0.7f);
        final GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter();
        // The point 0.5, 0.5 is the middle of the frame in texture coordinates. Darkening starts
        // at a distance of 0.1 from it and is complete by 0.8, a tighter ring than the natural
        // graph's vignette.
        vignetteFilter.setVignetteCenter(new PointF(0.5f, 0.5f));
        vignetteFilter.setVignetteStart(0.1f);
        vignetteFilter.setVignetteEnd(0.8f);
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        filterNode.addFilter(toneFilter);
        filterNode.addFilter(new GPUImageGrayscaleFilter());
        filterNode.addFilter(vignetteFilter);
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
