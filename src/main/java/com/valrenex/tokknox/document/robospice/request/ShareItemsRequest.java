/*
 * Shares a list of content URIs into one group by creating one new message per supported item and
 * attaching that item's content to it through a fixed sequence of multipart POST calls.
 * loadDataFromNetwork walks the URIs together with their index-paired folder paths, classifies
 * each URI with ContentType, and skips anything that is not image, video, audio or doc. For each
 * supported item, shareItem first posts to sendMessageToGroup to obtain a message id. It then may
 * post a text attachment holding the file name, and for images and videos a thumbnail, before
 * posting the item itself. Every call is decorated with session cookies and user agent, and any
 * HTTP failure or non-"OK" result throws, which abandons the rest of the batch. Importers are
 * created at most once per request object and reused across its items.
 */
package com.valrenex.tokknox.document.robospice.request;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.valrenex.tokknox.document.content.AudioImporter;
import com.valrenex.tokknox.document.content.ContentType;
import com.valrenex.tokknox.document.content.DocumentImporter;
import com.valrenex.tokknox.document.content.ImageImporter;
import com.valrenex.tokknox.document.content.VideoImporter;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okio.BufferedSink;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * This object contains all the information that is needed for the REST calls
 * that share items into the Docs group.
 */
public class ShareItemsRequest extends TokKnoxApiRequest<MessagesList>
{

	private static final String TAG = "ShareItemsRequest";

	/**
	 * Endpoint names are appended to serverBaseUrl to build each POST URL.
	 */
	private static final String SEND_TO_GROUP_API_NAME = "sendMessageToGroup";
	private static final String ADD_TEXT_ATTACHMENT_API_NAME = "addTextToMessage";
	private static final String ADD_FILE_ATTACHMENT_API_NAME = "addFileToMessage";

	private String docsGroupId;
	/**
	 * Paired by index with uris and held by reference, while uris is copied; the pairing relies on
	 * both lists keeping the order and size they had at construction.
	 */
	private List<String> sharePaths;
	private List<Uri> uris;
	private Context context;

	// These importers are lazy loaded.
	private ImageImporter imageImporter;
	private VideoImporter videoImporter;
	private AudioImporter audioImporter;
	private DocumentImporter docImporter;

	/**
	 * Constructs a new request that shares each of the given items as a new
	 * message into the Docs group.
	 * 
	 * @param context
	 *            the application context
	 * @param docsGroupId
	 *            the socialGroup ID of the Docs group
	 * @param sharePaths
	 *            the folders where the items should be shared, one per uri.
	 * @param uris
	 *            the uri to items which need to be shared.
	 */
	public ShareItemsRequest(@NonNull Context context, @NonNull String docsGroupId, @NonNull List<String> sharePaths,
			@NonNull List<Uri> uris)
	{
		// Declares MessagesList as the type this request produces.
		super(MessagesList.class);
		// Equal sizes guarantee that sharePaths.get(i) in loadDataFromNetwork stays in range for
		// every URI.
		if (uris.size() != sharePaths.size()) { throw new IllegalArgumentException(
				"Sizes of share paths and uris did not match"); }
		if (uris.size() == 0) { throw new IllegalArgumentException(
				"Must supply at least an URI corresponding to the item to be shared"); }

		// The application context is kept for the life of the request, so no shorter-lived context
		// such as an activity is held.
		this.context = context.getApplicationContext();
		this.docsGroupId = docsGroupId;
		this.sharePaths = sharePaths;
		this.uris = new ArrayList<>(uris);
	}

	/**
	 * Shares every supported item and collects the created messages.
	 */
	@Override
	public MessagesList loadDataFromNetwork() throws Exception
	{
		OkHttpClient client = getOkHttpClient();
		Gson gson = getGson();
		// Messages are added in URI order, but skipped URIs add nothing, so a result's position
		// need not match its URI's index.
		MessagesList result = new MessagesList(uris.size());
		int i = 0;
		for (Uri uri : uris)
		{
			// StringUtils.equalsIgnoreCase is null-safe, so a null type fails all four checks
			// below and the URI is logged and skipped.
			final String type = ContentType.get(context, uri);

			if (!StringUtils.equalsIgnoreCase("image", type)
					&& !StringUtils.equalsIgnoreCase("video", type)
					&& !StringUtils.equalsIgnoreCase("audio", type)
					&& !StringUtils.equalsIgnoreCase("doc", type))
			{
				// skip unsupported content
				TokKnoxLog.e(TAG, "Unknown content type of %s, skipped URI %s.", type, uri);
			}
			else
			{
				// Any exception from shareItem leaves this loop, so later URIs are not shared and
				// the messages collected so far are not returned.
				result.add(shareItem(client, gson, uri, type, sharePaths.get(i)));
			}
			// The index advances for skipped URIs too, keeping each URI aligned with its own share
			// path.
			i++;
		}
		return result;
	}

