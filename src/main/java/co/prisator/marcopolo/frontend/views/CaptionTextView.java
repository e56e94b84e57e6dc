/*
 * An editable caption field that, after every text change, hands a registered listener a bitmap
 * snapshot of itself, with the cursor hidden while the snapshot is built so it doesn't appear in
 * the image. The field accepts touches only while clickable. Pressing the keyboard's Done action
 * or the back key drops focus and makes it non-clickable, so editing stops until other code sets
 * it clickable again. Done also hides the soft keyboard.
 */
package co.prisator.marcopolo.frontend.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaptionTextView extends EditText {
    private static final Logger Log = LoggerFactory.getLogger(CaptionTextView.class);

    public interface CaptionTextViewListener {
        void onCaptionTextDrawingCacheChanged(Bitmap captionTextBitmap);
    }

    public CaptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CaptionTextView(Context context) {
        super(context);
        init();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // Clears IME_FLAG_NO_ENTER_ACTION in case the superclass set it. The keyboard then offers
        // its action key instead of a plain newline, so the listener in init can receive
        // IME_ACTION_DONE.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return connection;
    }

    @Override public boolean onTouchEvent(final MotionEvent event) {
        // Returning false leaves the touch unconsumed, so taps neither place the cursor nor
        // refocus the field once back or Done has made it non-clickable.
        if (!isClickable()) {
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
        // Back ends editing here, but the event still goes to super and is not consumed, so the
        // normal back handling for the keyboard still runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            clearFocus();
            setClickable(false);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public synchronized void setCaptionTextViewListener(CaptionTextViewListener listener) {
        _listener = listener;
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                synchronized (this) {
                    if (_listener != null) {
                        // The cursor is hidden only for the capture and shown again right after,
                        // so the listener's bitmap holds just the text.
                        setCursorVisible(false);
                        buildDrawingCache();
                        // The listener is called synchronously inside the text change, with the
                        // drawing cache built just before.
                        _listener.onCaptionTextDrawingCacheChanged(getDrawingCache());
                        setCursorVisible(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(final TextView pTextView, final int pActionId, final KeyEvent pKeyEvent) {
                if (pActionId == EditorInfo.IME_ACTION_DONE) {
                    clearFocus();
                    setClickable(false);
                    final Context ctx = getContext();
                    if (ctx != null) {
                        final InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (imm != null) {
                            // The keyboard is hidden using the window token of the view that fired
                            // the action.
                            imm.hideSoftInputFromWindow(pTextView.getWindowToken(), 0);
                        }
                    }
                    // Returning true consumes Done so no default handling runs after it; any other
                    // action returns false and is left to the default processing.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * While null, no drawing cache is built on text changes.
     */
    CaptionTextViewListener _listener;
}
