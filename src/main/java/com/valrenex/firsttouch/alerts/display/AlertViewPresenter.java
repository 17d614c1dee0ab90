package com.valrenex.firsttouch.alerts.display;

import android.support.annotation.NonNull;

import com.valrenex.firsttouch.alerts.model.Alert;

/**
 * This is a presenter to control an {@link AlertView}.
 */
public interface AlertViewPresenter {

    /**
     * The alert and the view must both be set before onStart, or onStart throws.
     */
    void setAlert(@NonNull Alert alert);

    void setAlertView(@NonNull AlertView view);

    void onAudioAttachmentClicked(@NonNull AlertView view);
}
