/*
 * Row-tap handler for ResendActivity. It reads the tapped Message from the adapter, puts that
 * message's ID into the activity's own launch intent under SELECTED, returns the intent with
 * RESULT_OK and finishes.
 */
package co.prisator.marcopolo.frontend.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import co.prisator.marcopolo.backend.models.Message;

class ResendItemClickListener implements AdapterView.OnItemClickListener {
    final ResendActivity activity;
    final ArrayAdapter adapter;

    ResendItemClickListener(final ResendActivity activity, final ArrayAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
        final Message message = (Message) this.adapter.getItem(position);
        // The launching intent is reused, so every extra the caller passed in comes back next to
        // SELECTED.
        final Intent resultIntent = this.activity.getIntent();
        resultIntent.putExtra("SELECTED", message.getID());
        this.activity.setResult(Activity.RESULT_OK, resultIntent);
        this.activity.finish();
    }
}
