/*
 * Compound view that shows a status message with either a progress bar or an error image, and
 * hides itself when idle. All three constructors inflate the same content into this layout. Each
 * show or hide method toggles the whole view plus one indicator. Showing loading first clears the
 * error state, and showing an error hides the spinner.
 */
package com.prinevex.launcher.ui.settings.wallpaper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinevex.launcher.R;

public class LoaderLayout extends RelativeLayout {

    private RelativeLayout root;
    private TextView messageTextView;
    private ImageView errorImageView;
    private ProgressBar loadingProgressBar;

    public LoaderLayout(Context context) {
        super(context);
        init();
    }

    public LoaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoaderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // With attachToRoot true, inflate returns this layout itself, so root and this are the
        // same object and the cast holds.
        root = (RelativeLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.loader_layout_content, this, true);

        messageTextView = root.findViewById(R.id.loader_layout_content_text_view);
        errorImageView = root.findViewById(R.id.loader_layout_content_error_image);
        loadingProgressBar = root.findViewById(R.id.loader_layout_content_progress_bar);

        errorImageView.setVisibility(GONE);
        errorImageView.setImageResource(R.drawable.icon_settings);
    }

    //常规化loading
    public void showLoadingMessage() {
        hideErrorMessage();
        setVisibility(VISIBLE);
        messageTextView.setText(getContext().getResources().getString(R.string.loading_wallpaper));
        loadingProgressBar.setVisibility(VISIBLE);
    }

    //常规化不加载
    public void hideLoadingMessage() {
        setVisibility(GONE);
        // The message is reset to the loading text even though the view is now hidden.
        messageTextView.setText(getContext().getResources().getString(R.string.loading_wallpaper));
        loadingProgressBar.setVisibility(GONE);
    }

    public void showErrorMessage() {
        setVisibility(VISIBLE);
        messageTextView.setText(getContext().getResources().getString(R.string.error_loading_wallpaper));
        loadingProgressBar.setVisibility(GONE);
        errorImageView.setVisibility(VISIBLE);
    }

    public void hideErrorMessage() {
        setVisibility(GONE);
        // Hiding the error restores the default image and error text and leaves the progress bar's
        // visibility unchanged.
        messageTextView.setText(getContext().getResources().getString(R.string.error_loading_wallpaper));
        errorImageView.setImageResource(R.drawable.icon_settings);
        errorImageView.setVisibility(GONE);
    }

    public void hideMessage() {
        // Hides only the container; the indicators keep their visibility for the next show call.
        setVisibility(GONE);
    }
}
