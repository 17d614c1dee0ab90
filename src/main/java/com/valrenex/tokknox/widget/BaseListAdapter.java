/*
 * Backs a RecyclerView with a list shown as header rows, then one row per data item, then footer
 * rows. getItemViewType maps each position to one of three view types, and onCreateViewHolder and
 * onBindViewHolder dispatch on that type to overridable hooks. Subclasses must supply only the
 * data view holder and its binding. By default there is one padding header and one ItemCountFooter
 * showing the data size. setData swaps the list and forces a full rebind.
 */
package com.valrenex.tokknox.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrenex.tokknox.R;

import java.util.List;

abstract
public class BaseListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected static final int VIEW_TYPE_HEADER = 0;
    protected static final int VIEW_TYPE_DATA = 1;
    protected static final int VIEW_TYPE_FOOTER = 2;
    /**
     * Held by reference, so outside changes to this list appear only after a notify call such as
     * the one in setData.
     */
    private List<? extends T> data;

    protected BaseListAdapter(@NonNull List<? extends T> data) {
        this.data = data;
    }

    public void setData(@NonNull List<? extends T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @NonNull
    protected final T getData(int position) {
        return data.get(position);
    }

    /**
     * Overriding the header or footer count changes the position mapping in getItemViewType and
     * onBindViewHolder together.
     */
    protected int getHeaderCount() {
        return 1;
    }

    protected int getFooterCount() {
        return 1;
    }

    public int getDataCount() {
        return data.size();
    }

    @Override
    public int getItemCount() {
        // Example: 3 items with the default one header and one footer give 5 rows.
        return data.size() + getHeaderCount() + getFooterCount();
    }

    @Override
    public int getItemViewType(int position) {
        // With one header and 3 items, position 0 is the header, positions 1 to 3 are data, and
        // position 4 is the footer.
        return position < getHeaderCount() ?
                VIEW_TYPE_HEADER :
                position >= data.size() + getHeaderCount() ?
                        VIEW_TYPE_FOOTER :
                        VIEW_TYPE_DATA;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {
            case VIEW_TYPE_HEADER:
                viewHolder = createHeaderViewHolder(parent);
                break;
            case VIEW_TYPE_FOOTER:
                viewHolder = createFooterViewHolder(parent);
                break;
            // Any type that is not header or footer, including VIEW_TYPE_DATA, builds a data
            // holder.
            default:
                viewHolder = createDataViewHolder(parent);
                break;
        }

        return viewHolder;
    }

    abstract protected RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent);

    protected RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
        return new SimpleViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.material_list_padding, parent, false));
    }

    protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent) {
        return new ItemCountFooter((TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_footer_single_line_text, parent, false),
                R.plurals.numberOfItems);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                bindHeader(holder);
                break;
            case VIEW_TYPE_FOOTER:
                bindFooter(holder);
                break;
            default:
                // Subtracts the header count to turn an adapter position into a list index; with
                // one header, position 1 maps to item 0.
                bindData(holder, data.get(position - getHeaderCount()));
                break;
        }
    }

    protected void bindHeader(RecyclerView.ViewHolder holder) {
    }

    /**
     * Only footers of type ItemCountFooter, as built by the default createFooterViewHolder, are
     * updated; any other footer holder needs this method overridden.
     */
    protected void bindFooter(RecyclerView.ViewHolder holder) {
        if (holder instanceof ItemCountFooter) {
            ((ItemCountFooter) holder).update(data.size());
        }
    }

    protected abstract void bindData(@NonNull RecyclerView.ViewHolder holder, @NonNull T item);

}
