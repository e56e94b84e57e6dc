/*
 * Builds a two-branch cartoon graph. The source passes through a strongly saturated base node
 * whose output feeds two branches. One branch flattens color and the other derives outlines. A
 * combine node multiply-blends them. The combine node, not the base node, is the terminal node, so
 * output is taken after the blend.
 */
package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.marcopolo.backend.video.gl.GPUImageCombineFilterNode;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;
import co.prisator.marcopolo.backend.video.gl.filters.ports.GPUImageDirectionalNonMaximumSuppressionFilter;
import co.prisator.marcopolo.backend.video.gl.filters.ports.GPUImageErosionFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageBoxBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageDirectionalSobelEdgeDetectionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOpacityFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWeakPixelInclusionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageToonFilterGraph extends GPUImageFilterGraph
{
    private static final Logger Log = LoggerFactory.getLogger(GPUImageToonFilterGraph.class);

    public GPUImageToonFilterGraph(final GPUImageFilterNode sourceNode) {
        final GPUImageFilterNode baseNode = new GPUImageFilterNode(sourceNode);
        // Saturation 2.7 is far above the neutral 1.0, so colors are exaggerated before either
        // branch sees them.
        baseNode.addFilter(new GPUImageSaturationFilter(2.7f));
        final GPUImageFilterNode firstBranchNode = new GPUImageFilterNode();
        // Posterizing to 5 levels leaves flat color areas; the blur after it softens their
        // borders.
        firstBranchNode.addFilter(new GPUImagePosterizeFilter(5));
        firstBranchNode.addFilter(new GPUImageBoxBlurFilter(1.0f));
        final GPUImageDirectionalSobelEdgeDetectionFilter lineGenerator = new GPUImageDirectionalSobelEdgeDetectionFilter();
        lineGenerator.setLineSize(0.75f);
        final GPUImageFilterNode secondBranchNode = new GPUImageFilterNode(baseNode);
        // Grayscale, blur, directional Sobel, non-maximum suppression and weak pixel inclusion
        // follow the stage order of a Canny edge detector. The inversion then turns the edges dark
        // on a light field, and the 0.75 opacity lowers the layer's alpha before blending.
        secondBranchNode.addFilter(new GPUImageGrayscaleFilter());
        secondBranchNode.addFilter(new GPUImageBoxBlurFilter(1.0f));
        secondBranchNode.addFilter(lineGenerator);
        secondBranchNode.addFilter(new GPUImageDirectionalNonMaximumSuppressionFilter(0.3f, 0.1f));
        secondBranchNode.addFilter(new GPUImageWeakPixelInclusionFilter());
        secondBranchNode.addFilter(new GPUImageColorInvertFilter());
        secondBranchNode.addFilter(new GPUImageErosionFilter());
        secondBranchNode.addFilter(new GPUImageOpacityFilter(0.75f));
        // Multiply blending darkens the first input wherever the second is dark, which lays the
        // outlines over the posterized colors.
        final GPUImageCombineFilterNode combineNode = new GPUImageCombineFilterNode(new GPUImageMultiplyBlendFilter());
        // Both branches feed the combine node: the first as input 0, the second as input 1
        baseNode.addTarget(firstBranchNode);
        firstBranchNode.addCombineTarget(combineNode, 0);
        baseNode.addTarget(secondBranchNode);
        secondBranchNode.addCombineTarget(combineNode, 1);
        this._initialNodes.add(baseNode);
        this._terminalNode = combineNode;
    }
}
