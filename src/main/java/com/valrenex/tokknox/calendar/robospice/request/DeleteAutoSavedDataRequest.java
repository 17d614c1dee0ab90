/*
 * Deletes one row from a content provider. The row ID is appended to the URI parsed from category,
 * and the request reports whether the provider removed anything.
 */
package com.valrenex.tokknox.calendar.robospice.request;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.octo.android.robospice.request.SpiceRequest;

/**
 * Deletes an autosaved data record
 */
public class DeleteAutoSavedDataRequest extends SpiceRequest<Boolean> {
    
    private Context context;
    private String category;
    private long id;
    
    public DeleteAutoSavedDataRequest(Context context, String category, long id) {
        
        super(Boolean.class);
        // The application context is kept so a queued request does not hold the caller's Activity.
        this.context = context.getApplicationContext();
        this.category = category;
        this.id = id;
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        
        ContentResolver resolver = context.getContentResolver();
        
        Uri uri = ContentUris.withAppendedId(Uri.parse(category), id);
        
        int rowsDeleted = resolver.delete(uri, null, null);
        
        // Zero deleted rows, for example for an ID already removed, gives false rather than an
        // exception.
        return rowsDeleted > 0; 
    }
}
