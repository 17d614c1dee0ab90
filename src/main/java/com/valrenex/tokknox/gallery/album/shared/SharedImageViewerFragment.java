package com.valrenex.tokknox.gallery.album.shared;

import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.storage.model.AttachmentsSource;
import com.valrenex.tokknox.storage.robospice.AttachmentsSpiceManager;
import com.valrenex.tokknox.storage.robospice.model.SpiceAttachmentsSource;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * A {@link Fragment fragment} sub-class that displays an image from the shared album in its viewing page.
 */
public class SharedImageViewerFragment extends Fragment implements AttachmentsSource.AttachmentsSourceListener {

	// Argument keys
	private static final String ARGS_KEY_ITEM_ID = "SharedImageViewerFrag.itemId";
	/**
	 * Keys into the fragment arguments; the image index is stored under "arg_position" instead of
	 * a constant here.
	 */
	private static final String ARGS_KEY_FILE_NAME = "SharedImageViewerFrag.fileName";
	private static final String ARGS_KEY_SENDER_ID = "SharedImageViewerFrag.senderId";
	private static final String ARGS_KEY_CAPTION = "SharedImageViewerFrag.caption";
	/**
	 * Creation time is stored as epoch milliseconds, parsed from the ISO 8601 string given to
	 * newInstance.
	 */
	private static final String ARGS_KEY_CREATION_TIME = "SharedImageViewFrag.creationTime";

	// Arguments
	private String itemId;
	private String fileName;
	private String senderId;
	private String caption;
	private DateTime creationTime;
	/**
	 * -1 marks a missing index; newInstance rejects negative values, so -1 never comes from a
	 * valid argument.
	 */
	private int imageIndex = -1;

	// Members
	private AttachmentsSource attSource;

	// UI components
	private ViewSwitcher viewSwitcher;
	private ImageView image;

