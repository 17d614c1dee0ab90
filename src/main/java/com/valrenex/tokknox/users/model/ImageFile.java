/*
 * Describes an image by file name or by Android resource ID. A value of -1 marks the ID, width or
 * height as unset.
 */
package com.valrenex.tokknox.users.model;

public class ImageFile {
    private String filename;
    private int resourceId = -1;
    private int width = -1;
    private int height = -1;


    public ImageFile() {
    }

    public ImageFile(int resourceId) {
        // Zero and negative IDs are rejected, which keeps -1 as the unset marker.
        if (resourceId <= 0) {
            throw new IllegalArgumentException("Invalid resource ID");
        }

        this.resourceId = resourceId;
    }


    public String getFilename() {
        return this.filename;
    }

    public int getResourceId() {
        return this.resourceId;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }
}