	/**
	 * Creates a message and posts its attachments in order: optional file-name text, optional
	 * thumbnail (image and video only), then the item itself. The returned Message is the last
	 * successful response, which is the message-creation response when the importer yields
	 * nothing.
	 */
	private Message shareItem(final OkHttpClient client, final Gson gson, final Uri uri, final String type,
			String path) throws Exception
	{
		// finalRequest is "0" on every call here and in the helpers, except the item upload in
		// addItem, which sends "1".
		final FormEncodingBuilder formBuilder = new FormEncodingBuilder().add("receiverGid", docsGroupId).add(
				"finalRequest", "0");
		final Request request = decorateRequest(
				new Request.Builder().url(serverBaseUrl + SEND_TO_GROUP_API_NAME).post(formBuilder.build())).build();

		// Calls run synchronously on the current thread, one after another.
		Response response = client.newCall(request).execute();
		// The body is closed before throwing so the connection is released even though the
		// response is discarded.
		if (!response.isSuccessful()) { response.body().close(); throw new IOException(String.format(
				"Unexpected HTTP %s response code %s to URL %s", request.method(), response, request.urlString())); }

		// Parse the API response and treat anything but OK as an error.
		NewMessageApiResponse result = gson.fromJson(response.body().charStream(), NewMessageApiResponse.class);
		if (!result.isSucceeded())
		{
			TokKnoxLog.e(TAG, "Failed to create new message to group with ID %s, error code: %d, error message: %s",
					docsGroupId, result.errorCode, result.errorMessage);
			throw new TokKnoxApiException(SEND_TO_GROUP_API_NAME, result.errorCode, result.errorMessage);
		}
		// This id links every later attachment call to the message just created.
		final String msgId = result.getId();
		final ContentResolver resolver = context.getContentResolver();
		if (StringUtils.equalsIgnoreCase("image", type))
		{
			if (imageImporter == null)
			{
				imageImporter = new ImageImporter(context);
			}
			// For images and videos the array holds the preview at index 0 and the main item at
			// index 1; a null array means nothing further is posted for this URI.
			Attachment.Info[] info = imageImporter.importFrom(uri);
			if (info != null)
			{
				// The name is sent as a JSON text attachment, for example "a.jpg" becomes
				// messageText {"fileName":"a.jpg"}.
				String name = info[1].getFileName();
				if (name != null)
				{
					final JSONObject json = new JSONObject().put("fileName", name);
					addMetadata(client, gson, msgId, json);
				}
				final Attachment.Info preview = info[0];
				if (preview != null)
				{
					addPreview(client, gson, msgId, resolver, uri, info[0]);
					// Deleting only after addPreview returns is possible because the file body was
					// fully sent during its synchronous call.
					if (preview.isCleanupRequired())
					{
						final File f = new File(preview.getFileName());
						if (!f.delete())
						{
							TokKnoxLog.w(TAG, "Failed to remove temprary preview file at %s", f.getAbsolutePath());
						}
					}
				}
				// The item upload response replaces the creation response as this method's result.
				result = addItem(client, gson, msgId, "image", resolver, uri, path, info[1]);
			}
		}
		else if (StringUtils.equalsIgnoreCase("video", type))
		{
			if (videoImporter == null)
			{
				videoImporter = new VideoImporter(context);
			}
			Attachment.Info[] info = videoImporter.importFrom(uri);
			if (info != null)
			{
				String name = info[1].getFileName();
				if (name != null)
				{
					final JSONObject json = new JSONObject().put("fileName", name);
					addMetadata(client, gson, msgId, json);
				}
				final Attachment.Info preview = info[0];
				if (preview != null)
				{
					addPreview(client, gson, msgId, resolver, uri, info[0]);
					if (preview.isCleanupRequired())
					{
						final File f = new File(preview.getFileName());
						if (!f.delete())
						{
							TokKnoxLog.w(TAG, "Failed to remove temprary preview file at %s", f.getAbsolutePath());
						}
					}
				}
				result = addItem(client, gson, msgId, "video", resolver, uri, path, info[1]);
			}
		}
		else if (StringUtils.equalsIgnoreCase("audio", type))
		{
			if (audioImporter == null)
			{
				audioImporter = new AudioImporter(context);
			}
			Attachment.Info[] info = audioImporter.importFrom(uri);
			if (info != null)
			{
				// Audio and doc importers are read at index 0 only, and no thumbnail is posted for
				// these types.
				String name = info[0].getFileName();
				if (name != null)
				{
					final JSONObject json = new JSONObject().put("fileName", name);
					addMetadata(client, gson, msgId, json);
				}
				result = addItem(client, gson, msgId, "audio", resolver, uri, path, info[0]);
			}
		}
		else if (StringUtils.equalsIgnoreCase("doc", type))
		{
			if (docImporter == null)
			{
				docImporter = new DocumentImporter(context);
			}
			Attachment.Info[] info = docImporter.importFrom(uri);
			if (info != null)
			{
				String name = info[0].getFileName();
				if (name != null)
				{
					final JSONObject json = new JSONObject().put("fileName", name);
					addMetadata(client, gson, msgId, json);
				}
				result = addItem(client, gson, msgId, "doc", resolver, uri, path, info[0]);

			}
		}
		return result;
	}

