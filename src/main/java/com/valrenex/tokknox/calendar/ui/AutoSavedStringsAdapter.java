/*
 * Lists saved strings, each row showing its text next to a delete button. setData swaps in the
 * list and refreshes the view. Tapping a row's delete button removes that entry from the list
 * itself, refreshes the list view, and then tells the OnDeleteListener, if one is set, which entry
 * was removed.
 */
package com.valrenex.tokknox.calendar.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.calendar.model.AutoSaveSource;

import java.util.List;

public class AutoSavedStringsAdapter extends BaseAdapter {
    public interface OnDeleteListener {
        void onDelete(AutoSavedStringsAdapter adapter, AutoSaveSource.SavedData data);
    }

    private OnDeleteListener listener;
    private List<AutoSaveSource.SavedData> data;

    public void setOnDeleteListener(OnDeleteListener listener) {
        this.listener = listener;
    }

    public void setData(List<AutoSaveSource.SavedData> data) {
        // The list is held by reference, so deletions made through the delete button also change
        // the caller's list.
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows until setData is given data.
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return data.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.list_item_with_delete_button, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.textPrimary);
            holder.deleteBtn = (ImageView) convertView.findViewById(R.id.deleteBtn);
            // The click listener is created once per inflated row and reads its entry from the
            // button's tag at click time. A recycled row therefore deletes whichever entry it
            // currently shows.
            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AutoSaveSource.SavedData target = (AutoSaveSource.SavedData) v.getTag();
                    data.remove(target);
                    notifyDataSetChanged();

                    if (listener != null) {
                        listener.onDelete(AutoSavedStringsAdapter.this, target);
                    }
                }
            });
            convertView.setTag(holder);
        }

        AutoSaveSource.SavedData value = data.get(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.text.setText(value.stringData);
        // Binding the current entry to the button's tag is how the delete click finds its target.
        holder.deleteBtn.setTag(value);

        return (convertView);
    }

    private class ViewHolder {
        public TextView text;
        public ImageView deleteBtn;
    }
}
