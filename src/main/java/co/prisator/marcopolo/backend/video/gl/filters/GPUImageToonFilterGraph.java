package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.marcopolo.backend.video.gl.GPUImageCombineFilterNode;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;
import co.prisator.marcopolo.backend.video.gl.filters.ports.GPUImageDirectionalNonMaximumSuppressionFilter;
import co.prisator.marcopolo.backend.video.gl.filters.ports.GPUImageErosionFilter;

import jp.co.cyberagent.android.gpuimage.ac;
import jp.co.cyberagent.android.gpuimage.ak;
import jp.co.cyberagent.android.gpuimage.e;
import jp.co.cyberagent.android.gpuimage.g;
import jp.co.cyberagent.android.gpuimage.i;
import jp.co.cyberagent.android.gpuimage.s;
import jp.co.cyberagent.android.gpuimage.w;
import jp.co.cyberagent.android.gpuimage.x;
import jp.co.cyberagent.android.gpuimage.z;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageToonFilterGraph extends GPUImageFilterGraph
{
    private static final Logger Log = LoggerFactory.getLogger(GPUImageToonFilterGraph.class);

    public GPUImageToonFilterGraph(final GPUImageFilterNode sourceNode) {
        final GPUImageFilterNode baseNode = new GPUImageFilterNode(sourceNode);
        baseNode.addFilter(new ac(2.7f));
        final GPUImageFilterNode firstBranchNode = new GPUImageFilterNode();
        firstBranchNode.addFilter(new z(5));
        firstBranchNode.addFilter(new e(1.0f));
        final i lineGenerator = new i();
        lineGenerator.setLineSize(0.75f);
        final GPUImageFilterNode secondBranchNode = new GPUImageFilterNode(baseNode);
        secondBranchNode.addFilter(new s());
        secondBranchNode.addFilter(new e(1.0f));
        secondBranchNode.addFilter(lineGenerator);
        secondBranchNode.addFilter(new GPUImageDirectionalNonMaximumSuppressionFilter(0.3f, 0.1f));
        secondBranchNode.addFilter(new ak());
        secondBranchNode.addFilter(new g());
        secondBranchNode.addFilter(new GPUImageErosionFilter());
        secondBranchNode.addFilter(new x(0.75f));
        final GPUImageCombineFilterNode combineNode = new GPUImageCombineFilterNode(new w());
        // Both branches feed the combine node: the first as input 0, the second as input 1
        baseNode.addTarget(firstBranchNode);
        firstBranchNode.addCombineTarget(combineNode, 0);
        baseNode.addTarget(secondBranchNode);
        secondBranchNode.addCombineTarget(combineNode, 1);
        this._initialNodes.add(baseNode);
        this._terminalNode = combineNode;
    }
}
