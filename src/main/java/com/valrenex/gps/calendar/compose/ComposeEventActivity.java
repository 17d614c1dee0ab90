/*
 * Extends a base compose-event screen with opponent and uniform fields that offer autocomplete
 * suggestions, and supplies the editor that drives it. RoboGuice injects the views during
 * super.onCreate, after which both fields start suggesting from the first typed character. The
 * editor is a FirstTouchEventComposer taken from the injector; through the
 * FirstTouchEventInputForm methods it reads and writes the two fields, replaces their suggestion
 * history and shows or hides their shared section.
 */
package com.valrenex.gps.calendar.compose;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.valrenex.firsttouch.calendar.edit.EventEditor;
import com.valrenex.gps.R;
import com.valrenex.gps.calendar.edit.FirstTouchEventInputForm;

import java.util.List;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;

public class ComposeEventActivity extends com.valrenex.firsttouch.calendar.compose.ComposeEventActivity
        implements FirstTouchEventInputForm {

    /**
     * Bound by injection, so null until super.onCreate has run.
     */
    @InjectView(R.id.uniform) private AutoCompleteTextView uniform;
    private ArrayAdapter<String> uniformAdapter;
    @InjectView(R.id.opponent) private AutoCompleteTextView opponent;
    private ArrayAdapter<String> opponentAdapter;

    @InjectView(R.id.opponentAndUniformSection) private View opponentAndUniformSection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Have to call super.onCreate() first so the injector can do it's thing.
        super.onCreate(savedInstanceState);

        // A threshold of 1 shows suggestions as soon as one character is typed.
        opponent.setThreshold(1);
        uniform.setThreshold(1);
    }

    @Override
    @NonNull
    protected EventEditor createEventEditor() {
        return RoboGuice.getInjector(this).getInstance(FirstTouchEventComposer.class);
    }

    @Override
    @Nullable
    public String getOpponent() {
        // An empty field yields an empty string.
        return opponent.getText().toString();
    }

    @Override
    public void setOpponent(@Nullable String opponent) {
        this.opponent.setText(opponent);
    }

    @Override
    public void setOpponentHistory(@NonNull List<String> opponents) {
        // The adapter is created and attached on the first call; later calls clear and refill the
        // same adapter, so the view never needs a new one.
        if(opponentAdapter == null) {
            opponentAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
            opponent.setAdapter(opponentAdapter);
        } else {
            opponentAdapter.clear();
        }

        opponentAdapter.addAll(opponents);
        opponentAdapter.notifyDataSetChanged();
    }

    @Override
    public void setOpponentEditable(boolean editable) {
        // Opponent and uniform share one section, so hiding either hides both, and whichever of
        // setOpponentEditable or setUniformEditable is called last decides visibility.
        opponentAndUniformSection.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    @Override
    @Nullable
    public String getUniform() {
        return uniform.getText().toString();
    }

    @Override
    public void setUniform(@Nullable String uniform) {
        this.uniform.setText(uniform);
    }

    @Override
    public void setUniformHistory(@NonNull List<String> uniforms) {
        // Same lazy create-then-refill handling as the opponent history.
        if(uniformAdapter == null) {
            uniformAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
            uniform.setAdapter(uniformAdapter);
        } else {
            uniformAdapter.clear();
        }

        uniformAdapter.addAll(uniforms);
        uniformAdapter.notifyDataSetChanged();
    }

    @Override
    public void setUniformEditable(boolean editable) {
        opponentAndUniformSection.setVisibility(editable ? View.VISIBLE : View.GONE);
    }
}
