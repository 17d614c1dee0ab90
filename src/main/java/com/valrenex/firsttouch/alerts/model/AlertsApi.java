/*
 * Declares the alert write operations: send, clear a sticky alert, delete, and mark messages read
 * or unread. Each operation returns a request token whose type the matching listener callbacks
 * also take, so results can be matched to the request that caused them. The token types are
 * Parcelable, so a caller can keep them in a Bundle across recreation and pass them to the paired
 * cancel method. SimpleListener supplies empty callbacks to override selectively.
 */
package com.valrenex.firsttouch.alerts.model;

import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.Set;

public interface AlertsApi {

    /**
     * Every token carries the org id, so a listener knows which org a result belongs to.
     */
    interface RequestToken extends Parcelable {
        String getOrgId();
    }

    interface SendRequestToken extends RequestToken {
        String getAlertGroupId();
        String getSubject();
        String getMessage();
        String getStickyUrl();
        /**
         * The name is fully qualified because this package has its own Attachment type, which
         * Alert uses; a send takes the messaging model's attachments instead.
         */
        List<com.valrenex.tokknox.messaging.model.Attachment> getAttachments();
    }

    /**
     * Delete and read-status tokens hold sets, so one request covers several messages and
     * duplicate ids collapse into one.
     */
    interface DeleteRequestToken extends RequestToken {
        Set<String> getMessageIds();
    }

    interface UpdateReadStatusRequestToken extends RequestToken {
        Set<String> getMessageIds();
        boolean isRead();
    }

    interface Listener {

        void onAlertSent(@NonNull AlertsApi source,
                         @NonNull SendRequestToken request,
                         @NonNull Alert alert);

        void onAlertFailedToSend(@NonNull AlertsApi source,
                                 @NonNull SendRequestToken request,
                                 Exception e);

        /**
         * Clearing a sticky alert has no token type of its own; its callbacks carry the base
         * RequestToken returned by clearStickyAlert.
         */
        void onStickyAlertCleared(@NonNull AlertsApi source,
                                 @NonNull RequestToken request);

        void onStickyAlertFailedToClear(@NonNull AlertsApi source,
                                        @NonNull RequestToken request,
                                        Exception e);

        /**
         * The succeeded set is reported apart from the request, so a caller can compare it with
         * getMessageIds to find the ids that were not deleted.
         */
        void onAlertsDeletionResult(@NonNull AlertsApi source,
                                    @NonNull DeleteRequestToken request,
                                    @NonNull Set<String> succeeded);

        void onAlertsDeletionError(@NonNull AlertsApi source,
                                    @NonNull DeleteRequestToken request,
                                    Exception e);

        void onAlertsReadStatusUpdated(@NonNull AlertsApi source,
                                @NonNull UpdateReadStatusRequestToken request,
                                @NonNull Set<String> messageIds);

        /**
         * Unlike the other failure callbacks, this one carries no exception, only the affected
         * message ids.
         */
        void onAlertsReadStatusFailedToUpdate(@NonNull AlertsApi source,
                                @NonNull UpdateReadStatusRequestToken request,
                                @NonNull Set<String> messageIds);
    }

    class SimpleListener implements Listener {

        @Override
        public void onAlertSent(@NonNull AlertsApi source, @NonNull SendRequestToken request, @NonNull Alert alert) {}

        @Override
        public void onAlertFailedToSend(@NonNull AlertsApi source, @NonNull SendRequestToken request, Exception e) {}

        @Override
        public void onStickyAlertCleared(@NonNull AlertsApi source, @NonNull RequestToken request) {}

        @Override
        public void onStickyAlertFailedToClear(@NonNull AlertsApi source, @NonNull RequestToken request,  Exception e) {}

        @Override
        public void onAlertsDeletionResult(@NonNull AlertsApi source,
                                    @NonNull DeleteRequestToken request,
                                    @NonNull Set<String> succeeded) {}

        @Override
        public void onAlertsDeletionError(@NonNull AlertsApi source,
                                   @NonNull DeleteRequestToken request,
                                   Exception e) {}

        @Override
        public void onAlertsReadStatusUpdated(@NonNull AlertsApi source,
                                              @NonNull UpdateReadStatusRequestToken request,
                                              @NonNull Set<String> messageIds) {}

        @Override
        public void onAlertsReadStatusFailedToUpdate(@NonNull AlertsApi source,
                                                     @NonNull UpdateReadStatusRequestToken request,
                                                     @NonNull Set<String> messageIds) {}
    }

    void addListener(@NonNull Listener listener);
    void removeListener(@NonNull Listener listener);

    SendRequestToken sendAlert(@NonNull String groupId, String subject, String message, String stickyUrl, List<com.valrenex.tokknox.messaging.model.Attachment> attachments);

    void cancelSendAlert(@NonNull SendRequestToken requestToken);

    RequestToken clearStickyAlert(@NonNull String messageId);

    void cancelClearStickyAlert(@NonNull RequestToken requestToken);

    DeleteRequestToken deleteAlerts(@NonNull Set<String> messageIds);

    void cancelDeleteAlerts(@NonNull DeleteRequestToken requestToken);

    @NonNull UpdateReadStatusRequestToken updateMessageReadStatus(@NonNull Set<String> messageIds, boolean isRead);

    void cancelUpdateMessageReadStatus(@NonNull UpdateReadStatusRequestToken requestToken);
}
