package co.prisator.marcopolo.frontend.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import co.prisator.common.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.jobs.Fresh;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogBuilderTest {
    @Rule
    public final Fresh fresh = new Fresh();

    @Test
    public void confirmWithATextBoxShowsTitleMessageAndTextBox() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainApplication.getInstance().setCurrentActivity(activity);
        EditText textbox = new EditText(activity);
        Dialog dialog = DialogBuilder.showConfirm("Name", "Enter a name", "OK", "Cancel", null, null, textbox, true);
        assertEquals("Name", ((TextView) dialog.findViewById(R.id.dialog_content_title)).getText().toString());
        assertEquals("Enter a name", ((TextView) dialog.findViewById(R.id.dialog_content_message)).getText().toString());
        assertTrue(textbox.isShown());
    }
}
