/*
 * Builds a one-node graph that remaps colors through a lookup-table bitmap. The bitmap lives in
 * static fields shared by every instance, together with the mode it was loaded under. A change in
 * the app flow's override setting discards it. Without the override, the bundled raw resource is
 * decoded once and reused by later instances.
 */
package co.prisator.marcopolo.backend.video.gl.filters;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import co.prisator.common.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImagePopArtFilterGraph extends GPUImageFilterGraph
{
    private static final Logger Log;
    private static Bitmap _lookupBitmap;
    private static boolean _lookupBitmapOverride;

    static {
        Log = LoggerFactory.getLogger(GPUImagePopArtFilterGraph.class);
    }

    public GPUImagePopArtFilterGraph(final GPUImageFilterNode sourceNode) {
        final boolean popArtFilterOverride = MainApplication.getInstance().getFlow().popArtFilterOverride();
        // Example: the flow flag turns on while the bundled table is cached. The mismatch clears
        // the cache and the file below is tried. If decoding returns null, the mode drops to false
        // and the bundled table is decoded again. The flag stays on, so the next construction sees
        // a mismatch and retries the file.
        if (popArtFilterOverride != GPUImagePopArtFilterGraph._lookupBitmapOverride) {
            GPUImagePopArtFilterGraph._lookupBitmapOverride = popArtFilterOverride;
            GPUImagePopArtFilterGraph._lookupBitmap = null;
        }
        // With the override on, the lookup table is read from the public pictures directory; on failure fall back to the bundled one
        if (GPUImagePopArtFilterGraph._lookupBitmapOverride) {
            // While the override holds, this file is decoded again on every construction rather
            // than taken from the cache.
            GPUImagePopArtFilterGraph._lookupBitmap = BitmapFactory.decodeFile(new File(Environment.getExternalStoragePublicDirectory("Pictures"), "pop_art.png").getAbsolutePath());
            if (GPUImagePopArtFilterGraph._lookupBitmap == null) {
                GPUImagePopArtFilterGraph._lookupBitmapOverride = false;
            }
        }
        if (!GPUImagePopArtFilterGraph._lookupBitmapOverride && GPUImagePopArtFilterGraph._lookupBitmap == null) {
            GPUImagePopArtFilterGraph._lookupBitmap = BitmapFactory.decodeResource(MainApplication.getInstance().getResources(), R.raw.lookup_art_filter);
        }
        final GPUImageLookupFilter lookupFilter = new GPUImageLookupFilter();
        lookupFilter.setBitmap(GPUImagePopArtFilterGraph._lookupBitmap);
        final GPUImageFilterNode filterNode = new GPUImageFilterNode(sourceNode);
        filterNode.addFilter(lookupFilter);
        this._initialNodes.add(filterNode);
        this._terminalNode = filterNode;
    }
}
