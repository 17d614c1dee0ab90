/*
 * Runs five drive operations (create a shared folder, share items, delete, move and mark items
 * read) as RoboSpice requests, shows a progress dialog on the owning fragment or activity and
 * reports each outcome to a SharingResultListener. Each operation stores its cache key in
 * spiceReqCacheKey, waits up to one second for any cached result under that key to be removed, and
 * then executes the request under that key. One of the three inner listener classes receives the
 * result, clears the dialog and key state and calls the matching callback. The owner must forward
 * onCreate, onSaveInstanceState, onStart and onStop to this helper. onSaveInstanceState saves the
 * key and defers dialogs, and onStart starts the manager, shows any deferred dialog and reattaches
 * the listener for the saved key.
 */
package com.valrenex.tokknox.document.robospice.model;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.document.robospice.request.ShareItemsRequest;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.messaging.robospice.request.DeleteMessagesRequest;
import com.valrenex.tokknox.messaging.robospice.request.NewMessageRequest;
import com.valrenex.tokknox.messaging.robospice.request.UpdateMessageAttachmentInfoRequest;
import com.valrenex.tokknox.messaging.robospice.request.UpdateReadStatusRequest;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.utils.Tree;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * spiceReqCacheKey holds one key, so starting an operation while another is unfinished replaces
 * the key that the listeners and onStart act on.
 */
public class SharingHelper {

    private static final String TAG = "SharingHelper";

    /**
     * Delete, move and read-status have no separate failure callback; their failures arrive
     * through the same method with a count of zero.
     */
    public static interface SharingResultListener {

        public void onShareFolderCreated(SharingHelper helper);

        public void onFailedToShareFolder(SharingHelper helper, SpiceException e);

        public void onItemsShared(SharingHelper helper);

        public void onFailedToShareItems(SharingHelper helper, SpiceException e);

        public void onSharedItemsDeleted(SharingHelper helper, int numItemsDeleted);

        public void onSharedItemsMoved(SharingHelper helper, int numItemsMoved);

        public void onSharedItemsReadStatusUpdated(SharingHelper helper, int numItemsUpdated);
    }

    /**
     * No-op adapter, so a caller overrides only the callbacks it needs.
     */
    public static class SimpleSharingResultListener implements SharingResultListener {

        @Override
        public void onShareFolderCreated(SharingHelper helper) {
            // Do nothing
        }

        @Override
        public void onFailedToShareFolder(SharingHelper helper, SpiceException e) {
            // Do nothing
        }

        @Override
        public void onItemsShared(SharingHelper helper) {
            // Do nothing
        }

        @Override
        public void onFailedToShareItems(SharingHelper helper, SpiceException e) {
            // Do nothing
        }

        @Override
        public void onSharedItemsDeleted(SharingHelper helper, int numItemsDeleted) {
            // Do nothing
        }

        @Override
        public void onSharedItemsMoved(SharingHelper helper, int numItemsMoved) {
            // Do nothing

        }

        @Override
        public void onSharedItemsReadStatusUpdated(SharingHelper helper, int numItemsUpdated) {
            // Do nothing
        }
    }

    /**
     * Each key serves both as the RoboSpice cache key and as the marker of which operation is
     * running. Delete, move and mark-read all return a StringSet, so only the key tells their
     * results apart.
     */
    public static final String REQUEST_CREATE_ITEM = "CreateDriveItem";
    public static final String REQUEST_SHARE_ITEMS = "ShareDriveItem";
    public static final String REQUEST_DELETE_ITEMS = "DeleteDriveItems";
    public static final String REQUEST_MOVE_ITEMS = "MoveDriveItems";
    public static final String REQUEST_MARK_READ_ITEMS = "MarkDriveItems";

    /**
     * Bundle key under which the running request's key survives recreation of the owner.
     */
    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";

    private SpiceManager spiceMgr;
    private Fragment ownerFragment;
    private FragmentActivity ownerActivity;
    private String driveId;
    /**
     * One of the REQUEST_* keys while a request runs, or null when none does. It is set before
     * execute and cleared by the listeners when the request completes.
     */
    private String spiceReqCacheKey;
    private SharingResultListener listener;

