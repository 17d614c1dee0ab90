/*
 * String keys that hold a chat's name, its other party id and its group flag in fragment argument
 * bundles.
 */
package com.valrenex.tokknox.messaging;

public class FragArgKeys {
    public static final String CHAT_NAME = "FragArgKeys.Chat.Name";

    public static final String CHAT_OTHER_PARTY_ID = "FragArgKeys.Chat.OtherPartyId";

    public static final String IS_GROUP_CHAT = "FragArgKeys.Chat.IsGroup";
}
