/*
 * Performs folder creation, item import, moves and deletes against a content provider URI on
 * behalf of an owning fragment or activity, and reports outcomes through an ImportResultListener.
 * Folder, move and delete are synchronous resolver calls. Import runs as a RoboSpice request whose
 * cache key is held and saved in instance state, so a recreated owner can reattach to it in
 * onStart. The owner must forward onCreate, onSaveInstanceState, onStart and onStop, because they
 * start and stop the spice manager and decide whether the progress dialog is shown now or
 * deferred.
 */
package com.valrenex.tokknox.document.robospice.model;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.document.robospice.request.ImportItemsRequest;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.robospice.LocalTaskService;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.utils.Tree;
import com.valrenex.tokknox.utils.UriList;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class to create folder and import items.
 *
 * Usages:
 * 1) Create instance. either the ownerFragment or ownerActivity will be used to show
 *    progress dialog during importing process, depending on which one is provided.
 *
 * 2) Forward the lifecycle calls of the owner to the instance (i.e. onCreate(Bundle),
 *    onSaveInstanceState(Bundle), onStart() and onStop()).
 */
public class ImportHelper {
    private static final String TAG = "SharingHelper";
    /**
     * One fixed cache key serves all imports, so only one import is tracked at a time and each new
     * import replaces the cached result of the previous one.
     */
    private static final String REQ_CACHE_KEY_CREATE_ITEM = "CreateDriveItem";
    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";

    // Member variables
    private Uri contentUri;
    private Fragment ownerFragment;
    private FragmentActivity ownerActivity;
    private ImportResultListener listener;
    private PendingRequestListener<UriList> importReqListener;
    private SpiceManager spiceMgr;

    /**
     * Set once the owner has saved its state; while true, importItems defers the progress dialog
     * to onStart instead of showing it.
     */
    private boolean newFragmentTransactionProhibited = false;
    /**
     * -1 means no dialog is waiting; otherwise it holds the message resource that onStart shows.
     */
    private int pendingShownProgressMessageId = -1;
    /**
     * Non-null from the start of an import until a result or failure is handled, and restored
     * across recreation; isRequestInProgress reads it directly.
     */
    private String spiceReqCacheKey;

    /**
     * Exactly one owner is set by each constructor; every method uses the activity if present,
     * otherwise the fragment's activity.
     */
    public ImportHelper(@NonNull Uri contentUri,
                        @NonNull Fragment owner) {
        this.spiceMgr = new SpiceManager(LocalTaskService.class);
        this.contentUri = contentUri;
        this.ownerFragment = owner;
    }

    public ImportHelper(@NonNull Uri contentUri,
                        @NonNull FragmentActivity owner) {
        this.spiceMgr = new SpiceManager(LocalTaskService.class);
        this.contentUri = contentUri;
        this.ownerActivity = owner;
    }

    public void setImportResultListener(ImportResultListener l) {
        this.listener = l;
    }

    public boolean isRequestInProgress() {
        return spiceReqCacheKey != null;
    }

    /**
     * Inserts a folder row whose name is the last path segment and whose folder column holds the
     * full path; for example /a/b/Reports gives the name Reports. A null insert result is reported
     * as a folder failure with a null exception. A current session is required for the user id.
     */
    public void createFolder(@NonNull String folderPath) {
        ContentValues vals = new ContentValues();
        vals.put("userId",
                 Session.getCurrent().getUserId());
        vals.put("name",
                 folderPath.substring(folderPath.lastIndexOf('/') + 1));
        vals.put("mediatype",
                 "folder");
        vals.put("folder",
                 folderPath);

        Context ctx;
        if(ownerActivity != null) {
            ctx = ownerActivity;
        } else {
            ctx = ownerFragment.getActivity();
        }
        Uri result = ctx.getContentResolver().insert(contentUri, vals);
        if(result != null) {
            if(listener != null) {
                listener.onFolderCreated(this);
            }
        } else {
            if(listener != null) {
                listener.onFailedToImportFolder(this, null);
            }
        }
    }