	/**
	 * Adds authentication cookies and, when set, the user agent to a request builder. Without
	 * cookies the request is still sent, only with a warning logged. header() replaces any
	 * existing User-Agent value, while addHeader appends the Cookie.
	 */
	private Request.Builder decorateRequest(Request.Builder builder)
	{
		final String cookiesStr = session.getAuthenticationParameters();
		if (cookiesStr != null)
		{
			builder.addHeader("Cookie", cookiesStr);
		}
		else
		{
			TokKnoxLog.w(TAG, "Request requires cookies but it is missing from the session of %s!",
					session.getUsername());
		}
		if (StringUtils.isNotBlank(userAgent))
			builder.header("User-Agent", userAgent);
		return builder;
	}

	/**
	 * Posts a "text" attachment whose messageText is the JSON string of metadata. The parsed
	 * response is checked but otherwise discarded.
	 */
	private void addMetadata(final OkHttpClient client, final Gson gson, final String msgId, final JSONObject metadata)
			throws Exception
	{
		MultipartBuilder mpBuilder = new MultipartBuilder()
				.type(MultipartBuilder.FORM)
				.addPart(
						Headers.of("Content-Disposition", "form-data; name=\"messageId\""),
						RequestBody.create(null, msgId))
				.addPart(Headers.of("Content-Disposition", "form-data; name=\"messageType\""),
						RequestBody.create(null, "text"))
				.addPart(Headers.of("Content-Disposition", "form-data; name=\"finalRequest\""),
						RequestBody.create(null, "0"))
				.addPart(Headers.of("Content-Disposition", "form-data; name=\"messageText\""),
						RequestBody.create(null, metadata.toString()));

		final Request request = decorateRequest(
				new Request.Builder().url(serverBaseUrl + ADD_TEXT_ATTACHMENT_API_NAME).post(mpBuilder.build()))
				.build();

		Response response = client.newCall(request).execute();
		if (!response.isSuccessful()) { response.body().close(); throw new IOException(String.format(
				"Unexpected HTTP %s response code %s to URL %s", request.method(), response, request.urlString())); }

		// Parse the API response and treat anything but OK as an error.
		NewMessageApiResponse result = gson.fromJson(response.body().charStream(), NewMessageApiResponse.class);
		if (!result.isSucceeded())
		{
			TokKnoxLog.e(TAG,
					"Failed to create new TEXT attachment to message with ID %s, error code: %d, error message: %s",
					msgId, result.errorCode, result.errorMessage);
			throw new TokKnoxApiException(ADD_TEXT_ATTACHMENT_API_NAME, result.errorCode, result.errorMessage);
		}
	}

