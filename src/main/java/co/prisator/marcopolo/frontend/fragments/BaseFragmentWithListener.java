/*
 * Gives fragments a typed callback listener, taken on attach from the parent fragment when nested
 * or else from the host activity, and cleared on detach.
 */
package co.prisator.marcopolo.frontend.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class BaseFragmentWithListener<LISTENER_TYPE> extends BaseFragment {
    protected LISTENER_TYPE _listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A nested fragment reports to its parent fragment, not to the activity.
            Fragment parent = getParentFragment();
            if (parent != null) {
                this._listener = (LISTENER_TYPE) parent;
            } else {
                this._listener = (LISTENER_TYPE) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement listener interface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops a detached fragment from keeping its former host.
        this._listener = null;
    }
}
