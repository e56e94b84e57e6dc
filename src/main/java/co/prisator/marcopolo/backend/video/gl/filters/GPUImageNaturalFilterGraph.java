/*
 * Builds a one-node graph that adds a soft vignette, then a levels tone adjustment, then a
 * saturation boost. The three are added in that order to one node fed by the source, which is both
 * initial and terminal.
 */
package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;
import android.graphics.PointF;

import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;

import jp.co.cyberagent.android.gpuimage.GPUImageLevelsFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageNaturalFilterGraph extends GPUImageFilterGraph
{
    private static final Logger Log = LoggerFactory.getLogger(GPUImageNaturalFilterGraph.class);

    public GPUImageNaturalFilterGraph(final GPUImageFilterNode sourceNode) {
        final GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter();
        vignetteFilter.setVignetteCenter(new PointF(0.5f, 0.5f));
        // The falloff runs from 0.25 to 1.0, wider and gentler than the movie-star graph's 0.1 to
        // 0.8.
        vignetteFilter.setVignetteStart(0.25f);
        vignetteFilter.setVignetteEnd(1.0f);
        final GPUImageLevelsFilter toneFilter = new GPUImageLevelsFilter();
        // Coming after the vignette, this tone change also acts on the already darkened edges.
        toneFilter.setLevels(1.5f, 0.8f);
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        filterNode.addFilter(vignetteFilter);
        filterNode.addFilter(toneFilter);
        // Saturation 1.0 leaves color unchanged, so 1.2 raises it by a fifth.
        filterNode.addFilter(new GPUImageSaturationFilter(1.2f));
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