	/**
	 * Posts a "thumbnail" attachment for the message. Its bytes come from the preview file when
	 * the info has a file name, or else are streamed from the source URI.
	 */
	private void addPreview(final OkHttpClient client, final Gson gson, final String msgId,
			final ContentResolver resolver, final Uri source, final Attachment.Info info) throws Exception
	{
		MultipartBuilder mpBuilder = new MultipartBuilder()
				.type(MultipartBuilder.FORM)
				.addPart(
						Headers.of("Content-Disposition", "form-data; name=\"messageId\""),
						RequestBody.create(null, msgId))
				.addPart(Headers.of("Content-Disposition", "form-data; name=\"messageType\""),
						RequestBody.create(null, "thumbnail"))
				.addPart(Headers.of("Content-Disposition", "form-data; name=\"finalRequest\""),
						RequestBody.create(null, "0"));

		// Non-positive dimensions are treated as unknown and left out of the form rather than sent
		// as 0.
		if (info.getWidth() > 0)
		{
			mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"width\""),
					RequestBody.create(null, String.valueOf(info.getWidth())));
		}
		if (info.getHeight() > 0)
		{
			mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"height\""),
					RequestBody.create(null, String.valueOf(info.getHeight())));
		}
		String format = info.getFormat();
		if (format == null)
		{
			// The default format feeds both the fileFormat field and the media type, giving
			// "image/png".
			format = "png";
		}
		mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"fileFormat\""),
				RequestBody.create(null, format));
		final String filePath = info.getFileName();
		if (filePath != null)
		{
			// The upload name is the last path segment, e.g. "/cache/p/thumb.jpg" gives
			// "thumb.jpg"; with no slash, or a trailing slash as in "/tmp/", the whole path is
			// used.
			final int pos = filePath.lastIndexOf('/');
			mpBuilder.addPart(
					Headers.of("Content-Disposition", String.format("form-data; name=\"file\"; filename=\"%s\"",
							(-1 == pos || pos >= filePath.length() - 1) ? filePath : filePath.substring(pos + 1))),
					RequestBody.create(MediaType.parse("image/" + format), new File(filePath)));
		}
		else
		{
			// Without a preview file the source content itself is streamed under the fixed name
			// dummy.png.
			mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"file\"; filename=\"dummy.png\""),
					new ContentStreamer(MediaType.parse("image/" + format), resolver.openInputStream(source)));
		}

		final Request request = decorateRequest(
				new Request.Builder().url(serverBaseUrl + ADD_FILE_ATTACHMENT_API_NAME).post(mpBuilder.build()))
				.build();

		Response response = client.newCall(request).execute();
		if (!response.isSuccessful()) { response.body().close(); throw new IOException(String.format(
				"Unexpected HTTP %s response code %s to URL %s", request.method(), response, request.urlString())); }

		// Parse the API response and treat anything but OK as an error.
		NewMessageApiResponse result = gson.fromJson(response.body().charStream(), NewMessageApiResponse.class);
		if (!result.isSucceeded())
		{
			TokKnoxLog.e(TAG,
					"Failed to create new THUMBNAIL attachment to message with ID %s, error code: %d, error message: %s",
					msgId, result.errorCode, result.errorMessage);
			throw new TokKnoxApiException(ADD_FILE_ATTACHMENT_API_NAME, result.errorCode, result.errorMessage);
		}
	}

	/**
	 * Posts the item's own content as the final attachment (finalRequest "1") into the given
	 * folder. Optional fields are added only when the importer supplied them. The parsed response
	 * is returned so shareItem can hand it back as the shared message.
	 */
	private NewMessageApiResponse addItem(final OkHttpClient client, final Gson gson, final String msgId,
			final String itemType, final ContentResolver resolver, final Uri source, String path,
			final Attachment.Info info) throws Exception
	{
		MultipartBuilder mpBuilder = new MultipartBuilder()
				.type(MultipartBuilder.FORM)
				.addPart(
						Headers.of("Content-Disposition", "form-data; name=\"messageId\""),
						RequestBody.create(null, msgId))
				.addPart(Headers.of("Content-Disposition", "form-data; name=\"messageType\""),
						RequestBody.create(null, itemType))
				.addPart(Headers.of("Content-Disposition", "form-data; name=\"finalRequest\""),
						RequestBody.create(null, "1"))
				.addPart(Headers.of("Content-Disposition", "form-data; name=\"folder\""),
						RequestBody.create(null, path));

		// Duration, tags and the positive width and height are added only when present, so absent
		// metadata produces no form field.
		if (StringUtils.isNotBlank(info.getDurationString()))
		{
			mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"duration\""),
					RequestBody.create(null, info.getDurationString()));
		}

		if (info.getWidth() > 0)
		{
			mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"width\""),
					RequestBody.create(null, String.valueOf(info.getWidth())));
		}
		if (info.getHeight() > 0)
		{
			mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"height\""),
					RequestBody.create(null, String.valueOf(info.getHeight())));
		}

		if (StringUtils.isNotBlank(info.getTags()))
		{
			mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"tags\""),
					RequestBody.create(null, info.getTags()));
		}
		String format = info.getFormat();
		MediaType mediaType;
		// A blank format is sent as "unknown" with a generic binary media type. Otherwise docs use
		// "application/" plus the format (pdf gives application/pdf), and other types use the item
		// type (video and mp4 give video/mp4).
		if (StringUtils.isBlank(format))
		{
			format = "unknown";
			mediaType = MediaType.parse("application/octet-stream");
		}
		else
		{
			if (StringUtils.equalsIgnoreCase("doc", itemType))
				mediaType = MediaType.parse("application/" + format);
			else
				mediaType = MediaType.parse(itemType + "/" + format);
		}
		String fileName = info.getFileName();
		if (StringUtils.isBlank(fileName))
		{
			// A blank importer name falls back to dummy.bin so the Content-Disposition always
			// carries a filename.
			fileName = "dummy.bin";
		}
		// The item bytes are always streamed from the source URI, not from any file the importer
		// produced.
		mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"fileFormat\""),
				RequestBody.create(null, format)).addPart(
				Headers.of("Content-Disposition", String.format("form-data; name=\"file\"; filename=\"%s\"", fileName)),
				new ContentStreamer(mediaType, resolver.openInputStream(source)));

		final Request request = decorateRequest(
				new Request.Builder().url(serverBaseUrl + ADD_FILE_ATTACHMENT_API_NAME).post(mpBuilder.build()))
				.build();

		Response response = client.newCall(request).execute();
		if (!response.isSuccessful()) { response.body().close(); throw new IOException(String.format(
				"Unexpected HTTP %s response code %s to URL %s", request.method(), response, request.urlString())); }

		// Parse the API response and treat anything but OK as an error.
		NewMessageApiResponse result = gson.fromJson(response.body().charStream(), NewMessageApiResponse.class);
		if (!result.isSucceeded())
		{
			TokKnoxLog.e(TAG,
					"Failed to create new THUMBNAIL attachment to message with ID %s, error code: %d, error message: %s",
					msgId, result.errorCode, result.errorMessage);
			throw new TokKnoxApiException(ADD_FILE_ATTACHMENT_API_NAME, result.errorCode, result.errorMessage);
		}
		return result;
	}

	/**
	 * TokKnox server response to sharing docs messages API.
	 */
	private static class NewMessageApiResponse extends Message
	{
		/**
		 * Gson fills these from the JSON fields of the same names, next to the Message fields
		 * inherited by this class.
		 */
		public String result;
		public int errorCode;
		public String errorMessage;

		public boolean isSucceeded()
		{
			// Only the exact, case-sensitive string "OK" counts as success; a missing result field
			// leaves null and fails.
			return "OK".equals(result);
		}
	}

	/**
	 * A streaming OkHttp request body that can avoid putting file content into
	 * heap memory.
	 * 
	 */
	private static class ContentStreamer extends RequestBody
	{

		private MediaType mediaType;
		/**
		 * The stream is supplied open by the caller and is read only when OkHttp writes the body
		 * during the call.
		 */
		private InputStream ins;

		public ContentStreamer(MediaType mediaType, InputStream ins)
		{
			this.ins = ins;
			this.mediaType = mediaType;
		}

		@Override
		public MediaType contentType()
		{
			return this.mediaType;
		}

		@Override
		public void writeTo(BufferedSink sink) throws IOException
		{
			// IOUtils.copy moves the data through a small buffer, so the whole content never has
			// to be held in memory at once.
			IOUtils.copy(ins, sink.outputStream());
		}
	}
}
