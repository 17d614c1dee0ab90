/*
 * Turns a tapped attachment into a file to open. A file that is already downloaded is shown at
 * once; otherwise a toast appears and a download starts, and its completion is routed back to the
 * view. Only the most recent request is honoured, tracked by a request id that survives state
 * saving. The downloader's listener is attached only between onStart and onStop.
 */
package com.valrenex.firsttouch.messaging.media;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.firsttouch.messaging.R;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.media.MediaDownloader;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AttachmentCatalogPresenterImpl implements AttachmentCatalogPresenter, ActivityLifeCycleListener,
        MediaDownloader.Listener {
    private List<MessageAttachment> attachments;

    private AttachmentCatalogView view;

    /**
     * -1 means no request is pending; any other value is the id of the download whose result
     * should be shown.
     */
    private long lastRequestId;

    private final MediaDownloader downloader;

    private final String downloadingMessage;

    private static final String STATE_KEY_LAST_REQUEST_ID = "AttCatPresenterImpl.StateKey.lastReqId";

    @Inject
    public AttachmentCatalogPresenterImpl(@NonNull Context context, @NonNull MediaDownloader downloader) {
        this.lastRequestId = -1L;
        this.downloader = downloader;
        this.downloadingMessage = context.getString(R.string.progress_msg_download_media);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        downloader.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            lastRequestId = savedInstanceState.getLong(STATE_KEY_LAST_REQUEST_ID, -1L);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        downloader.onSaveInstanceState(outState);
        outState.putLong(STATE_KEY_LAST_REQUEST_ID, lastRequestId);
    }

    @Override
    public void onStart() {
        // The listener is set before start and cleared after stop, so completions arrive only
        // while started.
        downloader.setListener(this);
        downloader.onStart();
    }

    @Override
    public void onStop() {
        downloader.onStop();
        downloader.setListener(null);
    }

    @Override
    public void setAttachments(@NonNull List<MessageAttachment> attachments) {
        this.attachments = attachments;
        if (view != null) {
            view.setAttachments(attachments);
        }
    }

    @Override
    public void setView(@NonNull AttachmentCatalogView view) {
        this.view = view;
        // Whichever order setAttachments and setView are called in, the list ends up in the view.
        if (attachments != null) {
            view.setAttachments(attachments);
        }
    }

    @Override
    public void onCatalogItemClicked(@NonNull AttachmentCatalogView view, int position) {
        String mediaFileName = attachments.get(position).getMediaFileName();
        String mediaType = attachments.get(position).getMediaType();

        // If the file name or the type is blank, the tap does nothing.
        if (StringUtils.isNoneBlank(mediaFileName, mediaType)) {
            Uri file = downloader.getDownloadedFile(mediaFileName, mediaType);
            if (file != null) {
                onDownloadCompleted(lastRequestId, file, mediaType + "/*");
            } else {
                view.showDownloadingMessage(downloadingMessage);
                lastRequestId = downloader.download(mediaFileName, mediaType);
            }

        }
    }

    @Override
    public void onDownloadCompleted(long requestId, @NonNull Uri file, @NonNull String mediaType) {
        // Results of superseded requests are dropped, for example an older tap's download that
        // finishes after a newer tap has started another.
        if (requestId == lastRequestId) {
            view.displayAttachment(file, mediaType);
            lastRequestId = -1;
        }
    }
}
