/*
 * A resizable list of Attachment; Message's copy constructor fills one sized to the source's part
 * count.
 */
package com.valrenex.tokknox.messaging.model;

import java.util.ArrayList;

public class AttachmentsList extends ArrayList<Attachment> {

    private static final long serialVersionUID = 1L;

    public AttachmentsList() {
        super();
    }

    public AttachmentsList(int capacity) {
        super(capacity);
    }
}
