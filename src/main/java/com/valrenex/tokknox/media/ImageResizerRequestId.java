/*
 * Identifies one resize job by its source uri, target size and delete flag, and is passed through
 * Bundles as a Parcelable.
 */
package com.valrenex.tokknox.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class ImageResizerRequestId implements Parcelable {
    public static final Creator<ImageResizerRequestId> CREATOR = new Creator<ImageResizerRequestId>() {
        @Override
        public ImageResizerRequestId createFromParcel(Parcel in) {
            return new ImageResizerRequestId(in);
        }

        @Override
        public ImageResizerRequestId[] newArray(int size) {
            return new ImageResizerRequestId[size];
        }
    };
    private final Uri uri;
    private final int size;
    private final boolean deleteOnDone;

    public ImageResizerRequestId(@NonNull Uri uri, int size, boolean deleteOnDone) {
        this.uri = uri;
        this.size = size;
        this.deleteOnDone = deleteOnDone;
    }

    protected ImageResizerRequestId(Parcel in) {
        // Reads fields in the order writeToParcel() writes them: uri, size, then the flag as an
        // int. Changing one side requires changing the other.
        uri = in.readParcelable(Uri.class.getClassLoader());
        size = in.readInt();
        deleteOnDone = in.readInt() != 0;
    }

    public Uri getUri() {
        return uri;
    }

    public int getSize() {
        return size;
    }

    public boolean isDeleteOnDone() {
        return deleteOnDone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageResizerRequestId)) return false;

        ImageResizerRequestId lhs = (ImageResizerRequestId) o;
        // Value equality lets lists and caches treat two separately built ids for the same job as
        // one.
        return uri.equals(lhs.uri) && size == lhs.size && deleteOnDone == lhs.deleteOnDone;
    }

    @Override
    public int hashCode() {
        // The seed 102 and multiplier 31 combine all three fields that equals() compares, so equal
        // ids always get equal hashes.
        int result = 102;
        result = 31 * result + uri.hashCode();
        result = 31 * result + size;
        result = 31 * result + (deleteOnDone ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Joins the hash and the size with an underscore; for example, a hash of 987 and a size of
        // 800 give "987_800".
        return String.format("%d_%d", hashCode(), size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(uri, flags);
        parcel.writeInt(size);
        parcel.writeInt(deleteOnDone ? 1 : 0);
    }
}
