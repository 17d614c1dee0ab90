package com.valrenex.tokknox.messaging.robospice.request;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.octo.android.robospice.request.SpiceRequest;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.media.MimeTypeUtils;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Extracts needed information including generating the thumbnail from a local
 * video file represented by the given content URI or file URI.
 * 
 * <p>
 * Unlike most requests, this request does NOT trigger a HTTP request when it's
 * executed. Rather, it finds and validates the video file specified by the
 * given URI, opens the video file, obtains various metadata, extracts a
 * thumbnail of the video, save the thumbnail to a local temporary file, and
 * return the {@link AttachmentsList} with either one or two
 * {@link Attachment}s. If there are two, the first is of type thumbnail and
 * references the newly created temporary thumbnail file. The last Attachment
 * is of type video and contains the metadata of the video.
 * 
 * <p>
 * The following limitations apply:
 * <ul>
 * <li>The video file size must not exceed 10 MB</li>
 * </ul>
 * 
 */
public class NewVideoAttachmentRequest extends SpiceRequest<AttachmentsList> {

	/**
	 * Upload checks reject any file over SIZE_LIMIT, which is 10 * 1024 * 1024 = 10,485,760 bytes.
	 */
	private static final String TAG = "NewVideoAttReq";

	/**
	 * The maximum file size allowed.
	 */
	private static final long SIZE_LIMIT = 10 * 1024 * 1024;

	/**
	 * The application context.
	 */
	private Context context;

	/**
	 * The URI of the video file to create {@link Attachment} for.
	 */
	private Uri videoUri;

	/**
	 * Prepare to generate an Attachment for the video referenced by the given
	 * URI.
	 * 
	 * @param context
	 *            An instance of Context. Must NOT be null.
	 * @param videoUri
	 *            The URI of the video file to create an Attachment for. Must NOT
	 *            be null.
	 */
	public NewVideoAttachmentRequest(Context context, Uri videoUri) {
		super(AttachmentsList.class);
		if (context == null) {
			throw new IllegalArgumentException(
					"Must supply the context instance");
		}
		if (videoUri == null) {
			throw new IllegalArgumentException(
					"Must supply the URI of the video");
		}

		// The application context is kept rather than the caller's, so the request holds no
		// reference to a short-lived component while it runs.
		this.context = context.getApplicationContext();
		this.videoUri = videoUri;
	}

	@Override
	public AttachmentsList loadDataFromNetwork() throws Exception {
		// Only content and file URIs are handled. The scheme is compared case-insensitively, so
		// "FILE" and "file" take the same path. A null scheme falls through to the exception.
		String scheme = videoUri.getScheme();
		if (StringUtils.equalsIgnoreCase(scheme, ContentResolver.SCHEME_CONTENT)) {
			return createFromContentUri();
		} else if (StringUtils.equalsIgnoreCase(scheme, ContentResolver.SCHEME_FILE)) {
			return createFromFileUri();
		} else {
			throw new UnsupportedOperationException(
					"Unsupported URI scheme of " + scheme);
		}
	}

