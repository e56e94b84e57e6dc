/*
 * Full-screen WebView page with an up arrow that acts as back. Content comes from the launching
 * intent in a fixed order: URL_PARAM, then RAW_RESOURCE_URI_PARAM, then inline HTML in
 * CONTENT_PARAM. The first extra that is not null wins, and the others are ignored.
 */
package co.prisator.marcopolo.frontend.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import co.prisator.common.R;

public class WebViewActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
        // The title is always the FAQ string, whatever content is loaded.
        this.getSupportActionBar().setTitle(R.string.activity_faq_title);
        this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_up);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);

        // The WebView is created in code and becomes the whole content view, so no layout file is
        // used.
        final WebView webView = new WebView(this);
        setContentView(webView);

        final Intent intent = getIntent();
        this.loadContentFromIntent(webView, intent);
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) { // Logo in ActionBar
            this.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void loadContentFromIntent(final WebView webView, final Intent intent) {
        final String urlParam = intent.getStringExtra("URL_PARAM");
        if (urlParam != null) {
            webView.loadUrl(urlParam);
        } else {
            final String rawResourceUri = intent.getStringExtra("RAW_RESOURCE_URI_PARAM");
            if (rawResourceUri != null) {
                webView.loadUrl(rawResourceUri);
            } else {
                final String content = intent.getStringExtra("CONTENT_PARAM");
                // If none of the three extras is present, nothing is loaded and the WebView stays
                // blank.
                if (content != null) {
                    webView.loadData(content, "text/html", null);
                }
            }
        }
    }

}
