/*
 * Empty common supertype for all row kinds in the chat list.
 */
package com.valrenex.firsttouch.messaging.chat.viewmodel;

public abstract class ChatListItem {
}