	/**
	 * Query the content resolver to obtain relevant information about the given
	 * content URI.
	 */
	private AttachmentsList createFromContentUri() throws Exception {
		ContentResolver cr = this.context.getContentResolver();

		String path = null;
		String mimeType = null;
		String resolution = null;
		long duration = 0L;
		long size = 0L;

		// If the request is already cancelled, no query is made. The zero size then passes the
		// limit check, and the result is a video attachment with no path and no thumbnail.
		if (!isCancelled()) {
			String[] proj = { MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.RESOLUTION,
					MediaStore.Video.Media.DURATION,
					MediaStore.Video.Media.SIZE, MediaStore.Video.Media.MIME_TYPE };
			Cursor c = cr.query(this.videoUri, proj, null, null, null);
			if (c != null) {
				// If the cursor is empty, every field keeps its default. Size then stays 0 and
				// width and height stay -1.
				if (c.moveToFirst()) {
					int dataIdx = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
					int mimeTypeIdx = c.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
					path = c.getString(dataIdx);
					resolution = c.getString(c
							.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
					mimeType = c.getString(mimeTypeIdx);
					duration = c.getLong(c
							.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
					size = c.getLong(c
							.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
				}
				// The cursor is closed only on this path. An exception from getColumnIndexOrThrow
				// above skips the close.
				c.close();
			}
		}
		// A size of 0 from a missing or empty row always passes this check.
		if (size > SIZE_LIMIT) {
			TokKnoxLog.w(TAG,
					"Rejected chosen video as file size %d bytes exceeded limit of %d bytes.",
					size, SIZE_LIMIT);
			throw new UnsupportedOperationException("File size limit exceeded");
		}

		// The resolution is given as "<width>x<height>".
		int posX = (resolution != null) ? resolution
				.indexOf('x') : -1;
		// For example, "1280x720" gives posX 4, width 1280 and height 720. A resolution without an
		// 'x' gives -1 for both, while a malformed number throws NumberFormatException.
		int width = (-1 != posX) ? Integer
				.valueOf(resolution.substring(0, posX)) : -1;
		int height = (-1 != posX) ? Integer
				.valueOf(resolution.substring(posX + 1)) : -1;

		Attachment.Info info = new Attachment.Info();
		info.setWidth(width);
		info.setHeight(height);
		info.setFileName(path);
		if (mimeType != null) {
			// Prefers the MIME subtype, so "video/mp4" gives "mp4", and falls back to the whole
			// MIME type when the subtype is blank.
			String format = MimeTypeUtils.getSubType(mimeType);
			if (StringUtils.isNotBlank(format)) {
				info.setFormat(format);
			} else {
				info.setFormat(mimeType);
			}
		}
		info.setDurationMs(duration);

		Attachment att = new Attachment();
		att.setType("video");
		att.setInfo(info);

		Attachment thumbnailAtt = null;
		// A thumbnail needs a readable local path. Without one, the list carries only the video
		// attachment.
		if (path != null) {
			File tmpdir = CacheDirectoryUtils.getTemporaryFilesDirectory(this.context);
			if (tmpdir == null) {
				TokKnoxLog.w(TAG,
						"Temporary directory inaccessible. Skipped generating preview for video.");
			} else {
				int prefWidth = this.context.getResources().getDimensionPixelSize(
						R.dimen.activity_chat_preview_width);
				thumbnailAtt = generatePreview(path, tmpdir, width, height,
						prefWidth);
			}
		} else {
			// This usually happens if the content URI refers to a non-local
			// location.
			TokKnoxLog.w(TAG,
					"Failed to obtain the file path of URI %s. Probably this URI refers to a non-local location. Skip generating thumbnail.",
					this.videoUri);
		}

		// The order is fixed: when there is a thumbnail it comes first and the video comes last,
		// as the class contract states.
		AttachmentsList attList;
		if (thumbnailAtt != null) {
			attList = new AttachmentsList(2);
			attList.add(thumbnailAtt);
			attList.add(att);
		} else {
			attList = new AttachmentsList(1);
			attList.add(att);
		}

		return attList;

	}

	/**
	 * The video is already assumed to be saved locally.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private AttachmentsList createFromFileUri() throws Exception {

		String path = this.videoUri.getPath();

		File f = new File(path);
		// File.length() returns 0 for a missing file, so a bad path passes this check and fails
		// later in setDataSource.
		long size = f.length();
		if (size > SIZE_LIMIT) {
			TokKnoxLog.w(TAG,
					"Rejected chosen video as file size %d bytes exceeded limit of %d bytes.",
					size, SIZE_LIMIT);
			throw new UnsupportedOperationException("File size limit exceeded");
		}

		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(path);
		String mimeType = mmr
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
		// This throws NumberFormatException if the duration metadata is absent, because parseLong
		// rejects null.
		long duration = Long
				.parseLong(mmr
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		int width = -1;
		int height = -1;
		// Width and height stay -1 below API 14, and the Info then keeps its own defaults for
		// them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			width = Integer.valueOf(
					mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			height = Integer.valueOf(
					mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		}
		// The retriever is released only when everything above succeeds. A parse exception skips
		// the release.
		mmr.release();

		Attachment.Info info = new Attachment.Info();
		info.setFileName(path);
		// For example, "video/3gpp" becomes "3gpp". When no MIME type is reported, the format
		// defaults to "mp4".
		info.setFormat((mimeType != null) ? mimeType
				.substring(mimeType.indexOf('/') + 1) : "mp4");
		info.setDurationMs(duration);
		if (-1 != width) {
			info.setWidth(width);
		}
		if (-1 != height) {
			info.setHeight(height);
		}

		Attachment att = new Attachment();
		att.setType("video");
		att.setInfo(info);

		Attachment thumbnailAtt = null;
		File tmpdir = CacheDirectoryUtils.getTemporaryFilesDirectory(this.context);
		if (tmpdir == null) {
			TokKnoxLog.w(TAG,
					"Temporary directory inaccessible. Skipped generating preview for video.");
		} else {
			int prefWidth = this.context.getResources().getDimensionPixelSize(
					R.dimen.activity_chat_preview_width);
			thumbnailAtt = generatePreview(path, tmpdir, width, height,
					prefWidth);
		}

		AttachmentsList attList;
		if (thumbnailAtt != null) {
			attList = new AttachmentsList(2);
			attList.add(thumbnailAtt);
			attList.add(att);
		} else {
			attList = new AttachmentsList(1);
			attList.add(att);
		}

		return attList;
	}

	/**
	 * Returns null when the thumbnail or its scaled copy cannot be made. Any I/O failure while
	 * creating the temp file is thrown instead.
	 */
	private static Attachment generatePreview(String videoPath, File tmpdir,
			int width, int height, int prefWidth) throws Exception {
		Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath,
				MediaStore.Video.Thumbnails.MINI_KIND);
		if (thumbnail == null) {
			TokKnoxLog.e(TAG,
					"Failed to create video thumbnail from video file at %s!",
					videoPath);
			return null;
		}
		int w;
		int h;
		// The longer side is scaled to prefWidth and the aspect ratio is kept. For example,
		// 1280x720 with prefWidth 200 gives 200x112. Unknown dimensions give a square.
		if ((-1 != width) && (-1 != height)) {
			if (width > height) {
				w = prefWidth;
				h = (int) ((float) prefWidth * height / width);
			} else if (width < height) {
				w = (int) ((float) prefWidth * width / height);
				h = prefWidth;
			} else {
				w = prefWidth;
				h = prefWidth;
			}
		} else {
			w = prefWidth;
			h = prefWidth;
		}
		Bitmap preview = Bitmap.createScaledBitmap(thumbnail, w, h, false);
		if (preview == null) {
			thumbnail.recycle();
			TokKnoxLog.e(TAG,
					"Failed to create preview image from video thumbnail!");
			return null;
		}

		// The UTC timestamp prefix, such as "20240101T120000-", makes the temp files sort by
		// creation time. createTempFile still guarantees a unique name.
		SimpleDateFormat df = new SimpleDateFormat(
				"yyyyMMdd'T'HHmmss-", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		String prefix = df.format(new Date());
		File f = File.createTempFile(prefix, null, tmpdir);
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(f));
			preview.compress(Bitmap.CompressFormat.PNG, 100, out);

			Attachment.Info previewInfo = new Attachment.Info();
			previewInfo.setFileName(f.getAbsolutePath());
			previewInfo.setWidth(preview.getWidth());
			previewInfo.setHeight(preview.getHeight());
			previewInfo.setFormat("png");
			// The thumbnail file is temporary, so it is flagged for deletion by whoever consumes
			// the attachment.
			previewInfo.setCleanupRequired(true);

			Attachment previewAtt = new Attachment();
			previewAtt.setType("thumbnail");
			previewAtt.setInfo(previewInfo);
			return previewAtt;
		} finally {
			// Both bitmaps are recycled and the stream is closed on every exit, including when
			// compress throws.
			preview.recycle();
			thumbnail.recycle();
			IOUtils.closeQuietly(out);
		}

	}

}
