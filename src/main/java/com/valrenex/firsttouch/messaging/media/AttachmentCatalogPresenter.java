/*
 * Catalog presenter contract: it receives the list and the view, then handles taps by position.
 */
package com.valrenex.firsttouch.messaging.media;

import android.support.annotation.NonNull;

import java.util.List;

public interface AttachmentCatalogPresenter {
    void setAttachments(@NonNull List<MessageAttachment> attachments);
    void setView(@NonNull AttachmentCatalogView view);
    void onCatalogItemClicked(@NonNull AttachmentCatalogView view, int position);
}
