/*
 * Defines a source that checks for app updates and reports one of three update outcomes, or an
 * error, to registered listeners.
 */
package com.valrenex.tokknox.update;

import android.content.Context;

public interface AppNoticeSource {

    interface AppNoticeListener {
        void onMandatoryUpdateAvailable(AppNoticeSource source);
        void onOptionalUpdateAvailable(AppNoticeSource source);
        void onUpdateNotFound(AppNoticeSource source);
        void onError(Exception e);
    }

    void addListener(AppNoticeListener l);

    void removeListener(AppNoticeListener l);

    void checkAppUpdate(Context ctx);

}
