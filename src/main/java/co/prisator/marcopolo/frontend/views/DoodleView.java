/*
 * A finger-drawing overlay that gathers touches into one Path, drawn as a white, round-capped
 * stroke 10 pixels wide. After each change it pushes a drawing-cache bitmap to a listener. Touches
 * draw only while the view's own enabled flag is set, and that flag starts false. Disabling clears
 * the path and notifies the listener with the empty drawing.
 */
package co.prisator.marcopolo.frontend.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoodleView extends View {
    private static final Logger Log = LoggerFactory.getLogger(DoodleView.class);

    public interface DoodleViewListener {
        void onDoodleDrawingCacheChanged(Bitmap doodleBitmap);
    }

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DoodleView(Context context) {
        super(context);
        init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, returns false so the touch falls through to whatever lies beneath.
        if (!_enabled) {
            return false;
        } else {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStart(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(x, y);
                break;
            // Up adds nothing; the stroke stays in the path, and the next down starts a new
            // subpath with moveTo.
            case MotionEvent.ACTION_UP:
                break;
            }
        }
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(_path, _paint);
    }

    public synchronized void setDoodleViewListener(DoodleViewListener listener) {
        _listener = listener;
    }

    /**
     * Enabled state lives only in _enabled, and isEnabled reads it back.
     */
    @Override public void setEnabled(boolean enabled) {
        if (!enabled) {
            // resets doodle
            _path.reset();
            pathChanged();
        }
        _enabled = enabled;
    }

    @Override public boolean isEnabled() {
        return _enabled;
    }

    private void init() {
        _path = new Path();
        _paint = new Paint();

        _paint.setColor(0xFFFFFFFF);
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeCap(Paint.Cap.ROUND);
        _paint.setStrokeWidth(10);
        _enabled = false;
    }

    private void touchStart(float x, float y) {
        _path.moveTo(x, y);
        // The 0.1 offset gives a tap with no movement a visible round-capped dot. For example, a
        // tap at (50,50) draws a segment to (50.1,50.1).
        _path.lineTo(x + 0.1f, y + 0.1f);
        pathChanged();
        _lastX = x;
        _lastY = y;
    }

    private void touchMove(float x, float y) {
        float dx = Math.abs(x - _lastX);
        float dy = Math.abs(y - _lastY);
        // Points are added only after a 10-pixel move on either axis. From (100,100), a move to
        // (105,112) adds a line because dy is 12, while (105,108) is ignored and the last point
        // stays put.
        if (dx >= 10 || dy >= 10) {
            _path.lineTo(x, y);
            pathChanged();
            _lastX = x;
            _lastY = y;
        }
    }

    private void pathChanged() {
        // invalidate only schedules onDraw, but the cache is rebuilt and sent to the listener
        // immediately.
        invalidate();
        synchronized (DoodleView.this) {
            if (_listener != null) {
                buildDrawingCache();
                _listener.onDoodleDrawingCacheChanged(getDrawingCache());
            }
        }
    }

    private Path _path;
    private Paint _paint;
    private float _lastX;
    private float _lastY;
    private DoodleViewListener _listener;
    private boolean _enabled;
}
