package com.valrenex.tokknox.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Utilities for working with compressed images.
 */
public class ImageUtils {

	/**
	 * The desired width and height of user avatars.
	 */
	private static final int DESIRED_AVATAR_SIZE = 256;

	/**
	 * Log tag.
	 */
	private static final String TAG = "ImageUtils";

	/**
	 * Decodes an image from a URI, shrunk to about 256x256, and converts it into a
	 * Base-64-encoded PNG string.
	 * 
	 * @param cr The content resolver to use.
	 * @param imageUri The URI of the image.
	 * @return The Base-64-encoded PNG image, or null if the image could not be decoded.
	 * @throws FileNotFoundException Indicates that the image file is not found.
	 */
	@Nullable
	public static String getBase64Avatar(@NonNull ContentResolver cr, @NonNull Uri imageUri)
	throws FileNotFoundException
	{
		final String base64Image;
		final Bitmap bitmap = decodeFromUri(cr, imageUri, DESIRED_AVATAR_SIZE);
		if (bitmap == null) {
			TokKnoxLog.e(TAG, "Failed to decode new avatar into bitmap!");
			base64Image = null;
		} else {
			ByteArrayOutputStream byteBuffer = null;
			try {
				// Put image into buffer
				byteBuffer = new ByteArrayOutputStream(bitmap.getRowBytes() * bitmap.getHeight());
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteBuffer);

				// Encode as Base-64
				base64Image = Base64.encodeToString(byteBuffer.toByteArray(), Base64.DEFAULT);
			} finally {
				// The bitmap is recycled even if compression fails, so it must not be used after
				// this method.
				bitmap.recycle();
				IOUtils.closeQuietly(byteBuffer);
			}
		}
		return base64Image;
	}

	/**
	 * Decodes a bitmap from an image URI that is opened through a content resolver.
	 * 
	 * @param cr The content resolver to use.
	 * @param imageUri The URI of the image.
	 * @param desiredSize The maximum dimensions of the bitmap, which will be decoded
	 *   with sampling to conserve memory.
	 * 
	 * @return A decoded bitmap.
	 * 
	 * @throws FileNotFoundException The image is not valid.
	 */
	@Nullable
	public static Bitmap decodeFromUri(@NonNull ContentResolver cr, @NonNull Uri imageUri, int desiredSize)
			throws FileNotFoundException
	{
		// A zero size would make the scale division below fail.
		if (desiredSize <= 0) {
			throw new IllegalArgumentException("Must supply a positive size");
		}

		// First get the size
		InputStream inputStream = cr.openInputStream(imageUri);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeStream(inputStream, null, opts);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		// Rescale it
		int originalWidth = opts.outWidth;
		int originalHeight = opts.outHeight;
		Bitmap bitmap = null;

		// Decode as-is if no shrinking is needed
		inputStream = cr.openInputStream(imageUri);
		try {
			if (originalWidth <= desiredSize && originalHeight <= desiredSize) {
				bitmap = BitmapFactory.decodeStream(inputStream);
			} else {
				// Shrink the bitmap
				int scale;
				if (originalWidth >= originalHeight) {
					// Integer division of the longer side by the target, e.g. 1000 / 256 = 3.
					// BitmapFactory may round inSampleSize down to a power of two, giving 2 and
					// 500x500 here, so the result can exceed desiredSize.
					scale = originalWidth / desiredSize;
				} else {
					scale = originalHeight / desiredSize;
				}
				opts.inSampleSize = scale;
				opts.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
			}
		} catch (OutOfMemoryError e) {
			// Not enough memory to decode the bitmap
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		// Log the outcome
		if (bitmap == null) {
			TokKnoxLog.e(TAG, "Failed to decode URI %s into bitmap!", imageUri);
		} else {
			int newWidth = bitmap.getWidth();
			int newHeight = bitmap.getHeight();
			TokKnoxLog.i(TAG, "Size of bitmap from URI %s down from %dx%d to %dx%d.", imageUri,
					originalWidth, originalHeight, newWidth, newHeight);
		}

		return bitmap;
	}

}
