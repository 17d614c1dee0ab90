/*
 * Handles new-message intents forwarded by NewMessageBroadcastReceiver on an IntentService worker
 * thread and turns them into a status-bar notification. It re-reads the current session, then
 * picks icon, text and tap target: a generic notice when the message's org differs from the
 * session's, otherwise by alert feature, gallery group recipient, poll question or first usable
 * text attachment. It then loads the sender through a SpiceUsersSource, started in onCreate and
 * stopped in onDestroy, and waits on a latch for the callback, using the sender's name as title.
 * Finally it releases the receiver's wake lock.
 */
package com.valrenex.tokknox.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.location.MessageProtocol;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.Poll;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;

public class NewMessageHandlerService extends IntentService {

    /**
     * Every notification is posted under this one ID, so a new one replaces the one already shown.
     */
    public static final int NOTIFICATION_ID = 8000;
    private static final String TAG = "PushNotification";
    /**
     * Static and filled lazily on the first handled intent; publishNotification passes it to
     * setVibrate. Values are milliseconds alternating off and on: wait 100, vibrate 200, wait 100,
     * vibrate 500.
     */
    private static long[] VIBRATION_PATTERN;

    private UsersSource usersSource;

    public NewMessageHandlerService() {
        super("NewMsgHandlerServ");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The source lives for the whole service, so all intents handled between onCreate and
        // onDestroy share one started instance.
        usersSource = new SpiceUsersSource(this);
        ((SpiceUsersSource) usersSource).start();
    }

