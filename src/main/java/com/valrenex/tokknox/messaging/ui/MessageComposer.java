/*
 * Compound view for writing a message: a text field, a horizontal strip of attachment previews and
 * a send button whose enabled state updateViews recomputes after every text edit and every change
 * to the strip. Each preview view carries an Info tag holding a string key and, once loaded, its
 * AttachmentsList. Callers get the key from addAttachmentView, later fill the view by key or by
 * position with setAttachments, or drop it with removeAttachmentView. A view whose Info has no
 * attachments yet counts as loading. Deleting a preview through its own delete action notifies the
 * OnAttachmentRemovedListener, but only for views that had attachments.
 */
package com.valrenex.tokknox.messaging.ui;

import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.robospice.utils.CacheKeyUtils;
import com.valrenex.tokknox.ui.AttachMediaView;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class MessageComposer extends RelativeLayout {
    private LinearLayout attachmentLayout;
    private EditText textEditView;
    private View sendButton;

    private OnAttachmentRemovedListener onAttRemovedListener;

    public MessageComposer(Context context) {
        this(context, null);
    }

    public MessageComposer(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        // Inflates into this layout itself (attachToRoot true), so the findViewById calls below
        // search the inflated children.
        LayoutInflater.from(getContext()).inflate(
                R.layout.message_composer,
                this,
                true
        );

        attachmentLayout = (LinearLayout)findViewById(R.id.type_bar_medias_layout);

        textEditView = (EditText)findViewById(R.id.messageText);
        textEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateViews();
            }
        });

        sendButton = findViewById(R.id.send_button);
        // Starts disabled because the field and the strip are empty until updateViews first runs.
        sendButton.setEnabled(false);
    }

    public String getMessageText() {
        return textEditView.getText().toString();
    }

    /**
     * Removes every preview without notifying the removal listener, then empties the text, which
     * leaves the button disabled.
     */
    public void clear() {
        attachmentLayout.removeAllViews();
        textEditView.setText("");
        updateViews();
    }

    /**
     * Adds an empty preview for the given media type and returns the key that identifies it later;
     * the view counts as loading, so sending stays disabled until setAttachments fills it or it is
     * removed.
     */
    public String addAttachmentView(String type) {
        AttachMediaView attachView = new AttachMediaView(getContext(), type);
        attachView.setOnAttachMediaActionListener(new AttachMediaView.OnAttachMediaActionListener() {
            @Override
            public void onDeleteClick(AttachMediaView attachMediaView) {
                attachmentLayout.removeView(attachMediaView);
                updateViews();

                // The tag is still the Info set when the view was added; a view deleted while
                // loading has null attachments and produces no callback.
                Info info = (Info)attachMediaView.getTag();
                AttachmentsList attList = info.attachments;

                if (onAttRemovedListener != null && attList != null) {
                    onAttRemovedListener.onAttachmentRemoved(MessageComposer.this, attList);
                }
            }

            @Override
            public void onContentClick(AttachMediaView attachMediaView) {

            }
        });

        Info info = new Info();
        info.key = CacheKeyUtils.generateFromCurrentTime("AddAttachment");
        attachView.setTag(info);

        final int viewSize = getResources().getDimensionPixelSize(R.dimen.type_bar_attachment_view_size);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                viewSize,
                viewSize
        );
        // Square previews of the configured size, spaced by a right margin; views are appended, so
        // a new view's position equals the earlier child count.
        lp.rightMargin = getContext().getResources().getDimensionPixelSize(R.dimen.activity_element_spacing);

        attachmentLayout.addView(attachView, lp);

        updateViews();

        return info.key;
    }

    /**
     * An unknown key is ignored, e.g. when the user already deleted that view.
     */
    public void removeAttachmentView(String key) {
        if (key == null) {
            throw new IllegalArgumentException("Must supply the key to identify a particular attachment view");
        }
        AttachMediaView view = findAttachmentView(key);
        if (view != null) {
            attachmentLayout.removeView(view);
            updateViews();
        }
    }

    /**
     * Stores the list in the matching view's Info and loads a preview from the first attachment's
     * file name, so that attachment must have info and a file name; an unknown key is ignored.
     */
    public void setAttachments(String key, AttachmentsList attachments) {
        if (key == null) {
            throw new IllegalArgumentException("Must supply the key to identify a particular attachment view");
        }
        if (attachments == null || attachments.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one attachment.");
        }

        AttachMediaView view = findAttachmentView(key);
        if (view != null) {
            Info info = (Info)view.getTag();
            info.attachments = attachments;

            Uri preview = Uri.fromFile(new File(attachments.get(0).getInfo().getFileName()));

            view.loadPreview(preview);

            updateViews();
        }
    }

    /**
     * Same as the key variant but addresses the view by its index in the strip, throwing
     * IllegalArgumentException outside 0 to count-1.
     */
    public void setAttachments(int viewPosition, AttachmentsList attachments) {
        if (viewPosition < 0 || viewPosition >= attachmentLayout.getChildCount()) {
            throw new IllegalArgumentException(String.format("Position out of range. Requesting index %d of size %d", viewPosition, attachmentLayout.getChildCount()));
        }
        if (attachments == null || attachments.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one attachment.");
        }

        AttachMediaView view = (AttachMediaView)attachmentLayout.getChildAt(viewPosition);
        Info info = (Info)view.getTag();
        info.attachments = attachments;

        Uri preview = Uri.fromFile(new File(attachments.get(0).getInfo().getFileName()));

        view.loadPreview(preview);

        updateViews();
    }

    /**
     * Linear search by Info key; the flag stops the loop at the match and tells it apart from the
     * last child, which view would otherwise hold after a full scan.
     */
    private AttachMediaView findAttachmentView(String key) {
        boolean found = false;
        AttachMediaView view = null;
        for (int i = 0, count = attachmentLayout.getChildCount(); (! found) && (i < count); i++) {
            view = (AttachMediaView)attachmentLayout.getChildAt(i);
            Info info = (Info)view.getTag();
            if (StringUtils.equals(info.key, key)) {
                found = true;
            }
        }
        return found ? view : null;
    }

    /**
     * With previews present, sending depends only on whether every preview has loaded, even with
     * blank text; e.g. two previews, one still null, keep the button disabled. With none, the
     * strip is hidden and text that is not blank enables sending.
     */
    private void updateViews() {
        if (attachmentLayout.getChildCount() > 0) {
            attachmentLayout.setVisibility(VISIBLE);

            // Sending stays disabled while any attachment is still loading
            boolean found = false;
            for (int i = 0, count = attachmentLayout.getChildCount(); (! found) && (i < count); i++) {
                AttachMediaView v = (AttachMediaView)attachmentLayout.getChildAt(i);
                Info info = (Info)v.getTag();
                if (info.attachments == null) {
                    found = true;
                }
            }

            if (found) {
                sendButton.setEnabled(false);
            }
            else {
                sendButton.setEnabled(true);
            }
        }
        else {
            attachmentLayout.setVisibility(GONE);

            if (StringUtils.isNotBlank(textEditView.getText())) {
                sendButton.setEnabled(true);
            }
            else {
                sendButton.setEnabled(false);
            }
        }
    }

    public void setOnSendButtonClickListener(OnClickListener listener) {
        sendButton.setOnClickListener(listener);
    }

    public void setOnAttachmentRemovedListener(OnAttachmentRemovedListener listener) {
        onAttRemovedListener = listener;
    }

    /**
     * Tag kept on each preview view; key stays fixed, attachments is null until loaded.
     */
    private static class Info {
        public String key;
        public AttachmentsList attachments;
    }

    public interface OnAttachmentRemovedListener {
        void onAttachmentRemoved(MessageComposer bar, AttachmentsList attList);
    }
}
