/*
 * Shows one image attachment full screen with pinch-zoom, first a preview and then the full image
 * named in the launching intent. onCreate reads the two names and starts the preview load. onStart
 * picks the next step from the previewLoaded and originalLoaded flags, the intent values and the
 * attachment cache. Each image load reports back through this activity's ImageLoadingListener
 * methods, which either finish or move on to the original through a cached copy or a background
 * download. A finished download is loaded from its file, so it re-enters the same callbacks.
 */
package com.valrenex.gps.messaging;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.storage.model.AttachmentsSource;
import com.valrenex.tokknox.storage.robospice.AttachmentsSpiceManager;
import com.valrenex.tokknox.storage.robospice.model.SpiceAttachmentsSource;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import java.io.File;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.startsWith;

import uk.co.senab.photoview.PhotoViewAttacher;

public class DisplayImageAttachmentActivity extends TokKnoxActivity implements ImageLoadingListener {

	/**
	 * Intent extra keys: the preview name, the image name (a value starting with "/" is loaded as
	 * a local path) and a boolean that shows the delete action.
	 */
	public static final String EXTRA_PREVIEW_FILE_NAME = "Extras.preview";
	public static final String EXTRA_IMAGE_FILE_NAME = "Extras.image";
	public static final String EXTRA_ALLOW_DELETE = "Extras.allowDelete";

	/**
	 * Result code set when the user picks delete; the activity itself deletes nothing and leaves
	 * that to the caller.
	 */
	public static final int RESULT_DELETE = Activity.RESULT_FIRST_USER;

	private ImageView imageView;
	private ProgressBar progress;
	private PhotoViewAttacher viewAttacher;

	/**
	 * Set once the preview step is over, whether it loaded or failed, so onStart goes on to the
	 * original instead of the preview.
	 */
	private boolean previewLoaded;
	private boolean originalLoaded;

	private SpiceAttachmentsSource attSource;
	private AttachmentsSource.AttachmentsSourceListener attSourceListener;

	private String preview;
	private String image;

