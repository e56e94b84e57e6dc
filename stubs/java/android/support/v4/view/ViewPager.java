/*
 * Replacement for the support ViewPager (its API carries the obfuscated listener i and adapter s): shows the
 * adapter's current page filling the pager, and pages on a horizontal swipe or setCurrentItem.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class ViewPager extends ViewGroup {
    /** SimpleOnPageChangeListener. */
    public static class i {
        public void onPageScrollStateChanged(int state) {
        }

        public void onPageSelected(int position) {
        }
    }

    private s _adapter;
    private i _listener;
    private int _current;
    private Object _item;
    private float _downX;
    private boolean _dragging;
    private final int _touchSlop;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(s adapter) {
        if (_adapter != null && _item != null) {
            _adapter.destroyItem(this, _current, _item);
        }
        _adapter = adapter;
        _current = 0;
        _item = adapter != null && adapter.getCount() > 0 ? adapter.instantiateItem(this, 0) : null;
        requestLayout();
    }

    public s getAdapter() {
        return _adapter;
    }

    public void setOnPageChangeListener(i listener) {
        _listener = listener;
    }

    public int getCurrentItem() {
        return _current;
    }

    public void setCurrentItem(int item) {
        if (_adapter == null || _adapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, _adapter.getCount() - 1));
        if (item == _current) {
            return;
        }
        setScrollState(2);
        if (_item != null) {
            _adapter.destroyItem(this, _current, _item);
        }
        _current = item;
        _item = _adapter.instantiateItem(this, item);
        if (_listener != null) {
            _listener.onPageSelected(item);
        }
        requestLayout();
        setScrollState(0);
    }

    private void setScrollState(int state) {
        if (_listener != null) {
            _listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            _downX = event.getX();
            _dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - _downX) > _touchSlop) {
            startDrag();
        }
        return _dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - _downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!_dragging && Math.abs(dx) > _touchSlop) {
                    startDrag();
                }
                if (_dragging) {
                    setPageOffset(dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (_dragging) {
                    _dragging = false;
                    setPageOffset(0);
                    int target = event.getActionMasked() == MotionEvent.ACTION_CANCEL || Math.abs(dx) < getWidth() / 4 ? _current : dx < 0 ? _current + 1 : _current - 1;
                    int before = _current;
                    setCurrentItem(target);
                    if (_current == before) {
                        setScrollState(0);
                    }
                }
                return true;
        }
        return false;
    }

    private void startDrag() {
        _dragging = true;
        getParent().requestDisallowInterceptTouchEvent(true);
        setScrollState(1);
    }

    private void setPageOffset(float dx) {
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).setTranslationX(dx);
        }
    }
}
