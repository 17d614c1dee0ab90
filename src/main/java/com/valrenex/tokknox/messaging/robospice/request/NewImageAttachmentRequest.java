/*
 * Builds the two attachments for a picked image entirely on the device. The caller's URI is copied
 * into the app's temporary directory, and a bounds-only decode gives the image's size. A
 * down-sampled decode is then scaled into a PNG thumbnail, and both files are wrapped as
 * attachments. Every step that creates a file also owns deleting it until the file is handed on.
 * copyImage removes its own partial copy, generatePreview removes its own PNG, and
 * loadDataFromNetwork removes the copy if the thumbnail fails. The two private helpers give the
 * temporary files timestamped names and delete them without throwing.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.octo.android.robospice.request.SpiceRequest;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;

/**
 * Prepares an image, represented by the given content URI or file URI, to be
 * attached to a new message.
 * 
 * <p>
 * Unlike most requests, this request does NOT trigger a HTTP request when it's
 * executed. Rather, it copies the image into a local temporary file, obtains
 * its dimensions, generates a PNG thumbnail of it into another local temporary
 * file, and returns an {@link AttachmentsList} with exactly two
 * {@link Attachment}s. The first is of type thumbnail and references the
 * thumbnail file. The second is of type image and references the copy of the
 * image.
 * 
 * <p>
 * Both files are flagged for clean-up, so whoever consumes the attachments is
 * expected to delete them once they are sent or discarded. The source image
 * itself is never modified or deleted.
 * 
 */
public class NewImageAttachmentRequest extends SpiceRequest<AttachmentsList> {

	/**
	 * Log tag used both for the success message and for failed deletions.
	 */
	private static final String TAG = "NewImageAttReq";

	/**
	 * The application context.
	 */
	private Context context;

	/**
	 * The URI of the image to create {@link Attachment}s for.
	 */
	private Uri imageUri;

	/**
	 * The file extension of the image, such as "jpg" or "png". It becomes the
	 * format of the image attachment.
	 */
	private String extension;

	/**
	 * Prepare to generate Attachments for the image referenced by the given
	 * URI.
	 * 
	 * @param context
	 *            An instance of Context. Must NOT be null.
	 * @param imageUri
	 *            The URI of the image to create Attachments for. Must NOT be
	 *            null.
	 * @param extension
	 *            The file extension of the image, without the dot, e.g. "jpg".
	 *            Must NOT be null.
	 */
	public NewImageAttachmentRequest(Context context, Uri imageUri, String extension) {
		// Each argument is checked eagerly, so a missing value fails in the caller's thread
		// instead of inside the spice service.
		super(AttachmentsList.class);
		if (context == null) {
			throw new IllegalArgumentException(
					"Must supply the context instance");
		}
		if (imageUri == null) {
			throw new IllegalArgumentException(
					"Must supply the URI of the image");
		}
		if (extension == null) {
			throw new IllegalArgumentException(
					"Must supply the file extension of the image");
		}

		// The application context is kept rather than the caller's, so the request holds no
		// reference to a short-lived component while it runs.
		this.context = context.getApplicationContext();
		this.imageUri = imageUri;
		this.extension = extension;
	}

	@Override
	public AttachmentsList loadDataFromNetwork() throws Exception {
		// This runs before any file is created, so a missing directory leaves nothing to clean up.
		File tmpdir = CacheDirectoryUtils.getTemporaryFilesDirectory(this.context);
		if (tmpdir == null) {
			throw new IOException("Temporary files directory not accessible!");
		}

		// The image is copied first, so the attachment keeps working even if the source is
		// removed, and so removing the attachment never deletes the user's own file.
		File imageFile = copyImage(this.context.getContentResolver(),
				this.imageUri, tmpdir, this.extension);

		// Staying null after the try means some step failed; the finally block relies on this to
		// decide whether to delete the copy.
		Attachment thumbnailAtt = null;
		int width;
		int height;
		try {
			// Bounds-only pass: nothing is allocated, only outWidth and outHeight are filled.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
			// BitmapFactory reports -1 here when the file is not a readable image, so the check
			// below also rejects non-image content.
			width = options.outWidth;
			height = options.outHeight;
			if (width <= 0 || height <= 0) {
				throw new IOException("Image at " + this.imageUri + " cannot be decoded!");
			}

			// The dimension resource is converted to pixels for the current screen density, so the
			// thumbnail size depends on the device.
			int prefWidth = this.context.getResources().getDimensionPixelSize(
					R.dimen.activity_chat_preview_width);
			thumbnailAtt = generatePreview(imageFile, tmpdir, width, height,
					prefWidth);
		} finally {
			// On any failure no attachment references the copy, so nobody else would delete it.
			if (thumbnailAtt == null) {
				deleteQuietly(imageFile);
			}
		}

		Attachment.Info info = new Attachment.Info();
		info.setFileName(imageFile.getAbsolutePath());
		info.setFormat(this.extension);
		// These are the full image's dimensions, while the thumbnail attachment carries its own
		// scaled size.
		info.setWidth(width);
		info.setHeight(height);
		// The copy is temporary, so it is flagged for deletion by whoever consumes the
		// attachment.
		info.setCleanupRequired(true);

		Attachment att = new Attachment();
		att.setType("image");
		att.setInfo(info);

		// The order is fixed: the thumbnail comes first and the image last, as the class
		// contract states.
		AttachmentsList attList = new AttachmentsList(2);
		attList.add(thumbnailAtt);
		attList.add(att);

		TokKnoxLog.i(TAG, "Prepared image %s (%dx%d) from URI %s.",
				imageFile.getAbsolutePath(), width, height, this.imageUri);

		return attList;
	}

