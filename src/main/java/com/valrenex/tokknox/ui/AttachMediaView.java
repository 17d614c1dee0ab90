package com.valrenex.tokknox.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ViewSwitcher;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Custom view of photo / audio / video content attached to messages. The view has a content preview
 * field as well as a 'x' cross button at the top right corner which is a delete button.
 * 
 * @see MediaType
 * 
 */
public class AttachMediaView extends ViewSwitcher {

	private OnAttachMediaActionListener mOnAttachMediaActionListener;
	private boolean mAlreadyInflated = false;
	private String mediaType;
	private ImageButton preview;

	/**
	 * Callback for actions fired from the attach media preview
	 * 
	 */
	public interface OnAttachMediaActionListener {
		void onContentClick(AttachMediaView attachMediaView);

		void onDeleteClick(AttachMediaView attachMediaView);
	}

	public AttachMediaView(Context context) {
		super(context);
		init();
	}

	public AttachMediaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AttachMediaView(Context context, String type) {
		super(context);
		init();
		// The type is set after init, so init must not depend on it.
		this.mediaType = type;
	}

	private void init() {
		// Inflation is guarded so the layout is added only once even if init is called again.
		if (!mAlreadyInflated) {
			mAlreadyInflated = true;
			inflate(getContext(), R.layout.view_attachment_media, this);
		}
		// Needs the layout inflated above, or the preview and delete buttons are not found.
		bindViews();
		setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
		setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
	}

	private void bindViews() {
		preview = (ImageButton) findViewById(R.id.preview);
		preview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mOnAttachMediaActionListener != null) {
					mOnAttachMediaActionListener.onContentClick(AttachMediaView.this);
				}
			}
		});

		View deleteBtn = findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mOnAttachMediaActionListener != null) {
					mOnAttachMediaActionListener.onDeleteClick(AttachMediaView.this);
				}
			}
		});

	}

	public void setMediaImage(Bitmap bm) {
		if (bm != null) {
			preview.setImageBitmap(bm);
		} else {
			// Unlike loadPreview, this compares case-sensitively, and an unknown or null type
			// falls back to the image placeholder.
			if ("audio".equals(mediaType)) {
				preview.setImageResource(R.drawable.preview_audio);
			} else if ("video".equals(mediaType)) {
				preview.setImageResource(R.drawable.preview_video);
			} else {
				preview.setImageResource(R.drawable.preview_image);
			}
		}
		// Moves to the preview child only from the first child, so repeated calls keep the preview
		// showing.
		if (getDisplayedChild() == 0) {
			showNext();
		}
	}

	public void setOnAttachMediaActionListener(OnAttachMediaActionListener
			mOnAttachMediaActionListener) {
		this.mOnAttachMediaActionListener = mOnAttachMediaActionListener;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * Load a preview image of the attachment / media selected. For image, the attachment is
	 * displayed as thumbnail. For audio, the microphone button which indicates that the
	 * attachment is an audio is displayed. For video, the video play button is displayed.
	 * 
	 */
	public void loadPreview(Uri uri) {

		// Audio always shows the placeholder, and the uri is ignored.
		if (StringUtils.equalsIgnoreCase("audio", mediaType)) {
			preview.setImageResource(R.drawable.preview_audio);

		} else if (StringUtils.equalsIgnoreCase("video", mediaType)) {
			// A null uri gives the type's placeholder instead of a loaded thumbnail.
			if (uri != null) {
				ThumbnailUtils.getImageLoader(getContext()).displayImage(uri.toString(), preview);
			} else {
				preview.setImageResource(R.drawable.preview_video);
			}

		} else if (StringUtils.equalsIgnoreCase("image", mediaType)) {
			if (uri != null) {
				ThumbnailUtils.getImageLoader(getContext()).displayImage(uri.toString(), preview);
			} else {
				preview.setImageResource(R.drawable.preview_image);
			}
		} else {
			// Any other type, including null, throws, so the media type must be set before loading
			// a preview.
			throw new UnsupportedOperationException(String.format("Unsupported media type of %s", mediaType));
		}
		// As in setMediaImage, switches to the preview only once.
		if (getDisplayedChild() == 0) {
			showNext();
		}
	}

}