	/**
	 * Factory method to construct a new {@link SharedImageViewerFragment fragment} to
	 * display the image with the supplied information.
	 * @param itemId the item ID of this image item
	 * @param fileName the file name of this image item
	 * @param senderId the ID of the user who sent this item
	 * @param caption the caption made by the sender (optional)
	 * @param creationTime the creation time in ISO 8601 format when this item created
	 * @param imageIndex the index to the given image item
	 * @return the new fragment instance
	 */
	public static SharedImageViewerFragment newInstance(@NonNull final String itemId,
		@NonNull final String fileName, @NonNull final String senderId, final String caption,
		@NonNull final String creationTime, final int imageIndex) {

		// Negative indexes are refused because -1 is read back in onCreate as missing.
		if (imageIndex < 0) {
			throw new IllegalArgumentException("Image index out of range");
		}

		final Bundle args = new Bundle();
		args.putString(ARGS_KEY_ITEM_ID, itemId);
		args.putString(ARGS_KEY_FILE_NAME, fileName);
		args.putString(ARGS_KEY_SENDER_ID, senderId);
		// Throws if the string is not parseable as a date time, before any fragment is made.
		args.putLong(ARGS_KEY_CREATION_TIME, DateTime.parse(creationTime).getMillis());
		args.putInt("arg_position", imageIndex);

		// Only put the caption if there is any non-whitespace text
		if (!StringUtils.isWhitespace(caption)) {
			args.putString(ARGS_KEY_CAPTION, caption);
		}

		final SharedImageViewerFragment frag = new SharedImageViewerFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = this.getArguments();
		if (args != null) {
			// Read the arguments
			this.itemId = args.getString(ARGS_KEY_ITEM_ID);
			this.fileName = args.getString(ARGS_KEY_FILE_NAME);
			this.senderId = args.getString(ARGS_KEY_SENDER_ID);
			this.caption = args.getString(ARGS_KEY_CAPTION);
			// A missing time key reads as 0, so creationTime is never null here and that check
			// below cannot fire.
			this.creationTime = new DateTime(args.getLong(ARGS_KEY_CREATION_TIME));
			this.imageIndex = args.getInt("arg_position", -1);
		}

		if (this.itemId == null) {
			throw new IllegalArgumentException(
				"Missing image ID from fragment arguments or saved instance state");
		}
		if (this.fileName == null) {
			throw new IllegalArgumentException(
				"Missing image name from fragment arguments or saved instance state");
		}
		if (this.senderId == null) {
			throw new IllegalArgumentException(
				"Missing sender ID from fragment arguments or saved instance state");
		}
		if (this.creationTime == null) {
			throw new IllegalArgumentException(
				"Missing creation time from fragment arguments or saved instance state");
		}
		if (-1 == this.imageIndex) {
			throw new IllegalArgumentException(
				"Missing image index from fragment arguments or saved instance state");
		}

		this.attSource = new SpiceAttachmentsSource(
			this.getActivity(), new AttachmentsSpiceManager());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
		final Bundle savedInstanceState) {

		final View layout =
			inflater.inflate(R.layout.fragment_shared_image_viewer, container, false);
		this.viewSwitcher = (ViewSwitcher) layout.findViewById(R.id.viewSwitcher);
		this.image = (ImageView) layout.findViewById(R.id.image);

		final TextView title = (TextView) layout.findViewById(R.id.title);
		// Shown as relative time with a minimum unit of one second, switching to an absolute date
		// after one week.
		title.setText(DateUtils.getRelativeDateTimeString(this.getActivity(),
				this.creationTime.getMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));

		final TextView description = (TextView) layout.findViewById(R.id.description);
		if (StringUtils.isWhitespace(this.caption)) {
			description.setVisibility(View.GONE);
		}
		else {
			description.setText(this.caption);
		}

		return layout;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the caption only if it contains non-whitespace text
		if (!StringUtils.isWhitespace(this.caption)) {
			outState.putString(ARGS_KEY_CAPTION, this.caption);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// register to listen for attachment events
		this.attSource.addListener(this);
		((SpiceAttachmentsSource) this.attSource).onStart();

		// Uses the cached copy when present and downloads only otherwise; both paths end in
		// displayImage through the listener or directly.
		final File attFile = this.attSource.getCacheCopy(this.fileName, "image");
		if (attFile != null) {
			// attachment already exist, show the image
			this.displayImage(attFile);
		}
		else {
			// attachment does not exist yet, attempt to download
			this.attSource.download(this.fileName, "image");
		}
	}

	@Override
	public void onStop() {
		((SpiceAttachmentsSource) this.attSource).onStop();
		this.attSource.removeListener(this);
		super.onStop();
	}

	// Implements AttachmentsSourceListener

	@Override
	public void onAttachmentDownloaded(final AttachmentsSource source, final String fileName,
		final String pathToDownloadedFile) {

		// display the image
		MediaScannerConnection.scanFile(this.getActivity(), new String[] {pathToDownloadedFile},
			null, null);
		this.displayImage(new File(pathToDownloadedFile));
	}

	@Override
	public void onAttachmentNotFound(final AttachmentsSource source, final String fileName) {
		if (this.viewSwitcher.getDisplayedChild() == 0) {
			// Show the image view if showing the progress bar
			this.viewSwitcher.showNext();
		}
		this.image.setImageResource(R.drawable.album_item_thumbnail_missing);
	}

	// private helper methods

	private void displayImage(final File file) {
		// Child 0 is the progress view; showNext moves to the image only once, so repeated calls
		// leave the image showing.
		if (this.viewSwitcher.getDisplayedChild() == 0) {
			// Show the image if showing the progress bar
			this.viewSwitcher.showNext();
		}

		final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.album_item_thumbnail_missing)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.displayer(new FadeInBitmapDisplayer(1000)).cacheOnDisk(true)
			.considerExifParams(true).build();
		ThumbnailUtils.getImageLoader(this.getActivity()).displayImage(
			"file://" + file.getAbsolutePath(), this.image, displayOptions);
	}

	public String getItemId() {
		return this.itemId;
	}
}