    /**
     * True between onSaveInstanceState and onStart; while it is set, operations store the dialog
     * message for onStart instead of showing it.
     */
    private boolean newFragmentTransactionProhibited = false;
    /**
     * String resource id of a progress message waiting for onStart; -1 means none is waiting.
     */
    private int pendingShownProgressMessageId = -1;

    /**
     * Reports folder creation; only a non-null Message counts as success.
     */
    private class CreateFolderRequestListener implements PendingRequestListener<Message> {

        @Override
        public void onRequestFailure(SpiceException e) {
            // The key is cleared before the callback, so getRequestInProgress returns null inside
            // it and a later onStart does not reattach.
            spiceReqCacheKey = null;
            dismissProgressDialog();
            // Drops any deferred message, so onStart does not show a dialog for a request that has
            // already finished.
            pendingShownProgressMessageId = -1;

            if (e != null) {
                e.printStackTrace();
            }

            if (listener != null) {
                listener.onFailedToShareFolder(SharingHelper.this, e);
            }
        }

        @Override
        public void onRequestSuccess(Message result) {
            if (result != null) {
                spiceReqCacheKey = null;
                dismissProgressDialog();
                pendingShownProgressMessageId = -1;

                if (listener != null) {
                    listener.onShareFolderCreated(SharingHelper.this);
                }
            } else {
                // A null result is routed to onRequestFailure(null), so the listener can receive a
                // null exception.
                TokKnoxLog.w(TAG, "Cache key %s found for api request but result not found. Treat as error.", spiceReqCacheKey);

                onRequestFailure(null);
            }
        }

        @Override
        public void onRequestNotFound() {
            // Called when addListenerIfPending finds nothing pending under the key; it reads the
            // stored result instead, so a request that finished while the owner was stopped is
            // still reported.
            spiceMgr.getFromCache(Message.class, REQUEST_CREATE_ITEM, 0L, this);
        }
    }

    private class ShareItemsRequestListener implements PendingRequestListener<MessagesList> {

        @Override
        public void onRequestFailure(SpiceException e) {
            spiceReqCacheKey = null;
            dismissProgressDialog();
            pendingShownProgressMessageId = -1;

            if (e != null) {
                e.printStackTrace();
            }

            if (listener != null) {
                listener.onFailedToShareItems(SharingHelper.this, e);
            }
        }

        @Override
        public void onRequestSuccess(MessagesList result) {
            if (result != null) {
                // An empty list is handled the same way as a null one, as a failure.
                if (result.size() > 0) {
                    spiceReqCacheKey = null;
                    dismissProgressDialog();
                    pendingShownProgressMessageId = -1;

                    if (listener != null) {
                        listener.onItemsShared(SharingHelper.this);
                    }
                } else {
                    onRequestFailure(null);
                }
            } else {
                TokKnoxLog.w(TAG, "Cache key %s found for api request but result not found. Treat as error.", spiceReqCacheKey);

                onRequestFailure(null);
            }
        }

        @Override
        public void onRequestNotFound() {
            spiceMgr.getFromCache(MessagesList.class, REQUEST_SHARE_ITEMS, 0L, this);
        }
    }

    /**
     * Shared by delete, move and read-status; the callback is chosen by comparing spiceReqCacheKey
     * with the three keys.
     */
    private class StringSetRequestListener implements PendingRequestListener<StringSet> {

        @Override
        public void onRequestFailure(SpiceException e) {
            dismissProgressDialog();
            pendingShownProgressMessageId = -1;

            if (e != null) {
                e.printStackTrace();
            }

            if (listener != null) {
                // The key is still set here and is cleared only at the end of the method, because
                // the dispatch needs it; clearing it first, as the other listeners do, would match
                // no branch and fire no callback.
                if (StringUtils.equals(spiceReqCacheKey, REQUEST_DELETE_ITEMS)) {
                    listener.onSharedItemsDeleted(SharingHelper.this, 0);
                } else if (StringUtils.equals(spiceReqCacheKey, REQUEST_MOVE_ITEMS)) {
                    listener.onSharedItemsMoved(SharingHelper.this, 0);
                } else if (StringUtils.equals(spiceReqCacheKey, REQUEST_MARK_READ_ITEMS)) {
                    listener.onSharedItemsReadStatusUpdated(SharingHelper.this, 0);
                }
            }

            spiceReqCacheKey = null;
        }

