/*
 * Shows a grid of calendar colors from a resource array and lets the user pick one, reporting the
 * choice only when OK is pressed. onCreate loads the colors and builds the adapter with the
 * starting selection, taken from the arguments on first creation or from saved state after
 * re-creation. onCreateDialog then wires the grid and buttons to that adapter. The adapter's
 * selection index is the one piece of state shared by grid clicks, the OK handler and
 * onSaveInstanceState.
 */
package com.valrenex.tokknox.calendar.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.valrenex.tokknox.R;

public class ChooseColorDialog extends AppCompatDialogFragment {
    public interface OnColorSelectedListener {
        void onColorSelected(ChooseColorDialog dialog, int selectedColor);
    }

    /**
     * The same key stores the initial color in the arguments and the current choice in saved
     * state, so onCreate reads either one with a single key.
     */
    private static final String ARGS_KEY_SELECTED_COLOR = "ArgsKey.selectedColor";

    private ColorSampleAdapter adapter;
    private OnColorSelectedListener onColorSelectedListener;

    /**
     * Create a new instance of this dialog
     * @param selectedColor the pre-selected color
     * @return the dialog
     */
    public static ChooseColorDialog newInstance(int selectedColor) {
        final Bundle args = new Bundle();
        args.putInt(ARGS_KEY_SELECTED_COLOR, selectedColor);

        ChooseColorDialog frag = new ChooseColorDialog();
        frag.setArguments(args);

        return frag;
    }

    public void setListener(OnColorSelectedListener listener) {
        this.onColorSelectedListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnColorSelectedListener) {
            onColorSelectedListener = (OnColorSelectedListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load the list of available colors
        final TypedArray arr = getActivity().getResources().obtainTypedArray(R.array.calendar_colors);
        final int count = arr.length();
        final int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            colors[i] = arr.getColor(i, 0);
        }
        // The TypedArray is recycled once the colors are copied into the int array, which holds
        // them from then on.
        arr.recycle();

        // determine the pre-selected color (if any)
        int selectedColor = 0;
        // A null saved state means first creation, so the color comes from newInstance's
        // arguments. With no arguments it stays 0, which setSelectedColor maps to the first
        // position unless 0 is itself in the list.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                selectedColor = args.getInt(ARGS_KEY_SELECTED_COLOR, 0);
            }
        } else {
            selectedColor = savedInstanceState.getInt(ARGS_KEY_SELECTED_COLOR, 0);
        }

        adapter = new ColorSampleAdapter(colors);
        adapter.setSelectedColor(selectedColor);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_calendar_color, null);

        final GridView samples = (GridView)layout.findViewById(R.id.samples);
        samples.setAdapter(adapter);
        samples.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                // Clicking only moves the check mark; nothing is reported until OK is pressed.
                adapter.setSelection(position);
            }
        });

        builder.setTitle(R.string.dialog_choose_color_title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onColorSelectedListener != null) {
                            onColorSelectedListener.onColorSelected(ChooseColorDialog.this,
                                    adapter.getSelectedColor());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // keep the current selection across re-creation
        if (adapter != null && adapter.getCount() > 0) {
            outState.putInt(ARGS_KEY_SELECTED_COLOR, adapter.getSelectedColor());
        }
    }

    private class ColorSampleAdapter extends BaseAdapter {
        private int[] theColors;
        /**
         * This is the index into theColors of the checked color. It is set only by setSelection,
         * which rejects out-of-range positions, and by setSelectedColor, which falls back to 0.
         */
        private int selection;

        public ColorSampleAdapter(int[] colors) {
            this.theColors = colors;
        }

        /**
         * Get the selected color
         * @return the selected color
         */
        public int getSelectedColor() {
            return theColors[selection];
        }

        /**
         * Set the selection by position within the color array
         * @param pos the position of the selected color
         */
        public void setSelection(int pos) {
            if (pos < 0 || pos >= theColors.length) {
                throw new IllegalArgumentException("pos out of range");
            }

            selection = pos;
            notifyDataSetChanged();
        }

        /**
         * Set the selection by specifying the selected color
         * @param color the color
         * @return the position of the selection or zero if the color is not in the selection list
         */
        public int setSelectedColor(int color) {
            // Does a linear search for the first matching color. For colors {A, B, C} and color B,
            // the loop stops with pos 1; a color not in the list leaves the selection at 0.
            int pos = 0;
            boolean found = false;
            final int size = getCount();
            while (pos < size && !found) {
                if (color == theColors[pos]) {
                    found = true;
                } else {
                    pos++;
                }
            }

            selection = (found ? pos : 0);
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
            // Positions double as IDs, since theColors is never reassigned after construction.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                ImageView imgBtn = new ImageView(parent.getContext());
                imgBtn.setScaleType(ImageView.ScaleType.CENTER);
                imgBtn.setBackgroundResource(R.drawable.calendar_color_sample);
                convertView = imgBtn;
            }

            ImageView imgBtn = (ImageView)convertView;

            // Only the selected sample gets the check icon. Clearing it at other positions matters
            // because recycled views may still carry it.
            if (position == selection) {
                imgBtn.setImageResource(R.drawable.ic_done_white_24dp);
            } else {
                imgBtn.setImageDrawable(null);
            }

            // SRC_ATOP tints the sample background with this position's color while keeping the
            // drawable's shape.
            imgBtn.getBackground().setColorFilter(theColors[position], PorterDuff.Mode.SRC_ATOP);

            return imgBtn;
        }
    }
}
