/*
 * Broadcast receiver that scans incoming SMS messages for a fixed phrase and passes the number
 * that follows it to a listener. On KitKat and later it reads the messages through the Telephony
 * helper; on earlier versions it rebuilds them from the raw PDUs in the intent extras. The owner
 * sets its registered flag around registerReceiver and unregisterReceiver; this class never
 * changes the flag itself.
 */
package com.valrenex.firsttouch.registration.common.verify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.telephony.SmsMessage;

import org.apache.commons.lang3.StringUtils;

public class RegistrationCodeDetector extends BroadcastReceiver {
    /**
     * Matched case-insensitively, and the code is taken as everything after it up to the end of
     * the body.
     */
    private static final String HINT = "Your First Touch code is ";


    private final Listener listener;
    private boolean registered;


    public RegistrationCodeDetector(@NonNull Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = null;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        } else {
            Bundle bundle = intent.getExtras();
            if ( bundle != null ) {
                try {
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    if (pdus != null) {
                        messages = new SmsMessage[pdus.length];
                        // Each PDU becomes one SmsMessage at the same index. Any failure, such as
                        // a bad cast, drops every message in this broadcast.
                        for (int i = pdus.length - 1; i >= 0; --i) {
                            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    messages = null;
                }
            }
        }

        if( messages != null ) {
            // Null entries are skipped. Only the first message containing the hint is used,
            // because the loop breaks after it whether or not its code is valid. For example,
            // "your first touch code is 482913" yields "482913" and notifies the listener, while
            // "...is 482913." fails parsing and nothing is sent.
            for( SmsMessage message : messages ) {
                if( message == null )
                    continue;

                String msgBody = message.getMessageBody();
                int ix = StringUtils.indexOfIgnoreCase(msgBody, HINT);
                if( ix >= 0 ) {
                    String code = msgBody.substring( ix + HINT.length() );
                    if( validateCodeFormat(code) ) {
                        listener.onCodeDetected(code);
                    }
                    break;
                }
            }
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }


    /**
     * Accepts exactly what Integer.parseInt accepts: an optional sign and digits that fit in an
     * int. Spaces, trailing text or an out-of-range value fail. Leading zeros survive because the
     * original string, not the parsed number, is passed on.
     */
    private static boolean validateCodeFormat(String code) {
        boolean valid;
        try {
            Integer.parseInt(code);
            valid = true;
        } catch (Exception e) {
            e.printStackTrace();
            valid = false;
        }

        return valid;
    }

    public interface Listener {
        void onCodeDetected(@NonNull String verificationCode);
    }
}
