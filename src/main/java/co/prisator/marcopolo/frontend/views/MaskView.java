package co.prisator.marcopolo.frontend.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.a.c_2;
import org.a.d;

public class MaskView extends ImageView {
    private static final c_2 Log = d.a(MaskView.class);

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
        if (_listener != null) {
            _listener.onMaskBackgroundImageChanged(bm);
        }
    }

    public synchronized void setBackgroundImageDrawingCacheChanged(MaskViewListener listener) {
        _listener = listener;
    }

    private MaskViewListener _listener;
}
