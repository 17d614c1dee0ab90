/*
 * An ArrayList of Android Uri values, given its own named, serializable type.
 */
package com.valrenex.tokknox.utils;

import android.net.Uri;

import java.util.ArrayList;

public class UriList extends ArrayList<Uri> {

    private static final long serialVersionUID = 1L;

    public UriList() {
        super();
    }

    public UriList(int size) {
        super(size);
    }

}
