/*
 * Extends the event input form with opponent and uniform fields: their values, whether they can be
 * edited, and lists of earlier values. FirstTouchEventEditor sets editability and clears the
 * fields on category change, and reads the values in createEvent.
 */
package com.valrenex.gps.calendar.edit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.firsttouch.calendar.edit.EventInputForm;

import java.util.List;

public interface FirstTouchEventInputForm extends EventInputForm {

    void setOpponentHistory( @NonNull List<String> values );

    void setUniformHistory( @NonNull List<String> values );

    void setOpponentEditable( boolean isEditable );

    void setUniformEditable( boolean isEditable );

    /**
     * Passing null clears the field, as the editor does when it locks it.
     */
    void setOpponent( @Nullable String opponent );

    @Nullable
    String getOpponent();

    void setUniform( @Nullable String uniform );

    @Nullable
    String getUniform();
}
