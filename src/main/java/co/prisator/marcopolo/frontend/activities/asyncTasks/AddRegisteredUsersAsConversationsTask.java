/*
 * Runs a friend-finding pass off the UI thread. It refreshes unregistered contacts, creates
 * conversations for registered users, and reports to Analytics whether any were found, tagging the
 * start with the caller-supplied source.
 */
package co.prisator.marcopolo.frontend.activities.asyncTasks;

import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;

public class AddRegisteredUsersAsConversationsTask extends SimpleAsyncTask {

    private final String _source;

    public AddRegisteredUsersAsConversationsTask(String source) {
        _source = source;
    }

    @Override
    protected void onPreExecute() {
        Analytics.findFriendsStart(_source);
    }

    @Override
    protected void doInBackground() {
        User.updateUnregisteredContacts();
        // Only the size of the returned collection is used, and a count of zero or less routes to
        // the not-found event.
        int numFound = Conversation.createForAllRegisteredUsers().size();
        if (numFound > 0) {
            Analytics.findFriendsFound(numFound);
        } else {
            Analytics.findFriendsNotFound();
        }
    }
}
