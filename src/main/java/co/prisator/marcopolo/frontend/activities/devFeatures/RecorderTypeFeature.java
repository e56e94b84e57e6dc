/*
 * Developer menu entry on the home screen that lets the user pick the flow manager's recorder type
 * from a single-choice dialog. Invoke lists every RecorderType value and preselects the current
 * one by its ordinal. A tap dismisses the dialog and stores the chosen value. Unlike the toggle
 * features, this menu item is not checkable and never shows as checked.
 */
package co.prisator.marcopolo.frontend.activities.devFeatures;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.frontend.activities.FlowManager;
import co.prisator.marcopolo.frontend.activities.HomeActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecorderTypeFeature implements FlowManager.Feature {
    private static final Logger Log = LoggerFactory.getLogger(RecorderTypeFeature.class);

    public RecorderTypeFeature() {
    }

    @Override
    public Class<? extends Activity> forActivity() {
        return HomeActivity.class;
    }

    @Override
    public String getName() {
        return "Recorder Type";
    }

    @Override
    public void invoke(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Select Recorder Type");
        // The adapter lists the enum values in declaration order, so a row's position equals that
        // value's ordinal. This lets the current ordinal preselect a row and lets the tapped index
        // map straight back into values().
        ArrayAdapter adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_single_choice, FlowManager.RecorderType.values());

        builder.setSingleChoiceItems(adapter,
                MainApplication.getInstance().getFlow().recorderType().ordinal(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        MainApplication.getInstance().getFlow().setRecorderType(FlowManager.RecorderType.values()[which]);
                    }
                });

        builder.show();
    }

    @Override
    public boolean isMenuItemEnabled() {
        return true;
    }

    @Override
    public boolean isMenuItemCheckable() {
        return false;
    }

    @Override
    public boolean isMenuItemChecked() {
        return false;
    }
}
