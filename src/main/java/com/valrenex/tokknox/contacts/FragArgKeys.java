/*
 * Holds the string keys that contact screens use to pass group data, visibility flags and list
 * options in bundles and intents.
 */
package com.valrenex.tokknox.contacts;

public class FragArgKeys {
    public static final String GROUP = "FragArgKeys.theGroup";
    public static final String CONTACT_INFO_HIDE_MESSAGE_OPTION = "FragArgKeys.hideMsgOption";
    public static final String CONTACT_INFO_HIDE_DELETE_OPTION = "FragArgKeys.hideDelOption";

    /**
     * These are keys for the contact list screen; ContactsModule sets CONTACT_LIST_ALLOW_ADD_USER
     * to true on the intent it creates. Each value must stay distinct, because these keys can
     * share one bundle.
     */
    public static final String CONTACT_LIST_SELECTED_CONTACTS = "FragArgKeys.ContactListSelectedContacts";
    public static final String CONTACT_LIST_SHOW_GROUPS = "FragArgKeys.ContactListShowGroups";
    public static final String CONTACT_LIST_ONLY_REGISTERED_USERS = "FragArgKeys.ContactListOnlyRegisteredUsers";
    public static final String CONTACT_LIST_EXCLUDE_MYSELF = "FragArgKeys.ContactListExcludeMyself";
    public static final String CONTACT_LIST_ENABLE_SELECTION = "FragArgKeys.ContactListEnableSelection";
    public static final String CONTACT_LIST_ALLOW_ADD_USER = "FragArgKeys.ContactListAllowAddUser";
}
