/*
 * Inserts one string value into a content provider and returns the new row's ID. The constructor
 * accepts only String data and keeps the application context. loadDataFromNetwork then builds
 * ContentValues keyed by name and inserts them at the URI parsed from category.
 */
package com.valrenex.tokknox.calendar.robospice.request;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.octo.android.robospice.request.SpiceRequest;

public class AddAutoSavedDataRequest extends SpiceRequest<Long> {
    
    private Context context;
    private String category;
    private String name;
    private Object data;

    public AddAutoSavedDataRequest(Context context, String category, String name, Object data) {
        
        super(Long.class);
        
        // Any data that is not a String, including null, is rejected here, so the instanceof check
        // in loadDataFromNetwork always passes.
        if (!(data instanceof String)) {
            throw new UnsupportedOperationException("Data type not supported");
        }
        
        // Only the application context is kept, so a queued request does not hold on to the
        // calling Activity.
        this.context = context.getApplicationContext();
        this.category = category;
        this.name = name;
        this.data = data;
    }

    @Override
    public Long loadDataFromNetwork() throws Exception {
        
        ContentResolver resolver = context.getContentResolver();
       
        ContentValues values = new ContentValues();
        
        if (data instanceof String) {
            values.put(name, (String)data);
        }
        
        Uri newUri = resolver.insert(Uri.parse(category), values);
        
        // Get the id
        if (newUri != null) {
            
            // The row ID is read from the last path segment of the returned URI; a non-numeric
            // segment throws NumberFormatException.
            return Long.parseLong(newUri.getLastPathSegment());
        }
        
        // -1 means the provider returned no URI for the insert.
        return Long.valueOf(-1);
    }
}
