/*
 * Shows an opt-in screen before the user reaches home, with two ways out. Skip logs an analytics
 * event and leaves at once. Continue runs an AddRegisteredUsersAsConversationsTask in the
 * background, then leaves. Both paths end in finishActivity, which opens the flow's home activity
 * and finishes this one with RESULT_OK.
 */
package co.prisator.marcopolo.frontend.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.prisator.common.R;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.frontend.activities.asyncTasks.AddRegisteredUsersAsConversationsTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddContactsOptInActivity extends BaseActionBarActivity {
    private static final Logger Log = LoggerFactory.getLogger(AddContactsOptInActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_contacts_opt_in);

        getSupportActionBar().setTitle(R.string.activity_add_contacts_title);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
        // Home and up navigation are turned off, so the menu's skip action and the continue button
        // are the only exits built into this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        Analytics.findFriendsOptInShow();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first removes the feature items that the base class added in
        // onCreateOptionsMenu, so only this screen's own menu is shown. The super call that
        // follows then finds no feature items to update.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_add_contacts_opt_in, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.activity_add_contacts_opt_in_skip_action) {
            handleSkip();
            result = true;
        }
        else {
            // Any other item still goes to the base class, which lets the flow's feature items be
            // handled.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void handleSkip() {
        Analytics.findFriendsOptInSkip();
        finishActivity();
    }

    /**
     * The view argument is not used; it is only the clicked view.
     */
    public void handleContinue(View view) {
        new AddRegisteredUsersAsConversationsTask("opt-in") {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The button is disabled while the task runs, so repeated taps cannot start a
                // second task.
                AddContactsOptInActivity.this.findViewById(R.id.activity_add_contacts_opt_in_continue_button).setEnabled(false);
                AddContactsOptInActivity.this.findViewById(R.id.activity_add_contacts_opt_in_progress).setVisibility(View.VISIBLE);
            }

            @Override
            protected void doInBackground() {
                super.doInBackground();

                // Bump the TestBot conversation's modified time so it sorts
                // to the top of the home screen.
                Conversation botConversation = Conversation.get(
                        Preferences.getInstance().getInteger(
                                "TEST_BOT_CONVERSATION_ID",
                                -1));
                if (null != botConversation) {
                    // The bot conversation gets a modifiedAt one greater than the conversation
                    // returned first by getAll(); for example 1000 becomes 1001. This expects
                    // getAll() to return at least one conversation whenever the bot conversation
                    // is found.
                    botConversation.setModifiedAt(Conversation.getAll().get(0).getModifiedAt() + 1);
                    botConversation.update();
                }
            }

            @Override
            protected void onPostExecute() {
                // Runs after the background work completes, so home opens only once the
                // conversations have been added.
                finishActivity();
            }
        }.execute();
    }

    final void finishActivity() {
        // The spinner is hidden here because the skip path also calls this method, even though it
        // never showed the spinner.
        findViewById(R.id.activity_add_contacts_opt_in_progress).setVisibility(View.GONE);

        Intent homeIntent = new Intent(this, getFlow().getHomeActivity());
        startActivity(homeIntent);

        setResult(RESULT_OK);

        finish();
    }
}
