/*
 * A preference that opens a dialog with a grid of colour swatches from the calendar_colors array
 * and reports a newly chosen colour. The adapter holds the swatch colours and the position that
 * shows the check mark. The preference keeps two positions: the one in effect when the dialog
 * opened and the one tapped since then, and compares them when the dialog closes. Callers set the
 * starting colour with setCurrentColor and register an OnColorSelectedListener. Both positions are
 * saved and restored with the view state, so a recreated dialog keeps its pending choice.
 */
package com.valrenex.tokknox.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.valrenex.tokknox.R;

public class CalendarColorPreference extends DialogPreference implements View.OnClickListener {

    /**
     * Called only when the dialog is confirmed and the chosen position differs from the original
     * one.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(CalendarColorPreference pref, int newColor);
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>>>>SAVED STATE<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
    private static class SavedState extends BaseSavedState {

        /**
         * Needed to rebuild the state from a parcel. The Parcel constructor must read the fields
         * in the same order that writeToParcel writes them.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int i) {
                return new SavedState[i];
            }
        };

        private int originalSelection;
        private int newSelection;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);

            originalSelection = source.readInt();
            newSelection      = source.readInt();
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(originalSelection);
            dest.writeInt(newSelection);
        }
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>COLOR SAMPLE ADAPTER<<<<<<<<<<<<<<<<<<<<<<<<<<
    private class ColorSampleAdapter extends BaseAdapter {

        /**
         * selection is the position drawn with the check mark; it is 0 until set.
         */
        private int          selection;
        private int[]        theColors;

        /**
         * Each swatch button gets the id position + ID_OFFSET so that a click can be mapped back
         * to its position: position 3 gets id 12348, and 12348 - 12345 gives 3.
         */
        private final static int ID_OFFSET = 12345;

        public ColorSampleAdapter(int[] colors) {
            theColors = colors;
        }

        /**
         * Returns the new position, or -1 when the tapped swatch was already selected, in which
         * case nothing is redrawn.
         */
        public int setSelection(View v) {
            int newSelection = v.getId() - ID_OFFSET;
            int selection    = -1;
            if (newSelection != this.selection) {
                this.selection = newSelection;
                notifyDataSetChanged();
                selection = this.selection;
            }
            return selection;
        }

        public void setSelection(int pos) {
            selection = pos;
            notifyDataSetChanged();
        }

        /**
         * A linear search for the first position holding color; if nothing matches, the first
         * swatch is selected. With colours {A, B, C} and color B it returns 1; with a colour not
         * in the array it returns 0.
         */
        public int setSelectedColor(int color) {
            int  pos   = 0;
            int  size  = getCount();
            boolean found = false;

            while (!found && (pos < size)) {
                if (color == (Integer)getItem(pos)) {
                    found = true;
                }
                else {
                    ++pos;
                }
            }

            if (found) {
                selection = pos;
            }
            else {
                selection = 0;
            }

            notifyDataSetChanged();

            return selection;
        }

        @Override
        public int getCount() {
            return theColors.length;
        }

        @Override
        public Object getItem(int position) {
            return theColors[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Buttons are created once and then reused. Their click listener is the enclosing
            // preference, which reads the position back from the button id.
            if (null == convertView) {
                ImageButton imgBtn = new ImageButton(parent.getContext());
                imgBtn.setScaleType(ImageView.ScaleType.CENTER);
                imgBtn.setBackgroundResource(R.drawable.calendar_color_sample);
                imgBtn.setOnClickListener(CalendarColorPreference.this);
                convertView = imgBtn;
            }

            ImageButton imgBtn = (ImageButton)convertView;
            // Recycled buttons are reset on every call, so a stale check mark is cleared from
            // positions that are not selected.
            if (position == selection) {
                imgBtn.setImageResource(R.drawable.ic_done_white_24dp);
            }
            else {
                imgBtn.setImageDrawable(null);
            }

            imgBtn.setId(position + ID_OFFSET);
            // Only the background drawable is tinted with the swatch colour, so the check-mark
            // image on top keeps its own colour.
            imgBtn.getBackground().setColorFilter(theColors[position], PorterDuff.Mode.SRC_ATOP);
            return imgBtn;
        }
    }

    private ColorSampleAdapter adapter;

    /**
     * Both are -1 until setCurrentColor is called. originalSelection is the position when the
     * dialog opened, and newSelection is the latest tapped one.
     */
    private int originalSelection = -1;
    private int newSelection      = -1;

    private OnColorSelectedListener listener;

    public CalendarColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CalendarColorPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Entries that are missing or not colours read as transparent.
        TypedArray arr = context.getResources().obtainTypedArray(R.array.calendar_colors);
        int        count = arr.length();
        int[] colors = new int[count];
        for (int i = 0; i < count; ++i) {
            colors[i] = arr.getColor(i, Color.TRANSPARENT);
        }
        arr.recycle();

        adapter = new ColorSampleAdapter(colors);
        setDialogLayoutResource(R.layout.dialog_calendar_color);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener l) {
        listener = l;
    }

    @Override
    protected View onCreateDialogView() {
        // Every new dialog view uses the same long-lived adapter, so it shows the current
        // selection.
        View     layout  = super.onCreateDialogView();
        GridView samples = (GridView)layout.findViewById(R.id.samples);
        samples.setAdapter(adapter);
        return layout;
    }

    @Override
    protected void onDialogClosed(boolean result) {
        if (result) {
            // Confirming without a change sends no notification.
            if (originalSelection != newSelection) {
                listener.onColorSelected(this, (Integer)adapter.getItem(newSelection));
            }
        }
        else {
            // Cancel reverts both the pending position and the check mark to the original
            // position.
            newSelection = originalSelection;
            adapter.setSelection(originalSelection);
        }
    }

    public void setCurrentColor(int color) {
        // Both positions get the same index, so a later confirm only notifies if a different
        // swatch has been tapped.
        originalSelection =
        newSelection = adapter.setSelectedColor(color);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState myState    = new SavedState(superState);

        myState.newSelection = newSelection;
        myState.originalSelection = originalSelection;

        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact SavedState is unpacked; anything else, including null, goes to the
        // superclass unchanged.
        if ((null == state) || (!state.getClass().equals(SavedState.class))) {
            super.onRestoreInstanceState(state);
        }
        else {
            SavedState myState = (SavedState)state;
            super.onRestoreInstanceState(myState.getSuperState());

            newSelection = myState.newSelection;
            originalSelection = myState.originalSelection;

            // Redraws the check mark at the pending position restored from the saved state.
            adapter.setSelection(newSelection);
        }
    }

    @Override
    public void onClick(View v) {
        // -1 means the already selected sample was tapped again
        int selection = adapter.setSelection(v);
        if (-1 != selection) {
            newSelection = selection;
        }
    }

}
