/*
 * Defines an asynchronous source of message lists whose load and get methods return nothing;
 * results arrive through registered MessagesSourceListener callbacks, each handing back the source
 * that produced it. Each of four query kinds (a user thread, a group, unread messages, recent
 * messages) has a plain overload and one taking fromCache. Each kind also has a matching pair of
 * callbacks: one carrying the resulting MessagesList and one reporting a cache miss.
 */
package com.valrenex.tokknox.messaging.model;

public interface MessagesSource {
    /**
     * The threadId comes back in the matching listener callbacks, so a listener serving several
     * threads can tell their results apart.
     */
    void loadUserMessagesList(String threadId, int offset, int limit);

    void loadUserMessagesList(String threadId, int offset, int limit, boolean fromCache);

    void loadGroupMessagesList(String groupId, int offset, int limit);

    void loadGroupMessagesList(String groupId, int offset, int limit, boolean fromCache);

    void getUnreadMessages();

    void getUnreadMessages(boolean fromCache);

    void getRecentMessages();

    void getRecentMessages(boolean fromCache);

    void addListener(MessagesSourceListener listener);

    void removeListener(MessagesSourceListener listener);

    /**
     * Gives an empty body for every callback, so a listener can extend it and override only the
     * events it handles.
     */
    class SimpleMessagesSourceListener implements MessagesSourceListener {
        @Override
        public void onUserMessagesListLoaded(MessagesSource source, String threadId, MessagesList messagesList) {
            //EMPTY IMPLEMENTATION
        }

        @Override
        public void onUserMessagesListNotFoundInCache(MessagesSource source, String threadId) {
            //EMPTY IMPLEMENTATION
        }

        @Override
        public void onGroupMessagesListLoaded(MessagesSource source, String groupId, MessagesList list) {
            //EMPTY IMPLEMENTATION
        }

        @Override
        public void onGroupMessagesListNotFoundInCache(MessagesSource source, String groupId) {
            //EMPTY IMPLEMENTATION
        }

        @Override
        public void onUnreadMessages(MessagesSource source, MessagesList list) {
            //EMPTY IMPLEMENTATION
        }

        @Override
        public void onUnreadMessagesNotFoundInCache(MessagesSource source) {
            //EMPTY IMPLEMENTATION
        }

        @Override
        public void onRecentMessages(MessagesSource source, MessagesList list) {
            //EMPTY IMPLEMENTATION
        }

        @Override
        public void onRecentMessagesNotFoundInCache(MessagesSource source) {
            //EMPTY IMPLEMENTATION
        }
    }

    /**
     * Callbacks come in pairs per query kind: the Loaded or plain variant carries the resulting
     * MessagesList, while the NotFoundInCache variant reports that a cache lookup found nothing
     * and carries no list.
     */
    interface MessagesSourceListener {
        void onUserMessagesListLoaded(MessagesSource source, String threadId, MessagesList messagesList);

        void onUserMessagesListNotFoundInCache(MessagesSource source, String threadId);

        void onGroupMessagesListLoaded(MessagesSource source, String groupId, MessagesList messagesList);

        void onGroupMessagesListNotFoundInCache(MessagesSource source, String groupId);

        void onUnreadMessages(MessagesSource source, MessagesList messagesList);

        void onUnreadMessagesNotFoundInCache(MessagesSource source);

        void onRecentMessages(MessagesSource source, MessagesList messagesList);

        void onRecentMessagesNotFoundInCache(MessagesSource source);
    }
}
