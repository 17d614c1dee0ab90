/*
 * View holder for a single TextView showing a pluralised count, built from the quantity string
 * resource given at construction.
 */
package com.valrenex.tokknox.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

public class ItemCountFooter extends RecyclerView.ViewHolder {

    private final int quantityStringResourceId;

    public ItemCountFooter(@NonNull TextView itemView, int quantityStringResourceId) {
        super(itemView);
        this.quantityStringResourceId = quantityStringResourceId;
    }

    /**
     * The count serves both as the plural selector and as the format argument.
     */
    public void update(int itemsCount) {
        ((TextView)itemView).setText(itemView.getResources().getQuantityString(quantityStringResourceId, itemsCount, itemsCount));
    }
}
