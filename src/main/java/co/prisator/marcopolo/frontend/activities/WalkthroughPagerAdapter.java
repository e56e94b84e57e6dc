/*
 * Pager adapter with one page for each walkthrough plus one trailing page. Each real page is a
 * view_walkthrough_page layout whose title comes from the walkthrough's name resource.
 */
package co.prisator.marcopolo.frontend.activities;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.prisator.common.R;

class WalkthroughPagerAdapter extends PagerAdapter {
    final WalkthroughActivity activity;

    WalkthroughPagerAdapter(final WalkthroughActivity activity) {
        this.activity = activity;
    }

    /**
     * The extra page gives the user something to swipe onto, and WalkthroughPageListener ends the
     * walkthrough there. Example: three walkthroughs give a count of 4, covering positions 0 to 3.
     */
    public int getCount() { return this.activity._walkthroughs.length + 1; }

    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    public Object instantiateItem(final ViewGroup container, final int position) {
        final LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.view_walkthrough_page, container, false);
        final TextView textView = (TextView) view.findViewById(R.id.view_walkthrough_page_title);
        // For the trailing page the view is inflated and returned but never added to the
        // container, so nothing is drawn there. destroyItem's removeView on it does nothing,
        // because the view is not a child.
        if (position < this.activity._walkthroughs.length) {
            final WalkthroughActivity.Walkthrough walkthrough = this.activity._walkthroughs[position];
            textView.setText(this.activity.getString(walkthrough._nameRes));
            container.addView(view);
        }
        return view;
    }

    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView((RelativeLayout) object);
    }
}
