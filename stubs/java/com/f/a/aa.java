/* Replacement for Picasso under its obfuscated name (com.f.a.aa): hands on to Picasso 2.5.2, keeping its memory cache. */
package com.f.a;

import android.content.Context;

import com.squareup.picasso.Picasso;

import java.io.File;

public class aa {
    /** Picasso.Builder. */
    public static class a_2 {
        private final Context _context;
        private x _downloader;

        public a_2(Context context) {
            _context = context.getApplicationContext();
        }

        public a_2 a(x downloader) {
            _downloader = downloader;
            return this;
        }

        public aa a() {
            p cache = new p(_context);
            Picasso.Builder builder = new Picasso.Builder(_context).memoryCache(cache);
            if (_downloader != null) {
                builder.downloader(_downloader);
            }
            return new aa(_context, cache, builder.build());
        }
    }

    private static aa _singleton;
    public final Context e;
    public final p g;
    final Picasso _picasso;

    aa(Context context, p cache, Picasso picasso) {
        e = context;
        g = cache;
        _picasso = picasso;
    }

    public static synchronized aa a(Context context) {
        if (_singleton == null) {
            _singleton = new a_2(context).a();
        }
        return _singleton;
    }

    public ai a(File file) {
        return new ai(this, _picasso.load(file));
    }
}
