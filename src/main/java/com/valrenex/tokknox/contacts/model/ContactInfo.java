/*
 * A parcelable contact entry with public mutable fields, plus two comparators that sort lists by
 * full name or by the last word of the name. writeToParcel and the private Parcel constructor must
 * handle the fields in the same order.
 */
package com.valrenex.tokknox.contacts.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class ContactInfo implements Parcelable {
    /**
     * Compares full names ignoring case; a null name sorts after any non-null one, and two nulls
     * are equal.
     */
    public static final Comparator<ContactInfo> FIRST_NAME_COMPARATOR = new Comparator<ContactInfo>() {
        @Override
        public int compare(ContactInfo lhs, ContactInfo rhs) {
            int result;

            if (lhs.name == null && rhs.name != null) {
                result = 1;
            } else if (lhs.name != null && rhs.name == null) {
                result = -1;
            } else if (lhs.name == null && rhs.name == null) {
                result = 0;
            } else {
                result = lhs.name.compareToIgnoreCase(rhs.name);
            }

            return result;
        }
    };

    /**
     * Compares the text after the last space, ignoring case, then breaks ties on the full name;
     * nulls sort last, as in FIRST_NAME_COMPARATOR. For "Ann Lee" and "Bob Lee" both keys are
     * "Lee", so the full names decide and Ann comes first.
     */
    public static final Comparator<ContactInfo> LAST_NAME_COMPARATOR = new Comparator<ContactInfo>() {
        @Override
        public int compare(ContactInfo lhs, ContactInfo rhs) {
            int result;

            if (lhs.name != null && rhs.name != null) {
                // For a name with no space, lastIndexOf returns -1, so the substring starts at 0
                // and the whole name is the key.
                String lastNameLhs = lhs.name.substring(lhs.name.lastIndexOf(' ') + 1);
                String lastNameRhs = rhs.name.substring(rhs.name.lastIndexOf(' ') + 1);

                result = lastNameLhs.compareToIgnoreCase(lastNameRhs);

                if (0 == result) {
                    result = lhs.name.compareToIgnoreCase(rhs.name);
                }
            } else if (lhs.name == null && rhs.name != null) {
                result = 1;
            } else if (lhs.name != null && rhs.name == null) {
                result = -1;
            } else {
                result = 0;
            }

            return result;
        }
    };

    public int type;
    public String id;
    public String name;
    public String role;
    public String status;
    public boolean selected;

    public ContactInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeString(id);
        out.writeString(name);
        out.writeString(role);
        out.writeString(status);
        // selected is written as the int 1 or 0, and on reading any non-zero value counts as true.
        out.writeInt(selected ? 1 : 0);
    }

    public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel source) {
            return new ContactInfo(source);
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };

    /**
     * Reads type, id, name, role, status, then selected, in exactly the order writeToParcel wrote
     * them. Changing one side without the other corrupts every field after the change.
     */
    private ContactInfo(Parcel in) {
        type = in.readInt();
        id = in.readString();
        name = in.readString();
        role = in.readString();
        status = in.readString();
        selected = 0 != in.readInt();
    }
}
