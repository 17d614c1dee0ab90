/*
 * Gives ArrayList<String> its own non-generic class name, keeping the three ArrayList constructors
 * and adding no behavior.
 */
package com.valrenex.tokknox.utils;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;

public class StringList extends ArrayList<String> {

    public StringList() { }

    public StringList(int capacity) {
        super(capacity);
    }

    public StringList(@NonNull Collection<String> collection) {
        super(collection);
    }
}
