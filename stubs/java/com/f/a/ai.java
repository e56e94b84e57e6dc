/* Replacement for Picasso's RequestCreator under its obfuscated name (com.f.a.ai): hands on to Picasso 2.5.2. */
package com.f.a;

import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;

public class ai {
    public final aa a;
    public boolean b;
    private final RequestCreator _request;

    ai(aa picasso, RequestCreator request) {
        a = picasso;
        _request = request;
    }

    public ai a(int targetWidth, int targetHeight) {
        _request.resize(targetWidth, targetHeight);
        return this;
    }

    public ai a() {
        _request.centerCrop();
        return this;
    }

    public void a(ImageView target, l callback) {
        if (b) {
            _request.noFade();
        }
        _request.into(target, callback);
    }
}
