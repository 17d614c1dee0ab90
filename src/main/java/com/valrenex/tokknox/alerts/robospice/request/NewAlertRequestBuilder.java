/*
 * Builds a request that posts a new message to an alert group, made of a text attachment holding
 * the subject and body, plus optional calendar and audio attachments.
 */
package com.valrenex.tokknox.alerts.robospice.request;

import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.robospice.request.NewMessageRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NewAlertRequestBuilder {

    public static NewMessageRequest newInstance(
            String alertGroupId, String subject, String message, String iCal, String audioAttachmentPath, long audioDurationMs) {

        if (alertGroupId == null) {
            throw new IllegalArgumentException("Must supply the ID of the alert group");
        }

        if (subject == null) {
            throw new IllegalArgumentException("Must supply the subject");
        }

        // The duration is checked even when no audio path is given.
        if (audioDurationMs < 0) {
            throw new IllegalArgumentException("Must supply a non-negative value for audio duration ms");
        }

        // A capacity of 3 matches the most attachments that can be built: text, calendar and
        // audio.
        List<Attachment> attachments = new ArrayList<>(3);
        Attachment a = new Attachment();
        a.setType("text");
        // A null or blank message leaves only the subject line, so subject Drill with a message of
        // spaces gives "Subject: Drill" followed by a newline.
        a.setText(String.format("Subject: %s\n%s", subject, StringUtils.isNotBlank(message) ? message : ""));
        attachments.add(a);

        // Only null skips the calendar attachment, so an empty string is still sent.
        if (iCal != null) {
            a = new Attachment();
            a.setType("calendar");
            a.setText(iCal);
            attachments.add(a);
        }

        // The audio attachment carries the path as its file name, with a fixed mp4 format and the
        // given duration.
        if (audioAttachmentPath != null) {
            a = new Attachment();
            a.setType("audio");
            Attachment.Info info = new Attachment.Info();
            info.setFileName(audioAttachmentPath);
            info.setDurationMs(audioDurationMs);
            info.setFormat("mp4");
            a.setInfo(info);
            attachments.add(a);
        }
        
        return NewMessageRequest.newMessageToGroup(alertGroupId, attachments);
    }
}