    /**
     * Shows or defers the progress dialog, clears any cached result under the shared key, and
     * starts ImportItemsRequest. The always-expired cache duration forces a fresh run instead of
     * reuse of an earlier result. The outcome arrives through ImportRequestListener, and an empty
     * uri list is rejected up front.
     */
    public void importItems(@NonNull String folderPath,
                            @NonNull List<Uri> uris) {
        if(uris.size() == 0) throw new IllegalArgumentException("Must supply the URI of at least one item to import");

        if(newFragmentTransactionProhibited == false) {
            showProgressDialog(R.string.progress_msg_import_items);
        } else {
            TokKnoxLog.w(TAG, "Unsafe to show progress dialog in importItems() now. Schedule to show it in onStart().");
            pendingShownProgressMessageId = R.string.progress_msg_import_items;
        }

        spiceReqCacheKey = REQ_CACHE_KEY_CREATE_ITEM;
        // Waits up to one second for the cache removal so a stale result is not delivered for the
        // new request; a timeout or error is only printed and the import continues.
        Future<?> f = spiceMgr.removeDataFromCache(UriList.class,
                                                    spiceReqCacheKey);
        if(f != null) {
            try {
                f.get(1, TimeUnit.SECONDS);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        if(importReqListener == null) {
            importReqListener = new ImportRequestListener();
        }

        ImportItemsRequest req = new ImportItemsRequest(ownerActivity != null ? ownerActivity : ownerFragment.getActivity(),
                                                        contentUri,
                                                        folderPath,
                                                        uris);
        spiceMgr.execute(req,
                         spiceReqCacheKey,
                         DurationInMillis.ALWAYS_EXPIRED,
                         importReqListener);
    }

    /**
     * Sets the folder column of every selected row in one resolver call. The listener always
     * receives onItemsMoved, with 0 when no rows changed, since there is no separate failure
     * callback.
     */
    public void moveItems(@NonNull List<Tree.Node<DriveItem>> items,
                          @NonNull String folderPath) {
        if(items.size() == 0) throw new IllegalArgumentException("Must supply at least one item");

        ContentValues vals = new ContentValues();
        vals.put("folder",
                 folderPath);

        String selection = constructSelectionClause(items);
        Context ctx;
        if(ownerActivity != null) {
            ctx = ownerActivity;
        } else {
            ctx = ownerFragment.getActivity();
        }
        int numRowsUpdated = ctx.getContentResolver().update(contentUri,
                                                    vals,
                                                    selection,
                                                    null);
        if(numRowsUpdated > 0) {
            if(listener != null) {
                listener.onItemsMoved(this, numRowsUpdated);
            }
        } else {
            if(listener != null) {
                listener.onItemsMoved(this, 0);
            }
        }
    }

    /**
     * Deletes every selected row in one resolver call and reports the count through
     * onItemsDeleted, using 0 when nothing was deleted.
     */
    public void deleteItems(@NonNull List<Tree.Node<DriveItem>> items) {
        if(items.size() == 0) throw new IllegalArgumentException("Must supply at least one item");

        String selection = constructSelectionClause(items);
        Context ctx;
        if(ownerActivity != null) {
            ctx = ownerActivity;
        } else {
            ctx = ownerFragment.getActivity();
        }
        int numRowsDeleted = ctx.getContentResolver().delete(contentUri,
                                                             selection,
                                                             null);
        if(numRowsDeleted > 0) {
            if(listener != null) {
                listener.onItemsDeleted(this, numRowsDeleted);
            }
        } else {
            if(listener != null) {
                listener.onItemsDeleted(this, 0);
            }
        }
    }

    /**
     * Builds an IN clause from the items' ids; for example ids 4 and 9 give _id IN (4,9). Removing
     * the trailing comma relies on the list being non-empty, which both callers enforce.
     */
    private String constructSelectionClause(@NonNull List<Tree.Node<DriveItem>> items) {
        StringBuilder sb = new StringBuilder();
        sb.append(BaseColumns._ID).append(" IN (");
        for(Tree.Node<DriveItem> item : items) {
            sb.append(item.getData().getId()).append(',');
        }

        // Remove the last comma
        sb.delete(sb.length() - 1, sb.length());
        sb.append(")");

        return sb.toString();
    }

    private void showProgressDialog(int messageResId) {
        if(ownerActivity != null) {
            ProgressUtils.showProgressDialog(ownerActivity, messageResId);
        } else {
            ProgressUtils.showProgressDialog(ownerFragment, messageResId);
        }
    }

    private void dismissProgressDialog() {
        if(ownerActivity != null) {
            ProgressUtils.dismissProgressDialog(ownerActivity);
        } else {
            ProgressUtils.dismissProgressDialog(ownerFragment);
        }
    }

    /**
     * Restores the import cache key so onStart can reattach to an import that was running before
     * recreation.
     */
    public void onCreate(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
        }
    }

    public void onSaveInstanceState(@NonNull Bundle savedState) {
        if(spiceReqCacheKey != null) {
            savedState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
        }
        newFragmentTransactionProhibited = true;
    }

    /**
     * Starts the spice manager before anything uses it. It then shows a deferred dialog and, if an
     * import key was saved, re-registers the listener for the pending request.
     */
    public void onStart() {
        newFragmentTransactionProhibited = false;
        spiceMgr.start(ownerActivity != null ? ownerActivity : ownerFragment.getActivity());

        if(-1 != pendingShownProgressMessageId) {
            TokKnoxLog.i(TAG, "Found a pending progress message to be shown.");
            showProgressDialog(pendingShownProgressMessageId);
            pendingShownProgressMessageId = -1;
        }

        if(StringUtils.equals(spiceReqCacheKey, REQ_CACHE_KEY_CREATE_ITEM)) {
            // Check for any pending creating item request
            if(importReqListener == null) {
                importReqListener = new ImportRequestListener();
            }
            // If the request is no longer pending, RoboSpice calls onRequestNotFound, which reads
            // the finished result from the cache.
            spiceMgr.addListenerIfPending(UriList.class, spiceReqCacheKey, importReqListener);
        }
    }

    /**
     * Stops the spice manager; a running import keeps its key, so the next onStart can pick it up
     * again.
     */
    public void onStop() {
        spiceMgr.shouldStop();
    }

    // Inner classes
    private class ImportRequestListener implements PendingRequestListener<UriList> {

        /**
         * Dismisses the dialog and clears the pending message and cache key so isRequestInProgress
         * turns false. The exception is null when reached from onRequestSuccess.
         */
        @Override
        public void onRequestFailure(SpiceException e) {
            dismissProgressDialog();
            pendingShownProgressMessageId = -1;

            if(e != null) {
                e.printStackTrace();
            }

            if(listener != null) {
                listener.onFailedToImportItems(ImportHelper.this, e);
            }

            spiceReqCacheKey = null;
        }

        /**
         * An empty or null result list is treated as a failure with a null exception.
         */
        @Override
        public void onRequestSuccess(UriList result) {
            if(result != null) {
                if(result.size() > 0) {
                    dismissProgressDialog();
                    pendingShownProgressMessageId = -1;

                    if(listener != null) {
                        listener.onItemsImported(ImportHelper.this);
                    }

                    spiceReqCacheKey = null;
                } else {
                    onRequestFailure(null);
                }
            } else {
                TokKnoxLog.w(TAG,
                        "Cache key %s found for api request but result not found. Treat as error.",
                        spiceReqCacheKey);
                onRequestFailure(null);
            }
        }

        /**
         * The request finished while no listener was attached, so the result is read from the
         * cache regardless of its age. The same listener then handles it, and a missing result
         * counts as a failure.
         */
        @Override
        public void onRequestNotFound() {
            spiceMgr.getFromCache(UriList.class,
                    spiceReqCacheKey,
                    DurationInMillis.ALWAYS_RETURNED,
                    this);
        }
    }

    /**
     * Outcome callbacks; the SpiceException is null for failures not raised by RoboSpice, such as
     * a failed folder insert or an empty import result.
     */
    public interface ImportResultListener {
        void onFolderCreated(ImportHelper helper);
        void onFailedToImportFolder(ImportHelper helper, SpiceException e);
        void onItemsImported(ImportHelper helper);
        void onFailedToImportItems(ImportHelper helper, SpiceException e);
        void onItemsDeleted(ImportHelper helper, int numRowsDeleted);
        void onItemsMoved(ImportHelper helper, int numRowsMoved);
    }

    /**
     * No-op implementation, so callers override only the callbacks they need.
     */
    public static class SimpleImportResultListener implements ImportResultListener {

        @Override
        public void onFolderCreated(ImportHelper importHelper) {
        }

        @Override
        public void onFailedToImportFolder(ImportHelper importHelper, SpiceException e) {
        }

        @Override
        public void onItemsImported(ImportHelper importHelper) {
        }

        @Override
        public void onFailedToImportItems(ImportHelper importHelper, SpiceException e) {
        }

        @Override
        public void onItemsDeleted(ImportHelper importHelper, int numRowsDeleted) {
        }

        @Override
        public void onItemsMoved(ImportHelper importHelper, int numRowsMoved) {

        }
    }
}
