/*
 * A chat list row that carries no data of its own.
 */
package com.valrenex.firsttouch.messaging.chat.viewmodel;

public class Footer extends ChatListItem {
}