	private DisplayImageOptions displayOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_image_attachment);

		setUpAppBar(R.id.appBar);
		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle(null);
		}

		Intent intent = getIntent();
		preview = intent.getStringExtra(EXTRA_PREVIEW_FILE_NAME);
		image = intent.getStringExtra(EXTRA_IMAGE_FILE_NAME);
		// At least one name is required; with both blank there is nothing to show, so the activity
		// fails during creation.
		if (isBlank(preview) && isBlank(image)) {
			throw new IllegalArgumentException("Must either supply a preview or image file name in intent");
		}

		imageView = (ImageView)findViewById(R.id.image);
		progress = (ProgressBar)findViewById(R.id.progress);
		// Adds zoom and pan gestures to the image view; cleanup in onDestroy releases it.
		viewAttacher = new PhotoViewAttacher(imageView);
		viewAttacher.setScaleType(ScaleType.CENTER_INSIDE);

		// Shared options for every load in this activity; SimpleBitmapDisplayer sets each bitmap
		// as soon as it is ready, with no fade.
		displayOptions = ThumbnailUtils.getDefaultOptions()
			.showImageOnLoading(null)
			.showImageOnLoading(0)
			.displayer(new SimpleBitmapDisplayer())
			.build();

		attSource = new SpiceAttachmentsSource(this, new AttachmentsSpiceManager());
		attSourceListener = new AttachmentsSource.SimpleAttachmentsSourceListener() {

			@Override
			public void onAttachmentDownloaded(AttachmentsSource source, String fileName,
					String pathToDownloadedFile) {
				// The downloaded file is loaded like a local image, so its result arrives in
				// onLoadingComplete or onLoadingFailed.
				ThumbnailUtils.loadLocalImage(DisplayImageAttachmentActivity.this, pathToDownloadedFile,
					imageView, displayOptions, DisplayImageAttachmentActivity.this);
			}

			@Override
			public void onAttachmentNotFound(AttachmentsSource source, String fileName) {
				// Marks both steps done so a later onStart will not retry, then hides the spinner
				// and reports the failure.
				previewLoaded = true;
				originalLoaded = true;
				progress.setVisibility(View.INVISIBLE);
				ProgressUtils.showError(DisplayImageAttachmentActivity.this, R.string.error_msg_download_attachment);
			}
		};

		// Only the preview starts here; the full image is handled in onStart, which runs after
		// this.
		if (isNotBlank(preview)) {
			ThumbnailUtils.loadPreview(this, preview, imageView, displayOptions, this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The listener is attached before the source starts and removed in onStop, so download
		// results reach this activity only while it is started.
		attSource.addListener(attSourceListener);
		attSource.onStart();

		if (!originalLoaded) {
			if (isNotBlank(image)) {
				// A leading slash means the image is already a local file path and needs neither
				// the cache nor a download.
				if (startsWith(image, "/")) {
					ThumbnailUtils.loadLocalImage(this, image, imageView, displayOptions, this);
				} else {
					// A cached copy also ends the preview step, since the full image takes its
					// place.
					File file = attSource.getCacheCopy(image, "image");
					if (file != null) {
						previewLoaded = true;
						ThumbnailUtils.loadLocalImage(this, file.getAbsolutePath(), imageView, displayOptions, this);
					} else {
						// if preview loaded, downloads the image in the background
						if (previewLoaded) {
							attSource.download(image, "image");
						} else {
							// Preview not shown yet: load it first, and its completion callback
							// then fetches the original.
							ThumbnailUtils.loadPreview(this, preview, imageView, displayOptions, this);
						}
					}
				}
			} else if (!previewLoaded) {
				// With no full image name the preview is the final picture, read from disk when it
				// is a path.
				if (startsWith(preview, "/")) {
					ThumbnailUtils.loadLocalImage(this, preview, imageView, displayOptions, this);
				} else {
					ThumbnailUtils.loadPreview(this, preview, imageView, displayOptions, this);
				}
			}
		}
	}


	@Override
	protected void onStop() {
		// Stops the source and detaches the listener, the reverse of onStart.
		attSource.onStop();
		attSource.removeListener(attSourceListener);

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		viewAttacher.cleanup();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_activity_display_image_attachment, menu);

		MenuItem item = menu.findItem(R.id.action_delete);
		// The delete action stays hidden unless the caller passed EXTRA_ALLOW_DELETE as true.
		item.setVisible(getIntent().getBooleanExtra(EXTRA_ALLOW_DELETE, false));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (R.id.action_delete == item.getItemId()) {
			setResult(RESULT_DELETE);
			finish();
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		if (startsWith(imageUri, "file://")) {
			previewLoaded = true;
			originalLoaded = true;
			progress.setVisibility(View.INVISIBLE);
			ProgressUtils.showError(this, R.string.error_msg_download_attachment);
		} else {
			previewLoaded = true;
			if (isNotBlank(image)) {
				File file = attSource.getCacheCopy(image, "image");
				if (file != null) {
					ThumbnailUtils.loadLocalImage(this, file.getAbsolutePath(), imageView,
						displayOptions, this);
				} else {
					attSource.download(image, "image");
				}
			} else {
				// No full image to fall back to, so the failed preview ends loading.
				progress.setVisibility(View.INVISIBLE);
				ProgressUtils.showError(this, R.string.error_msg_download_attachment);
			}
		}
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (startsWith(imageUri, "file://")) {
			previewLoaded = true;
			originalLoaded = true;
			progress.setVisibility(View.INVISIBLE);
		} else {
			previewLoaded = true;
			if (isNotBlank(image)) {
				File file = attSource.getCacheCopy(image, "image");
				if (file != null) {
					ThumbnailUtils.loadLocalImage(this, file.getAbsolutePath(), imageView,
						displayOptions, this);
				} else {
					attSource.download(image, "image");
				}
			} else {
				progress.setVisibility(View.INVISIBLE);
			}
		}
	}
}
