/*
 * Replacement for android-gif-drawable's GifDrawable (whose native decoder does not load under Robolectric):
 * plays the GIF through Android's own decoding, ImageDecoder's animated drawable from API 28, Movie before.
 * Like the library's drawable, it starts animating by itself once made.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class GifDrawable extends Drawable implements Animatable, Drawable.Callback {
    private Drawable _frames;
    private Movie _movie;
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean _running;
    private long _start;
    private int _time;

    public GifDrawable(File file) throws IOException {
        this(new FileInputStream(file));
    }

    public GifDrawable(Resources resources, int id) throws Resources.NotFoundException, IOException {
        this(resources.openRawResource(id));
    }

    private GifDrawable(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            stream.close();
        }
        if (Build.VERSION.SDK_INT >= 28) {
            setFrames(ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes.toByteArray()))));
        } else {
            setMovie(Movie.decodeByteArray(bytes.toByteArray(), 0, bytes.size()));
        }
        start();
    }

    private void setFrames(Drawable frames) {
        _frames = frames;
        frames.setCallback(this);
    }

    private void setMovie(Movie movie) throws IOException {
        if (movie == null) {
            throw new IOException("Not a GIF");
        }
        _movie = movie;
    }

    @Override
    public void start() {
        if (_frames instanceof Animatable) {
            ((Animatable) _frames).start();
        } else if (!_running) {
            _running = true;
            _start = SystemClock.uptimeMillis() - _time;
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        if (_frames instanceof Animatable) {
            ((Animatable) _frames).stop();
        }
        _running = false;
    }

    @Override
    public boolean isRunning() {
        return _frames instanceof Animatable ? ((Animatable) _frames).isRunning() : _running;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (_frames != null) {
            _frames.draw(canvas);
            return;
        }
        if (_running) {
            // The time wraps modulo the movie's duration, so this path loops forever whatever loop
            // count the GIF sets, unlike the library, which stops after it; a zero duration is
            // clamped to 1 so the modulo cannot divide by zero.
            _time = (int) ((SystemClock.uptimeMillis() - _start) % Math.max(_movie.duration(), 1));
        }
        _movie.setTime(_time);
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / (float) Math.max(_movie.width(), 1), bounds.height() / (float) Math.max(_movie.height(), 1));
        _movie.draw(canvas, 0, 0, _paint);
        canvas.restoreToCount(save);
        if (_running) {
            invalidateSelf();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (_frames != null) {
            _frames.setBounds(bounds);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return _frames != null ? _frames.getIntrinsicWidth() : _movie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return _frames != null ? _frames.getIntrinsicHeight() : _movie.height();
    }

    @Override
    public void setAlpha(int alpha) {
        if (_frames != null) {
            _frames.setAlpha(alpha);
        }
        _paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (_frames != null) {
            _frames.setColorFilter(colorFilter);
        }
        _paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // This stub always reports translucent, whereas the library reports opaque for a GIF
        // without transparency drawn at full alpha.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
