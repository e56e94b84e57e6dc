/*
 * Chains a GPUImageFilterNode that has no filters in front of one holding a plain GPUImageFilter,
 * then resizes the first node to 4x2 and checks that the filter in the second node gets that size,
 * so an empty node still passes size changes on to its targets.
 */
package co.prisator.marcopolo.backend.video.gl;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GPUImageFilterNodeTest {

    @Test
    public void resizeReachesTheNodesBehindANodeWithoutFilters() {
        GPUImageFilterNode passThrough = new GPUImageFilterNode();
        GPUImageFilterNode next = new GPUImageFilterNode();
        GPUImageFilter filter = new GPUImageFilter();
        next.addFilter(filter);
        passThrough.addTarget(next);
        passThrough.onOutputSizeChanged(4, 2);
        assertEquals(4, filter.getOutputWidth());
        assertEquals(2, filter.getOutputHeight());
    }
}
