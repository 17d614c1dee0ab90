/*
 * Builds a preview tile for a media attachment from an inflated layout holding a preview image, a
 * duration label and a progress bar. setMediaType picks the label's icon and visibility, and
 * stores the type that a blank setPreview call then uses to pick a placeholder, so setMediaType
 * should come first. The preview ImageView's tag holds the filename last loaded, so repeating a
 * call with the same name does not load it again. showProgress shows a spinner and darkens the
 * image while the attachment is busy.
 */
package com.valrenex.gps.messaging.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import org.apache.commons.lang3.StringUtils;

public class MediaAttachmentPreview extends RelativeLayout {
  private ImageView preview;
  private TextView duration;
  private ProgressBar progress;

  /**
   * Null until setMediaType first changes it; every check against it ignores case.
   */
  private String type;


  public MediaAttachmentPreview(Context context) {
    super(context);
    init();
  }

  public MediaAttachmentPreview(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }


  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.media_attachment_preview, this, true);

    preview = (ImageView) findViewById(R.id.preview);
    duration = (TextView) findViewById(R.id.duration);
    progress = (ProgressBar) findViewById(R.id.progress);
  }


  public void setMediaType(String type) {
    // set the interface state only when the value has actually changed
    if (!StringUtils.equalsIgnoreCase(this.type, type)) {
      if (StringUtils.equalsIgnoreCase(type, "audio")) {
        duration.setVisibility(VISIBLE);
        duration.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_microphone, 0, 0, 0);
      } else if (StringUtils.equalsIgnoreCase(type, "video")) {
        duration.setVisibility(VISIBLE);
        duration.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_videocam_white_24dp, 0, 0, 0);
      } else if (StringUtils.equalsIgnoreCase(type, "image")) {
        duration.setVisibility(GONE);
        duration.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      } else {
        // Throwing before the assignment below leaves the old type and label icon in place; a null
        // type while the stored type is also null is skipped by the outer check rather than
        // thrown.
        throw new UnsupportedOperationException("Unsupported media type of " + type);
      }

      this.type = type;
    }
  }


  public void setPreview(String filename) {
    if (StringUtils.isBlank(filename)) {
      // Clearing the tag means the next non-blank filename never matches it, so that image is
      // always loaded.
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

      return;
    }

    // A leading slash is treated as a local file path; any other name goes to loadPreview. Names
    // differing only in case count as equal and are not reloaded.
    if (StringUtils.startsWith(filename, "/")) {
      String current = (String) preview.getTag();
      if (!StringUtils.equalsIgnoreCase(current, filename)) {
        preview.setTag(filename);
        ThumbnailUtils.loadLocalImage(getContext(), filename, preview);
      }
    } else {
      String current = (String) preview.getTag();
      if (!StringUtils.equalsIgnoreCase(current, filename)) {
        preview.setTag(filename);
        ThumbnailUtils.loadPreview(getContext(), filename, preview);
      }
    }
  }


  public void setDuration(String s) {
    if (StringUtils.isNotBlank(s)) {
      duration.setText(s);
      // An image keeps the label hidden even when it has text.
      if (!StringUtils.equalsIgnoreCase(type, "image")) {
        duration.setVisibility(VISIBLE);
      }
    } else {
      // A blank duration hides the field until a non-blank duration or setMediaType shows it.
      duration.setVisibility(GONE);
    }
  }


  public void showProgress(boolean show) {
    if (show) {
      progress.setVisibility(VISIBLE);
      // The ARGB colour is partly transparent black; DARKEN keeps the darker value per channel,
      // dimming the preview under the spinner.
      preview.setColorFilter(0xaa000000, PorterDuff.Mode.DARKEN);
    } else {
      progress.setVisibility(GONE);
      preview.setColorFilter(null);
    }
  }

}
