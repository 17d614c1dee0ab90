/*
 * A HashSet<String> under a concrete non-generic name, with a fixed serialVersionUID and two
 * constructors.
 */
package com.valrenex.tokknox.utils;

import java.util.Collection;
import java.util.HashSet;

public class StringSet extends HashSet<String> {

    private static final long serialVersionUID = 1L;

    public StringSet() { }

    public StringSet(Collection<String> strings) {
        super(strings);
    }
}
