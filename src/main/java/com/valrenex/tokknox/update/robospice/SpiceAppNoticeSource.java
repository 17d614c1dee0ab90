/*
 * Implements AppNoticeSource by running AppUpdateStatusRequest through a SpiceManager bound to
 * AppNoticeSourceService. start must be called with a context before checkAppUpdate so the manager
 * can run requests, and stop releases it. Every outcome arrives at the single inner request
 * listener, which passes it on to each registered AppNoticeListener.
 */
package com.valrenex.tokknox.update.robospice;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.update.AppNoticeSource;
import com.valrenex.tokknox.update.robospice.model.AppUpdateStatusResult;
import com.valrenex.tokknox.update.robospice.request.AppUpdateStatusRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.LinkedList;
import java.util.List;

public class SpiceAppNoticeSource implements AppNoticeSource {

    private static final String TAG = "SpiceAppNoticeSource";

    private SpiceManager spiceMgr = new SpiceManager(AppNoticeSourceService.class);
    /**
     * This list is created on the first addListener; while it is null, no listener has been added.
     */
    private List<AppNoticeListener> listeners;
    private AppUpdateStatusRequestListener appUpdateStatusReqListener = (new AppUpdateStatusRequestListener());


    public void start(Context ctx) {
        spiceMgr.start(ctx);
    }

    public void stop() {
        spiceMgr.shouldStop();
    }

    @Override
    public void addListener(AppNoticeListener l) {
        if (l == null) {
            throw new IllegalArgumentException("Must supply the listener instance");
        }

        if (listeners == null) {
            listeners = new LinkedList<AppNoticeListener>();
        }
        // Duplicates are ignored, so each listener gets one callback per result.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    @Override
    public void removeListener(AppNoticeListener l) {
        if (l == null) {
            throw new IllegalArgumentException("Must supply the listener instance");
        }

        if (listeners != null) {
            listeners.remove(l);
        }
    }


    @Override
    public void checkAppUpdate(Context ctx) {
        AppUpdateStatusRequest appUpdateStatusReq = new AppUpdateStatusRequest(ctx);
        // Every check uses the fixed cache key "AppUpdateStatus" and the same request listener
        // instance, so results from all checks go through one dispatch path.
        spiceMgr.execute(appUpdateStatusReq, "AppUpdateStatus", -1L, appUpdateStatusReqListener);
    }


    private class AppUpdateStatusRequestListener implements RequestListener<AppUpdateStatusResult> {

        @Override
        public void onRequestFailure(SpiceException error) {
            error.printStackTrace();
            TokKnoxLog.e(TAG, "Failed to check for app update status. Exception: %s", error);

            // With no listeners the failure is only logged.
            if (listeners != null && listeners.size() > 0) {
                for (AppNoticeListener l : listeners) {
                    l.onError(error);
                }
            }
        }

        @Override
        public void onRequestSuccess(AppUpdateStatusResult result) {
            if (listeners == null || listeners.size() == 0) {
                return;
            }
            // A forced update takes precedence: if forceUpdate and optionalUpdate are both true,
            // listeners receive only onMandatoryUpdateAvailable.
            if (result.forceUpdate) {
                for (AppNoticeListener l : listeners) {
                    l.onMandatoryUpdateAvailable(SpiceAppNoticeSource.this);
                }
            } else if (result.optionalUpdate) {
                for (AppNoticeListener l : listeners) {
                    l.onOptionalUpdateAvailable(SpiceAppNoticeSource.this);
                }
            } else {
                for (AppNoticeListener l : listeners) {
                    l.onUpdateNotFound(SpiceAppNoticeSource.this);
                }
            }
        }

    }

}