        @Override
        public void onRequestSuccess(StringSet result) {
            if (result != null) {
                if (result.size() > 0) {
                    dismissProgressDialog();
                    pendingShownProgressMessageId = -1;

                    if (listener != null) {
                        if (StringUtils.equals(spiceReqCacheKey, REQUEST_DELETE_ITEMS)) {
                            // The count is the size of the returned set. For example, a delete
                            // whose reply holds three ids reports onSharedItemsDeleted(helper, 3).
                            listener.onSharedItemsDeleted(SharingHelper.this, result.size());
                        } else if (StringUtils.equals(spiceReqCacheKey, REQUEST_MOVE_ITEMS)) {
                            listener.onSharedItemsMoved(SharingHelper.this, result.size());
                        } else if (StringUtils.equals(spiceReqCacheKey, REQUEST_MARK_READ_ITEMS)) {
                            listener.onSharedItemsReadStatusUpdated(SharingHelper.this,
                                    result.size());
                        }
                    }

                    // Cleared only after the dispatch above, for the same reason as in
                    // onRequestFailure.
                    spiceReqCacheKey = null;
                } else {
                    onRequestFailure(null);
                }
            } else {
                TokKnoxLog.w(TAG, "Cache key %s found for api request but result not found. Treat as error.", spiceReqCacheKey);

                onRequestFailure(null);
            }
        }

        @Override
        public void onRequestNotFound() {
            // Uses the current key rather than a constant, because three operations share this
            // result type.
            spiceMgr.getFromCache(StringSet.class, spiceReqCacheKey, 0L, this);
        }
    }

    /**
     * Created lazily and then reused, so execute and addListenerIfPending in onStart get the same
     * instance.
     */
    private PendingRequestListener<Message> createFolderReqListener;
    private PendingRequestListener<MessagesList> shareItemsReqListener;
    private PendingRequestListener<StringSet> stringSetReqListener;

    /**
     * Exactly one of ownerFragment and ownerActivity is set; every context lookup uses the
     * activity if present, otherwise the fragment's getActivity().
     */
    public SharingHelper(Fragment owner, String driveId) {
        if (owner == null) {
            throw new IllegalArgumentException("Must supply the owner");
        }

        if (driveId == null) {
            throw new IllegalArgumentException("Must supply the ID of the drive");
        }

        spiceMgr = new SpiceManager(MessagingApiService.class);
        ownerFragment = owner;
        this.driveId = driveId;
    }

    public SharingHelper(FragmentActivity owner, String driveId) {
        if (owner == null) {
            throw new IllegalArgumentException("Must supply the owner");
        }

        if (driveId == null) {
            throw new IllegalArgumentException("Must supply the ID of the drive");
        }

        spiceMgr = new SpiceManager(MessagingApiService.class);
        ownerActivity = owner;
        this.driveId = driveId;
    }

    /**
     * May be null; each call site checks for null before invoking a callback.
     */
    public void setSharingResultListener(SharingResultListener l) {
        listener = l;
    }

    /**
     * Returns one of the REQUEST_* keys, or null when no request is tracked.
     */
    public String getRequestInProgress() {
        return spiceReqCacheKey;
    }

