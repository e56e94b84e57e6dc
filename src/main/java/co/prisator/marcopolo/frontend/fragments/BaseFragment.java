package co.prisator.marcopolo.frontend.fragments;

import android.support.v4.app.Fragment;
import android.widget.Toast;

/** Base of the app's fragments: calls onShown() each time the fragment becomes visible (resumed and not hidden). */
public class BaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            onShown();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && isResumed()) {
            onShown();
        }
    }

    public void onShown() {
    }

    public void showToast(int resId, int duration) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), resId, duration).show();
        }
    }
}
