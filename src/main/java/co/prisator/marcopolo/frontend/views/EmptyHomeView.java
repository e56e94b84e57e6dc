/*
 * A LinearLayout that fills itself with the view_empty_home layout; the two shorter constructors
 * chain to the three-argument one, so every creation path inflates it.
 */
package co.prisator.marcopolo.frontend.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import co.prisator.common.R;

public class EmptyHomeView extends LinearLayout {
    
    public EmptyHomeView(final Context pContext) {
        this(pContext, null);
    }
    
    public EmptyHomeView(final Context pContext, final AttributeSet pAttrs) {
        this(pContext, pAttrs, 0);
    }
    
    public EmptyHomeView(final Context pContext, final AttributeSet pAttrs, final int pDefaultStyles) {
        super(pContext, pAttrs, pDefaultStyles);
        
        final LayoutInflater inflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated children directly to this view.
        inflater.inflate(R.layout.view_empty_home, this, true);
    }
}