    @Override
    public void onDestroy() {
        ((SpiceUsersSource) usersSource).stop();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // The session is read again here because the service runs after the broadcast, on a
        // separate worker thread.
        final Session currentSession = Session.getCurrent();
        if (null != currentSession && currentSession.getOrgId() != null) {

            if (null == VIBRATION_PATTERN) {
                VIBRATION_PATTERN = new long[] { 100, 200, 100, 500 };
            }

            // A null or differing org extra falls here, giving the app name as title and the home
            // activity as target, with no sender lookup.
            if (!StringUtils.equals(intent.getStringExtra(NewMessageBroadcast.EXTRA_ORG_ID), currentSession.getOrgId())) {
                //      Message on ANOTHER Org
                //
                publishNotification(R.drawable.ic_stat_notify_msg_received, getString(R.string.appconfig_app_name),
                        getString(R.string.notification_message_on_another_org), getString(R.string.appconfig_home_activity_class));
            } else {
                //      Message on CURRENT Org
                //
                String notificationText;
                @DrawableRes int smallIconResId;
                String resultIntentClass = null;
                String recipientId = intent.getStringExtra(NewMessageBroadcast.EXTRA_MSG_RECIPIENT_ID);
                // Checked first, so an alert sent to a gallery group still gets the alert icon and
                // text.
                if (StringUtils.equals(intent.getStringExtra(NewMessageBroadcast.EXTRA_MESSAGE_FEATURE), "alert")) {
                    smallIconResId = R.drawable.ic_stat_notify_alert_msg_received;
                    notificationText = getString(R.string.notification_alert_message_received_text);
                    resultIntentClass = getString(R.string.appconfig_notification_alert_message_received_result_intent_class);
                } else if (StringUtils.equals(currentSession.getVideoGroupId(), recipientId) ||
                        StringUtils.equals(currentSession.getDocumentGroupId(), recipientId)) {
                    smallIconResId = R.drawable.ic_stat_notify_gallery_msg_received;
                    notificationText = getString(R.string.notification_gallery_message_received_text);
                    resultIntentClass = getString(R.string.appconfig_notification_gallery_message_received_result_intent_class);
                } else {
                    resultIntentClass = getString(R.string.appconfig_notification_message_received_result_intent_class);
                    String text = null;
                    Message newMsg = intent.getParcelableExtra(NewMessageBroadcast.EXTRA_MESSAGE);
                    Poll poll = newMsg.getPoll();
                    if (null != poll) {
                        // Poll
                        smallIconResId = R.drawable.ic_poll_white_24dp;
                        text = poll.getQuestion();
                        if (StringUtils.isBlank(text)) {
                            text = getString(R.string.untitled_poll);
                        }
                    } else {
                        // General Message
                        smallIconResId = R.drawable.ic_stat_notify_msg_received;
                        // Takes the first text attachment that is non-blank and not a location
                        // message; others reset text to null and the scan continues. For example,
                        // attachments [location text, "hi"] yield "hi".
                        List<Attachment> attachments = newMsg.getAttachments();
                        for (Attachment att : attachments) {
                            if (StringUtils.equalsIgnoreCase("text", att.getType())) {
                                text = att.getText();
                                if (MessageProtocol.isLocationMessage(text) || StringUtils.isBlank(text)) {
                                    text = null;
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                    // Falls back to the generic received text when no poll question or usable
                    // attachment text was found.
                    if (StringUtils.isNotBlank(text)) {
                        notificationText = text;
                    } else {
                        notificationText = getString(R.string.notification_message_received_text);
                    }
                }
                // Final copies let the anonymous listener below capture the values chosen in the
                // branches above.
                final int notifyIconResId = smallIconResId;
                final String notifyText = notificationText;
                final String notifyResultIntentClass = resultIntentClass;

                // Get the sender's information before posting notification
                //
                final CountDownLatch latch = new CountDownLatch(1);
                final String senderId = intent.getStringExtra(NewMessageBroadcast.EXTRA_MSG_SENDER_ID);
                UsersSource.UsersSourceListener usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
                    @Override
                    public void onUserLoaded(UsersSource source, User user) {
                        // The sender's formatted name becomes the notification title.
                        publishNotification(notifyIconResId, UserFormatter.formatName(user), notifyText, notifyResultIntentClass);
                        latch.countDown();
                    }

                    @Override
                    public void onUserNotFound(UsersSource source, String userId) {
                        TokKnoxLog.e(TAG, "Sender (ID: %s) of message with ID %s is not found!", senderId, intent.getStringExtra(
                                NewMessageBroadcast.EXTRA_MSG_ID));
                        latch.countDown();
                    }
                };
                try {
                    usersSource.addListener(usersSourceListener);
                    usersSource.load(senderId);
                    latch.await();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Removes the listener so later loads on the shared source do not call it again.
                usersSource.removeListener(usersSourceListener);
            }
            // Releases the wake lock that the receiver acquired through startWakefulService.
            NewMessageBroadcastReceiver.completeWakefulIntent(intent);
        } else {
            TokKnoxLog.w(TAG, "Why do I receive new message intent when there is no signed-in org?");
        }
    }

    /**
     * Builds an auto-cancelling notification with the shared vibration pattern and the default
     * notification sound when one exists. A non-null class name is resolved by reflection and
     * becomes the tap target; if the class cannot be found, the method returns without posting
     * anything.
     */
    private void publishNotification(@DrawableRes int smallIconResId, String title, String content, String resultIntentClassName) {

        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this);
        notifBuilder.setSmallIcon(smallIconResId)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo_notification_64dp)).setContentTitle(title)
                .setContentText(content).setAutoCancel(true).setVibrate(VIBRATION_PATTERN);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (null != soundUri) {
            notifBuilder.setSound(soundUri);
        }

        if (null != resultIntentClassName) {
            Class clazz = null;
            try {
                clazz = Class.forName(resultIntentClassName);
            } catch (ClassNotFoundException e) {
                TokKnoxLog.e(TAG, "Unrecognized class, exception: %s", e);
                return;
            }
            Intent resultIntent = new Intent(this, clazz);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the target's declared parent activities, so Back from the opened screen walks
            // up that stack.
            stackBuilder.addParentStack(clazz);
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT means later notifications reuse and update
            // the same pending intent.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            notifBuilder.setContentIntent(resultPendingIntent);
        }

        NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyMgr.notify(NOTIFICATION_ID, notifBuilder.build());
    }

}
