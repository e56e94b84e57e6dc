/*
 * A prompt box that inflates its layout, reads arrow location, title and body from XML attributes,
 * and applies them through the same public setters callers can use later. A null or empty title or
 * body hides the matching text view instead of showing blank text. The arrow setter hides both
 * arrows and then shows at most one.
 */
package co.prisator.marcopolo.frontend.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.prisator.common.R;

public class OnboardingPromptView extends LinearLayout {
    public OnboardingPromptView(Context context) {
        this(context, null);
    }

    public OnboardingPromptView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnboardingPromptView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_onboarding_prompt, this, true);

        ArrowLocation arrowLocation = ArrowLocation.None;
        String title = null;
        String body = null;
        // The one-argument constructor passes null attrs. The defaults then apply: arrow index 0,
        // meaning None, and null title and body, so both text views end up hidden.
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.OnboardingPromptView,
                0, 0);

        try {
            int enumValue = styledAttributes.getInteger(R.styleable.OnboardingPromptView_onboarding_arrowLocation, 0);
            // The attribute integer is used as an ordinal into ArrowLocation, so XML values must
            // match the declaration order. For example, 2 selects BottomCenter, and a value
            // outside 0 to 2 throws.
            arrowLocation = ArrowLocation.values()[enumValue];
            title = styledAttributes.getString(R.styleable.OnboardingPromptView_onboarding_title);
            body = styledAttributes.getString(R.styleable.OnboardingPromptView_onboarding_body);
        } finally {
            // Recycling in finally releases the TypedArray even if a read throws.
            styledAttributes.recycle();
        }
        setArrowLocation(arrowLocation);
        setTitle(title);
        setBody(body);
    }
    
    /* *********************************************************************************************
     * public methods
     * ********************************************************************************************* */

    public void setTitle(String title) {
        TextView titleView = (TextView)findViewById(R.id.view_onboarding_prompt_title);
        if (title != null && !title.isEmpty()) {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        }
        else {
            titleView.setVisibility(GONE);
        }
    }

    public void setBody(String body) {
        TextView bodyView = (TextView)findViewById(R.id.view_onboarding_prompt_body);
        if (body != null && !body.isEmpty()) {
            bodyView.setVisibility(VISIBLE);
            bodyView.setText(body);
        }
        else {
            bodyView.setVisibility(GONE);
        }
    }

    public void setArrowLocation(ArrowLocation arrowLocation) {
        // Both arrows are hidden first so that a repeated call leaves only the newest choice
        // visible.
        findViewById(R.id.view_onboarding_prompt_arrow_top_center).setVisibility(GONE);
        findViewById(R.id.view_onboarding_prompt_arrow_bottom_center).setVisibility(GONE);
        switch (arrowLocation) {
            case None:
                break;
            case TopCenter:
                findViewById(R.id.view_onboarding_prompt_arrow_top_center).setVisibility(VISIBLE);
                break;
            case BottomCenter:
                findViewById(R.id.view_onboarding_prompt_arrow_bottom_center).setVisibility(VISIBLE);
                break;
        }
    }
    
    /**
     * Declaration order matters because the constructor maps the XML integer to these constants by
     * index.
     */
    public enum ArrowLocation {
        None, TopCenter, BottomCenter
    }
}
