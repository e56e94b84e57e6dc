/*
 * Shows one onboarding prompt at a time on the home activity. Every show overload ends in
 * show(Location, String, String), which first hides all seven prompt views and then makes the view
 * chosen by the location visible and fills its title and body. The resource-id overloads resolve
 * strings through the owning activity and use -1 to mean no text, which becomes an empty string.
 * Some locations share a view and differ only in where its arrow is placed.
 */
package co.prisator.marcopolo.frontend.ui;

import android.view.View;
import android.widget.TextView;

import co.prisator.common.R;
import co.prisator.marcopolo.frontend.activities.HomeActivity;
import co.prisator.marcopolo.frontend.views.OnboardingPromptView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnboardingManager {
    private final static Logger Log = LoggerFactory.getLogger(OnboardingManager.class);

    public enum Location {
        TOP,
        CENTER,
        CENTER_WIDE,
        LEFT,
        BELOW_RECORD,
        ABOVE_RECORD,
        BOTTOM_WIDE,
        BOTTOM_SIMPLE,
        BOTTOM_WIDE_SIMPLE
    }

    /**
     * Every view lookup and string resolution goes through this activity.
     */
    private final HomeActivity _owner;

    public OnboardingManager(HomeActivity owner) {
        _owner = owner;
    }

    /**
     * For example, show(TOP, id) becomes show(TOP, -1, id), which gives an empty title and the
     * resolved message.
     */
    public void show(Location location, int messageId) {
        show(location, -1, messageId);
    }

    /**
     * Passes an empty title, the same result a -1 title id produces.
     */
    public void show(Location location, String message) {
        show(location, "", message);
    }

    /**
     * A value of -1 marks a missing title or message and yields an empty string; any other value
     * is looked up as a string resource.
     */
    public void show(Location location, int titleId, int messageId) {
        final String title = titleId != -1 ? _owner.getString(titleId) : "";
        final String message = messageId != -1 ? _owner.getString(messageId) : "";
        show(location, title, message);
    }

    /**
     * Hides each of the seven prompt containers. BOTTOM_SIMPLE and BOTTOM_WIDE_SIMPLE reuse the
     * below-record and bottom-wide views, so this covers every location.
     */
    public void hide() {
        Log.trace("hide");
        hide(R.id.activity_home_onboarding_prompt_below_record);
        hide(R.id.activity_home_onboarding_prompt_above_record);
        hide(R.id.activity_home_onboarding_prompt_bottom_wide);
        hide(R.id.activity_home_onboarding_prompt_left);
        hide(R.id.activity_home_onboarding_prompt_center);
        hide(R.id.activity_home_onboarding_prompt_center_wide);
        hide(R.id.activity_home_onboarding_prompt_top);
    }

    /**
     * A view missing from the current layout is skipped, so hiding never needs the prompt to
     * exist.
     */
    private void hide(int viewId) {
        View view = _owner.findViewById(viewId);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void show(Location location, String title, String message) {
        // Hiding first keeps at most one prompt on screen, since each case below turns on only its
        // own view.
        hide();

        Log.trace("show " + location + ": header=" + title + " body=" + message);
        // TOP, CENTER, CENTER_WIDE and ABOVE_RECORD never call setArrowLocation, so the view's
        // arrow setting is left untouched.
        switch (location) {
            case TOP:
                OnboardingPromptView top = (OnboardingPromptView)_owner.findViewById(
                        R.id.activity_home_onboarding_prompt_top);
                top.setVisibility(View.VISIBLE);
                top.setTitle(title);
                top.setBody(message);
                break;

            case CENTER:
                OnboardingPromptView center = (OnboardingPromptView)_owner.findViewById(
                        R.id.activity_home_onboarding_prompt_center);
                center.setVisibility(View.VISIBLE);
                center.setTitle(title);
                center.setBody(message);
                break;

            case CENTER_WIDE:
                OnboardingPromptView centerWide = (OnboardingPromptView)_owner.findViewById(
                        R.id.activity_home_onboarding_prompt_center_wide);
                centerWide.setVisibility(View.VISIBLE);
                centerWide.setTitle(title);
                centerWide.setBody(message);
                break;

            case LEFT:
                // Left prompt shows only the body text
                View left = _owner.findViewById(R.id.activity_home_onboarding_prompt_left);
                left.setVisibility(View.VISIBLE);
                // Visibility is set on the container, while the text goes to a separate body
                // TextView found by its own id.
                TextView onboardingPromptLeftText = (TextView)_owner.findViewById(R.id.activity_home_onboarding_prompt_left_body);
                onboardingPromptLeftText.setText(message);
                break;

            case BELOW_RECORD:
                // Onboarding prompt below record button
                OnboardingPromptView below = (OnboardingPromptView)_owner.findViewById(
                        R.id.activity_home_onboarding_prompt_below_record);
                below.setVisibility(View.VISIBLE);
                below.setTitle(title);
                below.setBody(message);
                // The arrow is set on every use because BOTTOM_SIMPLE shows this same view with
                // the arrow removed.
                below.setArrowLocation(OnboardingPromptView.ArrowLocation.TopCenter);
                break;

            case ABOVE_RECORD:
                // Onboarding prompt above record button
                OnboardingPromptView above = (OnboardingPromptView)_owner.findViewById(
                        R.id.activity_home_onboarding_prompt_above_record);
                above.setVisibility(View.VISIBLE);
                above.setTitle(title);
                above.setBody(message);
                break;

            case BOTTOM_WIDE:
                // wide onboarding prompt at the bottom
                OnboardingPromptView bottomWide =
                        (OnboardingPromptView)_owner.findViewById(R.id.activity_home_onboarding_prompt_bottom_wide);
                bottomWide.setVisibility(View.VISIBLE);
                bottomWide.setTitle(title);
                bottomWide.setBody(message);
                // This is set each time because BOTTOM_WIDE_SIMPLE shares this view and removes
                // the arrow.
                bottomWide.setArrowLocation(OnboardingPromptView.ArrowLocation.BottomCenter);
                break;

            case BOTTOM_SIMPLE:
                // Below-record prompt without an arrow
                OnboardingPromptView bottomSimple = (OnboardingPromptView)_owner.findViewById(
                        R.id.activity_home_onboarding_prompt_below_record);
                bottomSimple.setVisibility(View.VISIBLE);
                bottomSimple.setTitle(title);
                bottomSimple.setBody(message);
                bottomSimple.setArrowLocation(OnboardingPromptView.ArrowLocation.None);
                break;

            case BOTTOM_WIDE_SIMPLE:
                // wide onboarding prompt at the bottom, without an arrow
                OnboardingPromptView bottomWideSimple = (OnboardingPromptView)_owner.findViewById(
                        R.id.activity_home_onboarding_prompt_bottom_wide);
                bottomWideSimple.setVisibility(View.VISIBLE);
                bottomWideSimple.setTitle(title);
                bottomWideSimple.setBody(message);
                bottomWideSimple.setArrowLocation(OnboardingPromptView.ArrowLocation.None);
                break;

            // Every Location value has a case above, so nothing reaches this branch.
            default:
                break;
        }
    }
}
