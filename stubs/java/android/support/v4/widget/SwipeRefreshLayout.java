/*
 * Replacement for the support SwipeRefreshLayout (its API carries the obfuscated listener a_2): holds one
 * content view; pulling down while the content is at its top calls the listener; a spinner shows while refreshing.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends ViewGroup {
    /** OnRefreshListener. */
    public interface a_2 {
        void onRefresh();
    }

    private final ProgressBar _spinner;
    private a_2 _listener;
    private boolean _refreshing;
    private float _downY;
    private boolean _pulling;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _spinner = new ProgressBar(context);
        _spinner.setVisibility(View.GONE);
        addView(_spinner);
    }

    public void setOnRefreshListener(a_2 listener) {
        _listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        _refreshing = refreshing;
        _spinner.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        _spinner.bringToFront();
    }

    private View content() {
        for (int index = 0; index < getChildCount(); index++) {
            if (getChildAt(index) != _spinner) {
                return getChildAt(index);
            }
        }
        return null;
    }

    private int threshold() {
        return (int) (64 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        View content = content();
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
        int spinner = MeasureSpec.makeMeasureSpec(threshold() / 2, MeasureSpec.EXACTLY);
        _spinner.measure(spinner, spinner);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = content();
        if (content != null) {
            content.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + content.getMeasuredWidth(), getPaddingTop() + content.getMeasuredHeight());
        }
        int left = (getMeasuredWidth() - _spinner.getMeasuredWidth()) / 2;
        int top = getPaddingTop() + threshold() / 4;
        _spinner.layout(left, top, left + _spinner.getMeasuredWidth(), top + _spinner.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        View content = content();
        if (_refreshing || content == null || content.canScrollVertically(-1)) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            _downY = event.getY();
            _pulling = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getY() - _downY > threshold() / 4) {
            _pulling = true;
        }
        return _pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            _downY = event.getY();
            return true;
        }
        if (action == MotionEvent.ACTION_UP && !_refreshing && event.getY() - _downY > threshold()) {
            setRefreshing(true);
            if (_listener != null) {
                _listener.onRefresh();
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            _pulling = false;
        }
        return true;
    }
}
