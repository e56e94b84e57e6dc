/*
 * Stand-in for ViewPagerIndicator's CirclePageIndicator, on the support library's ViewPager: one circle per
 * page, the current one filled; it follows the pager and hands the pager's page events on to its listener.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View {
    private final Paint _fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float _radius;
    private ViewPager _pager;
    private ViewPager.OnPageChangeListener _listener;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Style attributes in attrs are ignored, so the 3dp radius and these colours are fixed;
        // the real indicator reads them from attrs and uses these values only as defaults.
        _radius = 3 * getResources().getDisplayMetrics().density;
        _fill.setColor(0xFFFFFFFF);
        _stroke.setColor(0xFFDDDDDD);
        _stroke.setStyle(Paint.Style.STROKE);
    }

    public void setViewPager(ViewPager pager) {
        _pager = pager;
        // This stub does not check for an adapter; the real indicator throws IllegalStateException
        // for a pager that has none.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (_listener != null) {
                    _listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (_listener != null) {
                    _listener.onPageScrollStateChanged(state);
                }
            }

            @Override
            public void onPageSelected(int position) {
                invalidate();
                if (_listener != null) {
                    _listener.onPageSelected(position);
                }
            }
        });
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        _listener = listener;
    }

    public void setCurrentItem(int item) {
        _pager.setCurrentItem(item);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * _radius + getPaddingTop() + getPaddingBottom() + 1);
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (_pager == null || _pager.getAdapter() == null) {
            return;
        }
        int count = _pager.getAdapter().getCount();
        float spacing = 3 * _radius;
        float x = (getWidth() - (count - 1) * spacing) / 2;
        float y = getPaddingTop() + _radius;
        for (int page = 0; page < count; page++) {
            canvas.drawCircle(x + page * spacing, y, _radius, page == _pager.getCurrentItem() ? _fill : _stroke);
        }
    }
}
