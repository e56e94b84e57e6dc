/*
 * A grid of live filter previews, built from _cells. Each of its 14 cells pairs a filter with a
 * TextureView and a caption. initRenderer must run before clicks can be reported. It sizes each
 * cell's frame to a square half the display width, labels the caption, and registers the texture
 * view as a render target. A click on a texture view is matched back to its cell and that cell's
 * filter goes to the listener. onResume and onPause switch the renderer between drawing these
 * targets and its primary output.
 */
package co.prisator.marcopolo.frontend.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.prisator.common.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.frontend.camera.CameraPreviewRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterPickerView extends GridLayout implements View.OnClickListener {

    private static final Logger Log = LoggerFactory.getLogger(FilterPickerView.class);

    public FilterPickerView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout must hold every texture and caption id listed in _cells, since
        // initRenderer casts the lookups without null checks.
        inflater.inflate(R.layout.view_filter_picker, this, true);
    }

    public FilterPickerView(Context context) {
        this(context, null);
    }

    public FilterPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void initRenderer(CameraPreviewRenderer renderer) {
        _renderer = renderer;

        // The scroll view is handed to the renderer before any targets are added.
        ScrollView scrollView = (ScrollView) findViewById(R.id.view_filter_picker_scroll_view);
        _renderer.setRenderTargetScrollView(scrollView);
        Point displaySize = MainApplication.getInstance().getDisplaySize();
        // For example, a display 1080 pixels wide gives 540-pixel square cells.
        int squareEdge = displaySize.x / 2;

        for (PreviewCell cell : _cells) {
            TextureView textureView = (TextureView) findViewById(cell._textureId);

            // The texture view's parent must be a FrameLayout. Inside this GridLayout subclass,
            // LayoutParams resolves to GridLayout.LayoutParams, so that frame must itself sit in a
            // GridLayout.
            FrameLayout frameLayout = (FrameLayout) textureView.getParent();
            LayoutParams frameParams =(LayoutParams)frameLayout.getLayoutParams();
            frameParams.width = squareEdge;
            frameParams.height = squareEdge;
            frameLayout.setLayoutParams(frameParams);

            // The picker is the click listener for every cell and resolves the cell by view id.
            textureView.setOnClickListener(this);
            TextView filterTitle = (TextView) findViewById(cell._captionId);
            filterTitle.setText(getContext().getString(cell._filter._nameRes));
            _renderer.addRenderTarget(textureView, cell._filter);
        }
    }

    @Override
    public void onClick(View v) {
        // Without a listener, clicks are ignored entirely and no tip is shown.
        if (_listener == null) {
            return;
        }
        for (PreviewCell cell: _cells) {
            // Searches the cells linearly for the clicked id; an unmatched id does nothing.
            if (v.getId() == cell._textureId) {
                MainApplication instance = MainApplication.getInstance();
                // The tip is shown as a long toast through the renderer whenever the
                // FILTERS_TIP_DISMISSED preference is false; nothing here sets that preference.
                if (!Preferences.getInstance().getBoolean("FILTERS_TIP_DISMISSED") && _renderer != null) {
                    String tipText = instance.getString(R.string.camera_preview_swipe_for_filters);
                    _renderer.showFilterToast(instance, tipText, Toast.LENGTH_LONG, true);
                }
                _listener.filterSelected(cell._filter);
                return;
            }
        }
    }

    public interface OnFilterSelectedListener {
        void filterSelected(CameraPreviewRenderer.Filter newFilter);
    }

    public void onResume() {
        // Before initRenderer both lifecycle methods do nothing; onPause reverses exactly the two
        // switches made here.
        if (_renderer != null) {
            _renderer.setPrimaryRenderingEnabled(false);
            _renderer.setRenderTargetRenderingEnabled(true);
        }
    }

    public void onPause() {
        if (_renderer != null) {
            _renderer.setPrimaryRenderingEnabled(true);
            _renderer.setRenderTargetRenderingEnabled(false);
        }
    }

    public void setOnFilterSelectedListener(OnFilterSelectedListener listener) {
        _listener = listener;
    }

    /**
     * An immutable triple tying one filter to its texture view id and caption id.
     */
    private class PreviewCell {
        public final int _textureId;
        public final int _captionId;
        public final CameraPreviewRenderer.Filter _filter;
        public PreviewCell(CameraPreviewRenderer.Filter filter, int id, int captionId) {
            _textureId = id;
            _captionId = captionId;
            _filter = filter;
        }
    }

    private OnFilterSelectedListener _listener;
    private CameraPreviewRenderer _renderer;
    /**
     * The array order decides which layout slot, numbered 1 to 14, shows which filter.
     */
    private PreviewCell[] _cells = {
            new PreviewCell(CameraPreviewRenderer.Filter.POP_ART, R.id.view_filter_picker_texture_view_1, R.id.view_filter_picker_texture_view_1_caption),
            new PreviewCell(CameraPreviewRenderer.Filter.AMERICA, R.id.view_filter_picker_texture_view_2, R.id.view_filter_picker_texture_view_2_caption),
            new PreviewCell(CameraPreviewRenderer.Filter.ZOMBIE, R.id.view_filter_picker_texture_view_3, R.id.view_filter_picker_texture_view_3_caption),
            new PreviewCell(CameraPreviewRenderer.Filter.TOON, R.id.view_filter_picker_texture_view_4, R.id.view_filter_picker_texture_view_4_caption),
            new PreviewCell(CameraPreviewRenderer.Filter.FISH_EYE, R.id.view_filter_picker_texture_view_5, R.id.view_filter_picker_texture_view_5_caption),
            new PreviewCell(CameraPreviewRenderer.Filter.STRETCH, R.id.view_filter_picker_texture_view_6, R.id.view_filter_picker_texture_view_6_caption),
            new PreviewCell(CameraPreviewRenderer.Filter.MOVIE_STAR, R.id.view_filter_picker_texture_view_7, R.id.view_filter_picker_texture_view_7_caption),
            new PreviewCell(CameraPreviewRenderer.Filter.SUPERHERO, R.id.view_filter_picker_texture_view_8, R.id.view_filter_picker_texture_view_8_caption),
            new PreviewCell(CameraPreviewRenderer.Filter.ANONYMOUS, R.id.view_filter_picker_texture_view_9, R.id.view_filter_picker_texture_view_9_caption),
            new PreviewCell(CameraPreviewRenderer.Filter.SWIRL, R.id.view_filter_picker_texture_view_10, R.id.view_filter_picker_texture_view_10_caption),
            new PreviewCell(CameraPreviewRenderer.Filter.SKETCH, R.id.view_filter_picker_texture_view_11, R.id.view_filter_picker_texture_view_11_caption),
            new PreviewCell(CameraPreviewRenderer.Filter.ETCH, R.id.view_filter_picker_texture_view_12, R.id.view_filter_picker_texture_view_12_caption),
            new PreviewCell(CameraPreviewRenderer.Filter.SEPIA, R.id.view_filter_picker_texture_view_13, R.id.view_filter_picker_texture_view_13_caption),
            new PreviewCell(CameraPreviewRenderer.Filter.NATURAL, R.id.view_filter_picker_texture_view_14, R.id.view_filter_picker_texture_view_14_caption),
    };
}
