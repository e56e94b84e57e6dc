/*
 * An ImageView that, after displaying a bitmap set through setImageBitmap, passes that same bitmap
 * to a listener.
 */
package co.prisator.marcopolo.frontend.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaskView extends ImageView {
    private static final Logger Log = LoggerFactory.getLogger(MaskView.class);

    public interface MaskViewListener {
        void onMaskBackgroundImageChanged(Bitmap maskBackgroundBitmap);
    }

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskView(Context context) {
        super(context);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Only setImageBitmap notifies; setting the image any other way skips this override.
        if (_listener != null) {
            _listener.onMaskBackgroundImageChanged(bm);
        }
    }

    /**
     * Registers the listener; passing null stops notifications.
     */
    public synchronized void setBackgroundImageDrawingCacheChanged(MaskViewListener listener) {
        _listener = listener;
    }

    private MaskViewListener _listener;
}
