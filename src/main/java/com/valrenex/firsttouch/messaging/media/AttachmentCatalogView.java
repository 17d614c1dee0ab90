/*
 * Operations the presenter drives on the screen: replacing the shown list, showing a short
 * download message and opening a file.
 */
package com.valrenex.firsttouch.messaging.media;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.List;

public interface AttachmentCatalogView {
    void setAttachments(@NonNull List<MessageAttachment> attachments);
    void showDownloadingMessage(@NonNull String message);
    void displayAttachment(@NonNull Uri file, @NonNull String mediaType);
}