	/**
	 * Copies the content of the given URI into a new temporary file whose name
	 * ends with the given extension. A partly written file is deleted when the
	 * copy fails.
	 */
	private static File copyImage(ContentResolver cr, Uri source, File tmpdir,
			String extension) throws IOException {
		// createTempFile creates an empty file at once, which is why the copied flag is needed to
		// delete it on any later failure.
		File f = File.createTempFile(createFileNamePrefix(), "." + extension, tmpdir);
		boolean copied = false;
		InputStream ins = null;
		OutputStream out = null;
		try {
			// The ContentResolver opens both content and file URIs, and it may return null instead
			// of throwing.
			ins = cr.openInputStream(source);
			if (ins == null) {
				throw new IOException("Failed to open image at " + source);
			}
			out = new BufferedOutputStream(new FileOutputStream(f));
			IOUtils.copy(ins, out);
			// Closed here rather than quietly, so a failure to flush the last bytes is not
			// missed.
			out.close();
			copied = true;
		} finally {
			// closeQuietly swallows every error here, including one from closing out a second time
			// after success.
			IOUtils.closeQuietly(ins);
			IOUtils.closeQuietly(out);
			if (!copied) {
				deleteQuietly(f);
			}
		}
		return f;
	}

	/**
	 * Decodes a down-sampled copy of the image and saves it as a PNG file no
	 * larger than prefWidth on either side. The aspect ratio is kept, and
	 * images that already fit are not enlarged.
	 */
	private static Attachment generatePreview(File imageFile, File tmpdir,
			int width, int height, int prefWidth) throws Exception {
		int w;
		int h;
		// The longer side is scaled to prefWidth. For example, 4000x3000 with prefWidth 200
		// gives 200x150.
		if (width <= prefWidth && height <= prefWidth) {
			w = width;
			h = height;
		} else if (width >= height) {
			w = prefWidth;
			h = Math.max(1, (int) ((float) prefWidth * height / width));
		} else {
			w = Math.max(1, (int) ((float) prefWidth * width / height));
			h = prefWidth;
		}

		// Decodes at the largest power-of-two sample size that still leaves at least w x h
		// pixels, so a large photo never has to be decoded at full size.
		int sampleSize = 1;
		// A trace for 4000x3000 to 200x150: the size goes 2, 4, 8, 16, and stops because 4000/32 =
		// 125 < 200. The image is decoded at about 250x187 with sampleSize 16 and then scaled
		// down.
		while (width / (sampleSize * 2) >= w && height / (sampleSize * 2) >= h) {
			sampleSize *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap decoded;
		try {
			decoded = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
		} catch (OutOfMemoryError e) {
			throw new IOException("Not enough memory to decode image at " + imageFile.getAbsolutePath());
		}
		// decodeFile returns null rather than throwing when the data cannot be decoded.
		if (decoded == null) {
			throw new IOException("Failed to decode image at " + imageFile.getAbsolutePath());
		}

		Bitmap preview = null;
		File f = null;
		OutputStream out = null;
		Attachment previewAtt = null;
		try {
			// The true argument asks for filtered scaling, which gives a smoother thumbnail than
			// nearest-pixel sampling.
			preview = Bitmap.createScaledBitmap(decoded, w, h, true);
			f = File.createTempFile(createFileNamePrefix(), ".png", tmpdir);
			out = new BufferedOutputStream(new FileOutputStream(f));
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			if (!preview.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				throw new IOException("Failed to write preview image to " + f.getAbsolutePath());
			}
			// The stream is closed explicitly so that an error while flushing the PNG fails the
			// request rather than leaving a truncated file.
			out.close();

			Attachment.Info previewInfo = new Attachment.Info();
			previewInfo.setFileName(f.getAbsolutePath());
			previewInfo.setWidth(preview.getWidth());
			previewInfo.setHeight(preview.getHeight());
			previewInfo.setFormat("png");
			// The thumbnail file is temporary, so it is flagged for deletion by whoever consumes
			// the attachment.
			previewInfo.setCleanupRequired(true);

			// previewAtt is assigned only once the file is complete, and the finally block treats
			// a null value as failure.
			previewAtt = new Attachment();
			previewAtt.setType("thumbnail");
			previewAtt.setInfo(previewInfo);
			return previewAtt;
		} finally {
			IOUtils.closeQuietly(out);
			if (previewAtt == null && f != null) {
				deleteQuietly(f);
			}
			// createScaledBitmap returns the same instance when no scaling is needed, so that
			// bitmap is recycled only once.
			if (preview != null && preview != decoded) {
				preview.recycle();
			}
			// Both bitmaps are released even on success, because only the PNG file is needed after
			// this method.
			decoded.recycle();
		}
	}

	/**
	 * The UTC timestamp prefix, such as "20240101T120000-", makes the temp files
	 * sort by creation time. createTempFile still guarantees a unique name.
	 */
	private static String createFileNamePrefix() {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat df = new SimpleDateFormat(
				"yyyyMMdd'T'HHmmss-", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(new Date());
	}

	/**
	 * A file that is already gone is skipped. A failed delete is only logged, so cleanup never
	 * hides the exception that led to it.
	 */
	private static void deleteQuietly(File f) {
		if (f.exists() && !f.delete()) {
			TokKnoxLog.w(TAG, "Failed to remove temporary file %s!", f.getAbsolutePath());
		}
	}

}
