/*
 * Shows every video message so the user can pick one to send again. It loads all video messages
 * into a ResendVideoAdapter, and a tap on a row returns the chosen message ID to the caller
 * through ResendItemClickListener. It also gives the action bar an up arrow that behaves like
 * back, and picks the empty-list view to match the current flow.
 */
package co.prisator.marcopolo.frontend.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import co.prisator.common.R;
import co.prisator.marcopolo.backend.models.Message;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.util.List;

public class ResendActivity extends BaseActionBarActivity {
    /**
     * Built in onCreate on top of a UrlConnectionDownloader.
     */
    private Picasso _picasso;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resend);
        this.getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
        // An optional TITLE extra replaces the action bar title; without it the activity keeps the
        // title it already has.
        final String overrideTitle = getIntent().getStringExtra("TITLE");
        if (overrideTitle != null) {
            this.getSupportActionBar().setTitle(overrideTitle);
        }
        this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_up);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);

        final Picasso.Builder builder = new Picasso.Builder(this);
        builder.downloader(new UrlConnectionDownloader(this));
        this._picasso = builder.build();

        final List<Message> list = Message.getAllVideoMessages();
        // The activity is passed twice: once as the adapter's owner and once as the Context that
        // ArrayAdapter needs.
        final ResendVideoAdapter adapter = new ResendVideoAdapter(this, this, R.layout.adapter_resend_video, list);
        final ListView listView = (ListView) findViewById(R.id.activity_resend_list);
        listView.setOnItemClickListener(new ResendItemClickListener(this, adapter));
        listView.setAdapter(adapter);
        // When neither flow matches, no empty view is set, and an empty list simply shows nothing.
        if (getFlow().isFliplip()) {
            listView.setEmptyView(findViewById(R.id.fl_view_empty_gallery));
        } else if (getFlow().isCleo()) {
            listView.setEmptyView(findViewById(R.id.cl_view_empty_gallery));
        }
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) { // Logo in ActionBar
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
