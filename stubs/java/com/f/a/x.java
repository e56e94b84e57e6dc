/* Replacement for the obfuscated Picasso downloader named after its cache (com.f.a.x): loads URLs through HttpURLConnection's cache. */
package com.f.a;

import android.net.Uri;

import com.squareup.picasso.Downloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class x implements Downloader {
    public x(String cacheName) {
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setUseCaches(true);
        if (connection.getResponseCode() >= 300) {
            connection.disconnect();
            throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
        }
        return new Response(connection.getInputStream(), false, connection.getContentLength());
    }

    @Override
    public void shutdown() {
    }
}
