/*
 * Feeds a RecyclerView from a SortedList of chat items by mapping each item class to one of seven
 * view types, inflating a matching holder and binding the item to it. Click, long-click,
 * attachment-preview, poll-option and button listeners are attached once, when a holder is
 * created. At click time they read the holder's current adapter position and forward it, with any
 * sub-index, to the single optional Listener. A PollViewAssistant is created lazily for the first
 * poll holder and shared by every later one. getItemViewType, onCreateViewHolder and
 * onBindViewHolder must agree on the item-to-holder mapping, because binding casts the item to the
 * class the holder implies.
 */
package com.valrenex.firsttouch.messaging.chat.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrenex.firsttouch.messaging.R;
import com.valrenex.firsttouch.messaging.chat.viewmodel.ChatListItem;
import com.valrenex.firsttouch.messaging.chat.viewmodel.Footer;
import com.valrenex.firsttouch.messaging.chat.viewmodel.Header;
import com.valrenex.firsttouch.messaging.chat.viewmodel.ReceivedChatMessage;
import com.valrenex.firsttouch.messaging.chat.viewmodel.ReceivedPollMessage;
import com.valrenex.firsttouch.messaging.chat.viewmodel.SendingChatMessage;
import com.valrenex.firsttouch.messaging.chat.viewmodel.SentChatMessage;
import com.valrenex.firsttouch.messaging.chat.viewmodel.SentPollMessage;
import com.valrenex.tokknox.widget.MediaAttachmentPreview;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; only
     * their being distinct matters to this class.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_FOOTER = 1;
    private static final int VIEW_TYPE_RECEIVED_CHAT = 2;
    private static final int VIEW_TYPE_SENT_CHAT = 3;
    private static final int VIEW_TYPE_SENDING_CHAT = 4;
    private static final int VIEW_TYPE_RECEIVED_POLL = 5;
    private static final int VIEW_TYPE_SENT_POLL = 6;

    /**
     * Source of every position: getItemCount and onBindViewHolder read it directly, so header and
     * footer items take positions just like messages.
     */
    private SortedList<ChatListItem> items;
    private Listener listener;
    /**
     * Built with the context of the first poll holder's parent, then reused for all poll holders
     * so their colours and formatter are loaded once.
     */
    private PollViewAssistant pollViewAssistant;

    public ChatListAdapter(@NonNull SortedList<ChatListItem> items) {
        setItems(items);
    }

    /**
     * Only swaps the reference; this method issues no change notification.
     */
    public void setItems(@NonNull SortedList<ChatListItem> items) {
        this.items = items;
    }

    /**
     * Null is allowed: every click handler checks for it and drops the event when it is absent.
     */
    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Checks run in order and the first match wins, so if one item class extends another, the
     * subclass must be tested before it. An item of any other class throws
     * UnsupportedOperationException.
     */
    @Override
    public int getItemViewType(int position) {
        int type;
        ChatListItem item = items.get(position);
        if (item instanceof ReceivedChatMessage) {
            type = VIEW_TYPE_RECEIVED_CHAT;
        }
        else if (item instanceof SentChatMessage) {
            type = VIEW_TYPE_SENT_CHAT;
        }
        else if (item instanceof SendingChatMessage) {
            type = VIEW_TYPE_SENDING_CHAT;
        }
        else if (item instanceof ReceivedPollMessage) {
            type = VIEW_TYPE_RECEIVED_POLL;
        }
        else if (item instanceof SentPollMessage) {
            type = VIEW_TYPE_SENT_POLL;
        }
        else if (item instanceof Header) {
            type = VIEW_TYPE_HEADER;
        }
        else if (item instanceof Footer) {
            type = VIEW_TYPE_FOOTER;
        }
        else {
            throw new UnsupportedOperationException();
        }
        return type;
    }

    /**
     * Listeners are attached here, once per holder, rather than in onBindViewHolder, so rebinding
     * a recycled holder never registers them again; each handler asks the holder for its position
     * when clicked. Views are inflated with attachToRoot false because the RecyclerView adds them
     * itself, and an unknown type throws IllegalArgumentException.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case VIEW_TYPE_RECEIVED_CHAT:
                holder = new ReceivedChatMessageViewHolder(inflater.inflate(R.layout.received_chat_message, parent, false));
                setMessageViewClickListeners(holder);
                setPreviewClickListeners(holder);
                break;
            case VIEW_TYPE_SENT_CHAT:
                holder = new SentChatMessageViewHolder(inflater.inflate(R.layout.sent_chat_message, parent, false));
                setMessageViewClickListeners(holder);
                setPreviewClickListeners(holder);
                break;
            case VIEW_TYPE_SENDING_CHAT:
                holder = new SendingChatMessageViewHolder(inflater.inflate(R.layout.sending_chat_message, parent, false));
                setMessageViewClickListeners(holder);
                setPreviewClickListeners(holder);
                break;
            case VIEW_TYPE_RECEIVED_POLL:
                // The sent-poll branch makes the same check, so whichever poll type is created
                // first builds the shared assistant.
                if (pollViewAssistant == null) {
                    pollViewAssistant = new PollViewAssistant(parent.getContext());
                }
                final ReceivedPollMessageViewHolder receivedPollHolder = new ReceivedPollMessageViewHolder(inflater.inflate(R.layout.received_poll_message, parent, false), pollViewAssistant);
                receivedPollHolder.voteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Position is read on click instead of being captured now, because the
                        // holder will later be rebound to other positions; NO_POSITION means the
                        // holder has no current item, and the click is ignored.
                        final int pos = getMessageIndex(receivedPollHolder);
                        if (RecyclerView.NO_POSITION != pos && listener != null) {
                            listener.onVoteButtonClicked(v, pos);
                        }
                    }
                });
                for (View option : receivedPollHolder.optionLayouts) {
                    option.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final int pos = getMessageIndex(receivedPollHolder);
                            if (RecyclerView.NO_POSITION != pos && listener != null) {
                                // Finds the tapped option by identity within optionLayouts, so
                                // tapping the third layout reports optionIndex 2; if v is not in
                                // the array nothing is reported.
                                int index = 0;
                                for (View option : receivedPollHolder.optionLayouts) {
                                    if (option == v) {
                                        listener.onPollOptionClicked(v, pos, index);
                                        break;
                                    }
                                    ++index;
                                }
                            }
                        }
                    });
                }
                // Poll holders get the row click and long-click handlers but not the preview
                // handlers, since setPreviewClickListeners throws for anything other than the
                // three chat holder types.
                setMessageViewClickListeners(receivedPollHolder);
                holder = receivedPollHolder;
                break;
            case VIEW_TYPE_SENT_POLL:
                if (pollViewAssistant == null) {
                    pollViewAssistant = new PollViewAssistant(parent.getContext());
                }
                final SentPollMessageViewHolder sentPollHolder = new SentPollMessageViewHolder(inflater.inflate(R.layout.sent_poll_message, parent, false), pollViewAssistant);
                sentPollHolder.voteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int pos = getMessageIndex(sentPollHolder);
                        if (RecyclerView.NO_POSITION != pos && listener != null) {
                            listener.onVoteButtonClicked(v, pos);
                        }
                    }
                });
                // Only sent polls have end and delete buttons; both report just the message
                // position.
                sentPollHolder.endPollButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int pos = getMessageIndex(sentPollHolder);
                        if (RecyclerView.NO_POSITION != pos && listener != null) {
                            listener.onEndPollButtonClicked(v, pos);
                        }
                    }
                });
                sentPollHolder.deletePollButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int pos = getMessageIndex(sentPollHolder);
                        if (RecyclerView.NO_POSITION != pos && listener != null) {
                            listener.onDeletePollButtonClicked(v, pos);
                        }
                    }
                });
                for (View option : sentPollHolder.optionLayouts) {
                    option.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final int pos = getMessageIndex(sentPollHolder);
                            if (RecyclerView.NO_POSITION != pos && listener != null) {
                                int index = 0;
                                for (View option : sentPollHolder.optionLayouts) {
                                    if (option == v) {
                                        listener.onPollOptionClicked(v, pos, index);
                                        break;
                                    }
                                    ++index;
                                }
                            }
                        }
                    });
                }
                setMessageViewClickListeners(sentPollHolder);
                holder = sentPollHolder;
                break;
            case VIEW_TYPE_HEADER:
                // The load-more handler reports no position, so unlike the other handlers it does
                // not check for NO_POSITION.
                holder = new HeaderViewHolder(inflater.inflate(R.layout.fragment_conversation_list_header, parent, false));
                ((HeaderViewHolder)holder).loadMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onLoadMoreButtonClicked(v);
                        }
                    }
                });
                break;
            case VIEW_TYPE_FOOTER:
                // Footer holders get no listeners and are skipped by onBindViewHolder.
                holder = new FooterViewHolder(inflater.inflate(R.layout.fragment_conversation_list_footer, parent, false));
                break;
            default:
                throw new IllegalArgumentException("Unknown view type " + viewType);
        }
        return holder;
    }

    /**
     * Used for every message type, including polls. The long-click handler returns true even when
     * nothing is forwarded, so a long press is always consumed and does not also produce a normal
     * click.
     */
    private void setMessageViewClickListeners(final RecyclerView.ViewHolder holder) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int pos = getMessageIndex(holder);
                if (RecyclerView.NO_POSITION != pos && listener != null) {
                    listener.onMessageViewClicked(v, pos);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final int pos = getMessageIndex(holder);
                if (RecyclerView.NO_POSITION != pos && listener != null) {
                    listener.onMessageViewLongClicked(v, pos);
                }
                return true;
            }
        });
    }

    /**
     * Takes the previews array and view-all button from whichever of the three chat holder types
     * it is given; any other holder throws UnsupportedOperationException, so callers must pass
     * only those types.
     */
    private void setPreviewClickListeners(final RecyclerView.ViewHolder holder) {
        final MediaAttachmentPreview[] previews;
        if (holder instanceof ReceivedChatMessageViewHolder) {
            previews = ((ReceivedChatMessageViewHolder)holder).previews;
            ((ReceivedChatMessageViewHolder)holder).viewAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int pos = getMessageIndex(holder);
                    if (RecyclerView.NO_POSITION != pos && listener != null) {
                        listener.onViewAllAttachmentsButtonClicked(v, pos);
                    }
                }
            });
        }
        else if (holder instanceof SentChatMessageViewHolder) {
            previews = ((SentChatMessageViewHolder)holder).previews;
            ((SentChatMessageViewHolder)holder).viewAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int pos = getMessageIndex(holder);
                    if (RecyclerView.NO_POSITION != pos && listener != null) {
                        listener.onViewAllAttachmentsButtonClicked(v, pos);
                    }
                }
            });
        }
        else if (holder instanceof SendingChatMessageViewHolder) {
            previews = ((SendingChatMessageViewHolder)holder).previews;
            ((SendingChatMessageViewHolder)holder).viewAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int pos = getMessageIndex(holder);
                    if (RecyclerView.NO_POSITION != pos && listener != null) {
                        listener.onViewAllAttachmentsButtonClicked(v, pos);
                    }
                }
            });
        }
        else {
            throw new UnsupportedOperationException("Unrecognized type of view holder");
        }

        for (final MediaAttachmentPreview preview : previews) {
            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int pos = getMessageIndex(holder);
                    if (RecyclerView.NO_POSITION != pos && listener != null) {
                        // Preview index is found by identity in the same previews array: with
                        // previews A, B and C, tapping C reports previewIndex 2.
                        int index = 0;
                        for (MediaAttachmentPreview mediaPreview : previews) {
                            if (mediaPreview == v) {
                                listener.onAttachmentPreviewClicked(v, pos, index);
                                break;
                            }
                            ++index;
                        }
                    }
                }
            });
        }
    }

    /**
     * Adapter position, meaning the index into items at the time of the call, or NO_POSITION when
     * the holder has no current item.
     */
    private int getMessageIndex(@NonNull RecyclerView.ViewHolder holder) {
        return holder.getAdapterPosition();
    }

    /**
     * Casts the item at position to the class that matches the holder type, so any disagreement
     * with getItemViewType throws ClassCastException. Footer holders fall through with nothing to
     * bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ReceivedChatMessageViewHolder) {
            ((ReceivedChatMessageViewHolder)holder).bind((ReceivedChatMessage)items.get(position));
        }
        else if (holder instanceof SentChatMessageViewHolder) {
            ((SentChatMessageViewHolder)holder).bind((SentChatMessage)items.get(position));
        }
        else if (holder instanceof SendingChatMessageViewHolder) {
            ((SendingChatMessageViewHolder)holder).bind((SendingChatMessage)items.get(position));
        }
        else if (holder instanceof ReceivedPollMessageViewHolder) {
            ((ReceivedPollMessageViewHolder)holder).bind((ReceivedPollMessage)items.get(position));
        }
        else if (holder instanceof SentPollMessageViewHolder) {
            ((SentPollMessageViewHolder)holder).bind((SentPollMessage)items.get(position));
        }
        else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder)holder).bind((Header)items.get(position));
        }
    }

    /**
     * Each messageIndex is an adapter position and so an index into the SortedList, counting any
     * header in front of the messages; previewIndex and optionIndex are zero-based within the
     * holder's previews or option layouts.
     */
    public interface Listener {
        void onMessageViewClicked(@NonNull View v, int messageIndex);
        void onMessageViewLongClicked(@NonNull View v, int messageIndex);
        void onViewAllAttachmentsButtonClicked(@NonNull View v, int messageIndex);
        void onAttachmentPreviewClicked(@NonNull View v, int messageIndex, int previewIndex);
        void onPollOptionClicked(@NonNull View v, int messageIndex, int optionIndex);
        void onVoteButtonClicked(@NonNull View v, int messageIndex);
        void onEndPollButtonClicked(@NonNull View v, int messageIndex);
        void onDeletePollButtonClicked(@NonNull View v, int messageIndex);
        void onLoadMoreButtonClicked(@NonNull View v);
    }
}
