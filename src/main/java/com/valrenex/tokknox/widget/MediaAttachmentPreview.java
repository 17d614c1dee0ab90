/*
 * Shows a thumbnail for an audio, video or image attachment, with an icon-and-duration label and a
 * darkening progress overlay. setMediaType must run before the preview setters, since they choose
 * the default art and the loading strategy from the stored type. The ImageView's tag records which
 * file is shown or loading, so repeated calls with the same name skip reloading. For an image with
 * both a preview and an original, the preview loads with this view as listener, and
 * onLoadingComplete then loads the original into the same ImageView.
 */
package com.valrenex.tokknox.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import org.apache.commons.lang3.StringUtils;

public class MediaAttachmentPreview extends RelativeLayout implements ImageLoadingListener {

    /**
     * Last type accepted by setMediaType. It stays null until then, so loadDefaultPreview throws
     * if setMediaType was never called.
     */
    private String type;
    /**
     * Kept for onLoadingComplete; null when only a preview was set.
     */
    private String originalFilename;

    private ImageView preview;
    private TextView duration;
    private ProgressBar progress;

    public MediaAttachmentPreview(Context context) {
        super(context);
        init();
    }

    public MediaAttachmentPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MediaAttachmentPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MediaAttachmentPreview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.media_attachment_preview, this);
        preview = (ImageView) findViewById(R.id.preview);
        duration = (TextView) findViewById(R.id.duration);
        progress = (ProgressBar) findViewById(R.id.progress);
    }

    public void setMediaType(String type) {
        // Compares case-insensitively, so setting the same type again does nothing. An unsupported
        // type throws before the stored type changes.
        if (!StringUtils.equalsIgnoreCase(this.type, type)) {
            if (StringUtils.equalsIgnoreCase(type, "audio")) {
                duration.setVisibility(VISIBLE);
                duration.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_microphone, 0, 0, 0);
            } else if (StringUtils.equalsIgnoreCase(type, "video")) {
                duration.setVisibility(VISIBLE);
                duration.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_videocam_white_24dp, 0, 0, 0);
            } else if (StringUtils.equalsIgnoreCase(type, "image")) {
                // Images never show the duration label.
                duration.setVisibility(GONE);
                duration.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                throw new UnsupportedOperationException("Unsupported media type of " + type);
            }

            this.type = type;
        }
    }

    public void setPreview(String filename) {
        setPreviewAndOriginal(filename, null);
    }

    public void setPreviewAndOriginal(String previewFilename, String originalFilename) {
        this.originalFilename = originalFilename;

        // Blank covers null, empty and whitespace-only names.
        if (StringUtils.isBlank(previewFilename)) {

            loadDefaultPreview();

        } else if (StringUtils.isBlank(originalFilename)
                || StringUtils.equalsIgnoreCase(type, "audio")
                || StringUtils.equalsIgnoreCase(type, "video")) {

            // Reached when there is no original or the media is audio or video. Only the preview
            // loads, with no completion listener, so no original follows.
            loadImageWithoutEnhancement(previewFilename);

        } else {

            // Load the preview first; the original is loaded once the preview is complete
            String current = (String) preview.getTag();
            // Skips the load when the tag already names either file, whether the preview is still
            // loading or the original has replaced it.
            if (!StringUtils.equalsIgnoreCase(current, originalFilename)
                    && !StringUtils.equalsIgnoreCase(current, previewFilename)) {
                // The tag is set before loading, so a repeat call made while the preview is still
                // loading is skipped.
                preview.setTag(previewFilename);

                // A leading slash marks a local file path; any other name goes through
                // loadPreview.
                if (StringUtils.startsWith(previewFilename, "/")) {
                    ThumbnailUtils.loadLocalImage(getContext(), previewFilename, preview, this);
                } else {
                    ThumbnailUtils.loadPreview(getContext(), previewFilename, preview, this);
                }
            }
        }
    }

    private void loadDefaultPreview() {
        // Clearing the tag makes the next real filename load again.
        preview.setTag(null);
        if (StringUtils.equalsIgnoreCase(type, "audio")) {
            preview.setImageResource(R.drawable.preview_audio);
        } else if (StringUtils.equalsIgnoreCase(type, "video")) {
            preview.setImageResource(R.drawable.preview_video);
        } else if (StringUtils.equalsIgnoreCase(type, "image")) {
            preview.setImageResource(R.drawable.preview_image);
        } else {
            throw new UnsupportedOperationException("Unsupported media type of " + type);
        }
    }

    private void loadImageWithoutEnhancement(String filename) {
        String current = (String) preview.getTag();

        // Only reloads when the tag names a different file, compared case-insensitively.
        if (!StringUtils.equalsIgnoreCase(current, filename)) {
            preview.setTag(filename);
            if (StringUtils.startsWith(filename, "/")) {
                ThumbnailUtils.loadLocalImage(getContext(), filename, preview);
            } else {
                ThumbnailUtils.loadPreview(getContext(), filename, preview);
            }
        }
    }

    public void setDuration(String duration) {
        if (StringUtils.isNotBlank(duration)) {
            this.duration.setText(duration);
            // For images the text is still set, but the label stays hidden as setMediaType left
            // it.
            if (!StringUtils.equalsIgnoreCase(type, "image")) {
                this.duration.setVisibility(VISIBLE);
            }
        } else {
            // A blank duration hides the field until a non-blank duration or setMediaType shows it.
            this.duration.setVisibility(GONE);
        }
    }

    public void showProgress(boolean show) {
        if (show) {
            progress.setVisibility(VISIBLE);
            // Darkens the thumbnail with a semi-transparent black filter while the progress bar
            // shows.
            preview.setColorFilter(0xaa000000, PorterDuff.Mode.DARKEN);
        } else {
            progress.setVisibility(GONE);
            preview.setColorFilter(null);
        }
    }

    @Override
    public void onLoadingStarted(String s, View view) {

    }

    /**
     * On failure the tag keeps the preview name, so a later call with the same names does not
     * start another load.
     */
    @Override
    public void onLoadingFailed(String s, View view, FailReason failReason) {

    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        // This view is passed as listener only in setPreviewAndOriginal, so this runs after such a
        // preview load. The tag moves to the original before its load starts, which makes repeat
        // calls skip.
        preview.setTag(originalFilename);

        // Clears the loading placeholder and uses a plain displayer, so no placeholder image is
        // set while the original loads.
        DisplayImageOptions options = ThumbnailUtils.getDefaultOptions()
                .showImageOnLoading(0)
                .showImageOnLoading(null)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        // Uses the same leading-slash rule as the preview to choose between a local file and
        // loadPreview.
        if (StringUtils.startsWith(originalFilename, "/")) {
            ThumbnailUtils.loadLocalImage(getContext(), originalFilename, preview, options);
        } else {
            ThumbnailUtils.loadPreview(getContext(), originalFilename, preview, options);
        }
    }

    @Override
    public void onLoadingCancelled(String s, View view) {

    }

}