    /**
     * Posts a new message to the drive's group carrying one "folder" attachment whose info names
     * the target path and the local metadata JSON file. If that file cannot be prepared,
     * onFailedToShareFolder receives a null exception and no dialog is shown and no request is
     * sent.
     */
    public void createSharedFolder(@NonNull String path) {
        File metadataFile = getDefaultSharedFolderMetadataFile();

        if (metadataFile == null) {
            if (listener != null) {
                listener.onFailedToShareFolder(this, null);
            }

            return;
        }

        Attachment.Info info = new Attachment.Info();

        info.setFolder(path);
        info.setFormat("json");
        info.setFileName(metadataFile.getAbsolutePath());

        Attachment att = new Attachment();

        att.setType("folder");
        att.setInfo(info);

        LinkedList<Attachment> attachments = new LinkedList<Attachment>();

        attachments.add(att);

        // When the owner's state is already saved, the message id is kept and onStart shows the
        // dialog.
        if (!newFragmentTransactionProhibited) {
            showProgressDialog(R.string.progress_msg_create_item);
        } else {
            TokKnoxLog.w(TAG, "Unsafe to show progress dialog in createSharedFolder() now. Schedule to show it in onStart().");
            pendingShownProgressMessageId = R.string.progress_msg_create_item;
        }

        spiceReqCacheKey = REQUEST_CREATE_ITEM;

        // Removing the old entry first stops onRequestNotFound from later reading a result left by
        // an earlier run. If the wait times out or fails, the error is only printed and the
        // request is executed anyway.
        Future<?> cachedEntryRemovalFuture =
                spiceMgr.removeDataFromCache(Message.class, spiceReqCacheKey);

        if (cachedEntryRemovalFuture != null) {
            try {
                cachedEntryRemovalFuture.get(1, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (createFolderReqListener == null) {
            createFolderReqListener = new CreateFolderRequestListener();
        }

        spiceMgr.execute(
                NewMessageRequest.newMessageToGroup(driveId, attachments),
                spiceReqCacheKey,
                -1L,
                createFolderReqListener);
    }

    /**
     * Returns the metadata file in the temporary files directory, copying it from the bundled
     * asset when it is absent. Returns null if there is no temporary directory, if removing a
     * directory in its place fails, or if the copy fails.
     */
    private File getDefaultSharedFolderMetadataFile() {
        Context ctx = null;

        if (ownerActivity != null) {
            ctx = ownerActivity;
        } else {
            ctx = ownerFragment.getActivity();
        }

        File tempFilesDir = CacheDirectoryUtils.getTemporaryFilesDirectory(ctx);
        File metadataFile = null;

        if (tempFilesDir == null) {
            return metadataFile;
        }

        metadataFile = new File(tempFilesDir, "sharedFolderMetadata.json");

        // An existing regular file is reused as is; its contents are not checked.
        if (metadataFile.exists()) {
            if (metadataFile.isDirectory()) {
                // A directory in place of the metadata file is malformed; remove it

                try {
                    FileUtils.deleteDirectory(metadataFile);

                    TokKnoxLog.i(TAG,
                            "Removed existing default shared folder metadata file %s becaused it is a directory.",
                            metadataFile.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();

                    return null;
                }
            } else {
                // File exists, and it's already in place

                return metadataFile;
            }
        }

        FileOutputStream outs = null;
        InputStream ins = null;

        try {
            outs = new FileOutputStream(metadataFile);
            ins = ctx.getAssets().open("sharedFolderMetadata.json");

            IOUtils.copy(ins, outs);
        } catch (Exception e) {
            // Any error while opening or copying makes the method return null, so the caller
            // reports failure.
            metadataFile = null;

            e.printStackTrace();
        } finally {
            // closeQuietly accepts null, so cleanup still works when a stream was never opened.
            IOUtils.closeQuietly(outs);
            IOUtils.closeQuietly(ins);
        }

        return metadataFile;
    }

    private void showProgressDialog(int msgId) {
        if (ownerActivity != null) {
            ProgressUtils.showProgressDialog(ownerActivity, msgId);
        } else {
            ProgressUtils.showProgressDialog(ownerFragment, msgId);
        }
    }

    private void dismissProgressDialog() {
        if (ownerActivity != null) {
            ProgressUtils.dismissProgressDialog(ownerActivity);
        } else {
            ProgressUtils.dismissProgressDialog(ownerFragment);
        }
    }

    /**
     * The two lists must have the same non-zero length. For example, two URIs with one folder path
     * throws IllegalArgumentException before any dialog is shown.
     */
    public void shareItems(@NonNull List<String> folderPaths, @NonNull List<Uri> itemUris) {
        if (itemUris.size() == 0) {
            throw new IllegalArgumentException("Must supply the URI of at least one item to share");
        }

        if (folderPaths.size() != itemUris.size()) {
            throw new IllegalArgumentException(
                    "Sizes of folder paths and item URIs did not match");
        }

        if (!newFragmentTransactionProhibited) {
            showProgressDialog(R.string.progress_msg_share_media);
        } else {
            TokKnoxLog.w(TAG, "Unsafe to show progress dialog in shareItems() now. Schedule to show it in onStart().");
            pendingShownProgressMessageId = R.string.progress_msg_share_media;
        }

        spiceReqCacheKey = REQUEST_SHARE_ITEMS;

        Future<?> cachedEntryRemovalFuture =
                spiceMgr.removeDataFromCache(MessagesList.class, spiceReqCacheKey);

        if (cachedEntryRemovalFuture != null) {
            try {
                cachedEntryRemovalFuture.get(1, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (shareItemsReqListener == null) {
            shareItemsReqListener = new ShareItemsRequestListener();
        }

        // The request gets a Context from the activity, or else from the fragment, which must then
        // be attached for getActivity() to return one.
        spiceMgr.execute(
                new ShareItemsRequest(
                        ownerActivity != null ? ownerActivity : ownerFragment.getActivity(),
                        driveId,
                        folderPaths,
                        itemUris),
                spiceReqCacheKey,
                -1L,
                shareItemsReqListener);
    }

    /**
     * Deletes the messages behind the given nodes by collecting each DriveItem's id; the outcome
     * arrives through onSharedItemsDeleted.
     */
    public void deleteSharedItems(@NonNull List<Tree.Node<DriveItem>> items) {
        if (items.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one item");
        }

        if (!newFragmentTransactionProhibited) {
            showProgressDialog(R.string.progress_msg_delete_shared_album_items);
        } else {
            TokKnoxLog.w(TAG, "Unsafe to show progress dialog in deleteSharedItems() now. Schedule to show it in onStart().");
            pendingShownProgressMessageId = R.string.progress_msg_delete_shared_album_items;
        }

        spiceReqCacheKey = REQUEST_DELETE_ITEMS;

        Future<?> cachedEntryRemovalFuture =
                spiceMgr.removeDataFromCache(StringSet.class, spiceReqCacheKey);

        if (cachedEntryRemovalFuture != null) {
            try {
                cachedEntryRemovalFuture.get(1, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (stringSetReqListener == null) {
            stringSetReqListener = new StringSetRequestListener();
        }

        // A set, so two nodes with the same id send that id only once.
        Set<String> ids = new HashSet<String>();

        for (Tree.Node<DriveItem> node : items) {
            ids.add(node.getData().getId());
        }

        spiceMgr.execute(new DeleteMessagesRequest(ids),
                spiceReqCacheKey,
                -1L,
                stringSetReqListener);
    }

    /**
     * Moves each item to path by updating its attachment info; the outcome arrives through
     * onSharedItemsMoved.
     */
    public void moveSharedItems(
            @NonNull List<Tree.Node<DriveItem>> items, @NonNull String path) {
        if (items.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one item");
        }

        if (!newFragmentTransactionProhibited) {
            showProgressDialog(R.string.progress_msg_move_items);
        } else {
            TokKnoxLog.w(TAG, "Unsafe to show progress dialog in moveSharedItems() now. Schedule to show it in onStart().");
            pendingShownProgressMessageId = R.string.progress_msg_move_items;
        }

        spiceReqCacheKey = REQUEST_MOVE_ITEMS;

        Future<?> cachedEntryRemovalFuture =
                spiceMgr.removeDataFromCache(StringSet.class, spiceReqCacheKey);

        if (cachedEntryRemovalFuture != null) {
            try {
                cachedEntryRemovalFuture.get(1, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (stringSetReqListener == null) {
            stringSetReqListener = new StringSetRequestListener();
        }

        // A single Info with only the folder set is shared by every item added to the request.
        Attachment.Info info = new Attachment.Info();

        info.setFolder(path);

        UpdateMessageAttachmentInfoRequest req =
                new UpdateMessageAttachmentInfoRequest();

        for (Tree.Node<DriveItem> node : items) {
            DriveItem item = node.getData();

            req.add(item.getId(), item.getType(), info);
        }

        spiceMgr.execute(req,
                spiceReqCacheKey,
                -1L,
                stringSetReqListener);
    }

    /**
     * Unlike the other operations, this one shows or defers no dialog, although its listener still
     * calls dismissProgressDialog on completion.
     */
    public void updateSharedItemReadStatus(@NonNull Set<String> ids, boolean status) {
        if (ids.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one ID of a message");
        }

        spiceReqCacheKey = REQUEST_MARK_READ_ITEMS;

        Future<?> cachedEntryRemovalFuture =
                spiceMgr.removeDataFromCache(StringSet.class, spiceReqCacheKey);

        if (cachedEntryRemovalFuture != null) {
            try {
                cachedEntryRemovalFuture.get(1, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (stringSetReqListener == null) {
            stringSetReqListener = new StringSetRequestListener();
        }

        spiceMgr.execute(new UpdateReadStatusRequest(ids, status),
                spiceReqCacheKey,
                -1L,
                stringSetReqListener);
    }

    /**
     * Only a non-null key is saved. From here until onStart, any operation started defers its
     * dialog.
     */
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (spiceReqCacheKey != null) {
            outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
        }

        newFragmentTransactionProhibited = true;
    }

    /**
     * Must run before onStart, so the restored key lets onStart reattach the right listener.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
        }
    }

    /**
     * The manager is started before addListenerIfPending is called below, and the deferred dialog
     * is shown before any listener can fire and dismiss it.
     */
    public void onStart() {
        newFragmentTransactionProhibited = false;

        spiceMgr.start(ownerActivity != null ? ownerActivity : ownerFragment.getActivity());

        if (-1 != pendingShownProgressMessageId) {
            TokKnoxLog.i(TAG, "Found a pending progress message to be shown.");

            showProgressDialog(pendingShownProgressMessageId);

            pendingShownProgressMessageId = -1;
        }

        // If the request is still pending, the listener is attached to it; if not, the listener's
        // onRequestNotFound reads the cached result.
        if (StringUtils.equals(spiceReqCacheKey, REQUEST_CREATE_ITEM)) {
            if (createFolderReqListener == null) {
                createFolderReqListener = new CreateFolderRequestListener();
            }

            spiceMgr.addListenerIfPending(Message.class, spiceReqCacheKey, createFolderReqListener);
        } else if (StringUtils.equals(spiceReqCacheKey, REQUEST_SHARE_ITEMS)) {
            if (shareItemsReqListener == null) {
                shareItemsReqListener = new ShareItemsRequestListener();
            }

            spiceMgr.addListenerIfPending(MessagesList.class, spiceReqCacheKey,
                    shareItemsReqListener);
        } else if (StringUtils.equals(spiceReqCacheKey, REQUEST_DELETE_ITEMS)
                || StringUtils.equals(spiceReqCacheKey, REQUEST_MOVE_ITEMS)
                || StringUtils.equals(spiceReqCacheKey, REQUEST_MARK_READ_ITEMS)) {
            if (stringSetReqListener == null) {
                stringSetReqListener = new StringSetRequestListener();
            }

            spiceMgr.addListenerIfPending(StringSet.class, spiceReqCacheKey, stringSetReqListener);
        }
    }

    /**
     * Results that complete while the manager is stopped are reached on the next onStart, either
     * through the pending request or through the cache lookup.
     */
    public void onStop() {
        spiceMgr.shouldStop();
    }
}
