/*
 * List adapter that draws one row for each video Message. Each row shows a thumbnail read from the
 * video's local thumb file, a duration line in seconds, and a secondary line that is hidden. Rows
 * are recycled through convertView, so every field is set on each call.
 */
package co.prisator.marcopolo.frontend.activities;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.prisator.common.R;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.Video;

import java.io.File;
import java.util.List;

class ResendVideoAdapter extends ArrayAdapter<Message> {
    final ResendActivity activity;

    ResendVideoAdapter(final ResendActivity activity, final Context context,
                       final int textViewResourceId, final List objects) {
        super(context, textViewResourceId, objects);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(this.activity, R.layout.adapter_resend_video, null);
        }

        final Message message = getItem(position);
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.adapter_resend_video_thumb);
        final Video video = message.getVideo(ModelGet.CACHED);
        final File thumbFile = new File(video.getThumbPath());
        // A missing thumb file clears the image. Without that, a recycled row would keep showing
        // the previous message's thumbnail.
        if (thumbFile.exists()) {
            imageView.setImageURI(Uri.fromFile(thumbFile));
        } else {
            imageView.setImageDrawable(null);
        }
        final TextView primaryText = (TextView) convertView.findViewById(R.id.adapter_resend_video_primary_text);
        primaryText.setText("Duration: " + (video.getDurationMs() / 1000) + "s");
        final TextView secondaryText = (TextView) convertView.findViewById(R.id.adapter_resend_video_secondary_text);
        // Hidden on every call, so a recycled row never shows leftover secondary text.
        secondaryText.setVisibility(View.GONE);

        return convertView;
    }
}
