package com.valrenex.tokknox.media;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.users.model.Session;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Component that downloads media from remote server and notifies the listener about download completion with
 * the media type.
 *
 * The implementation relies on Android downloads manager.
 */
public class MediaDownloader implements ActivityLifeCycleListener
{
    /**
     * Key for {@link #requestIds} instance state value
     */
    private final static String STATE_KEY_REQUEST_IDS = "MediaDownloader.StateKey.reqIds";

    /**
     * Holds the application context, so the downloader does not keep an Activity alive while it
     * outlives it.
     */
    private final Context context;
    private final DownloadManager downloadManager;
    private final String serverBaseUrl;
    private final String appName;
    /**
     * IDs of downloads started here and not yet reported. It is null until the first download or
     * restore.
     */
    private List<Long> requestIds;
    private DownloadResultListener resultListener;
    private IntentFilter resultFilter;
    private Listener listener;

    @Inject
    public MediaDownloader(@NonNull Context context)
    {
        this.context = context.getApplicationContext();
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The file name is appended to this URL after being encoded.
        serverBaseUrl = context.getString(R.string.appconfig_server_base_url) + "getFile?fileName=";
        appName = context.getString(R.string.appconfig_app_name);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {

        ///
        /// restore state
        ///

        if (null != savedInstanceState)
        {
            long[] requestIdsArray = savedInstanceState.getLongArray(STATE_KEY_REQUEST_IDS);
            if (null != requestIdsArray)
            {
                // Restores the pending IDs so that downloads finishing while the activity was gone
                // can still be reported in onStart.
                requestIds = new LinkedList<Long>();
                for (long id : requestIdsArray)
                {
                    requestIds.add(id);
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        ///
        /// register download result listener
        ///

        if (null == resultListener || !resultListener.isRegistered())
        {
            if (null == resultListener)
            {
                resultListener = new DownloadResultListener();
                resultFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            }
            // The receiver is only registered between onStart and onStop. Broadcasts sent while
            // stopped are caught up by the status query below.
            context.registerReceiver(resultListener, resultFilter);
            resultListener.setRegistered(true);
        }

        ///
        /// check status of active media requests
        ///

        if (null != requestIds && !requestIds.isEmpty())
        {
            // The query looks only for finished downloads. Downloads still running stay in
            // requestIds and are reported later by the broadcast.
            DownloadManager.Query q = new DownloadManager.Query()
                    .setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED)
                    .setFilterById(getRequestIdArray());

            Cursor cursor = null;
            try
            {
                cursor = downloadManager.query(q);
                if (null != cursor && cursor.moveToFirst())
                {
                    int idColumn = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
                    int statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                    do
                    {
                        long id = cursor.getLong(idColumn);
                        // Checked against the list because onDownloadCompleted removes entries
                        // while the cursor is being walked.
                        if (requestIds.contains(id))
                        {
                            int status = cursor.getInt(statusColumn);
                            if (DownloadManager.STATUS_SUCCESSFUL == status)
                            {
                                onDownloadCompleted(id);
                            } else
                            {
                                // A failed download is dropped without notifying the listener. The
                                // cast of remove(Object) to Long removes by value, not by index.
                                requestIds.remove(id);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (null != cursor)
                {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void onStop()
    {
        ///
        /// unregister download result listeners
        ///

        if (null != resultListener && resultListener.isRegistered())
        {
            context.unregisterReceiver(resultListener);
            resultListener.setRegistered(false);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        if (null != requestIds && !requestIds.isEmpty())
        {
            // Nothing is saved when the list is empty, so a restore leaves requestIds null.
            outState.putLongArray(STATE_KEY_REQUEST_IDS, getRequestIdArray());
        }
    }

    /**
     * Converts collection {@link #requestIds} into array of {@code long}
     */
    private long[] getRequestIdArray()
    {
        long[] requestIdsArray = new long[requestIds.size()];
        int k = 0;
        for (long id : requestIds)
        {
            requestIdsArray[k++] = id;
        }
        return requestIdsArray;
    }

    /**
     * Sets listener for download notifications
     *
     * @param listener new listener or {@code null} to clear
     */
    public void setListener(@Nullable Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Gets a path on local storage where downloaded file is already available.
     *
     * @param filename  file that is looking for
     * @param mediaType file's media type
     * @return path to downloaded file or {@code null} if local file is not available
     */
    @Nullable
    public Uri getDownloadedFile(@NonNull String filename, @Nullable String mediaType)
    {
        File file = getLocalFile(filename, mediaType);
        return (null != file && file.exists() && !file.isDirectory()) ? Uri.fromFile(file) : null;
    }

    /**
     * Starts file download
     * <p/>
     * Property {@link MediaDownloader#listener} if set will be notified when operation completes.
     *
     * @param filename  name of remote file
     * @param mediaType remote file's media type
     * @return ID of download request ({@link android.app.DownloadManager.Request}).
     */
    public long download(@NonNull String filename, @Nullable String mediaType)
    {
        // This rejects names such as "../x" that resolve outside the app folder, before anything
        // is enqueued.
        if (null == getLocalFile(filename, mediaType))
        {
            throw new IllegalArgumentException("Invalid file name: " + filename);
        }

        DownloadManager.Request request = new DownloadManager.Request(getDownloadUri(filename))
                .setDestinationInExternalPublicDir(getMediaDirectoryName(mediaType), getRelativeFilePath(filename))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setTitle(filename)
                .addRequestHeader("Cookie", Session.getCurrent().getAuthenticationParameters());

        request.allowScanningByMediaScanner();

        long downloadId = downloadManager.enqueue(request);
        if (null == requestIds)
        {
            requestIds = new LinkedList<Long>();
        }
        requestIds.add(downloadId);
        return downloadId;
    }

    private Uri getDownloadUri(String filename)
    {
        return Uri.parse(serverBaseUrl + Uri.encode(filename));
    }

    /**
     * Matches media type with media directory name. Types {@link MediaType#DOCUMENT} and {@link MediaType#FOLDER} are
     * not recognized and therefore {@link Environment#DIRECTORY_DOWNLOADS} is returned in such cases.
     *
     * @param mediaType media type
     * @return media directory name.
     */
    private String getMediaDirectoryName(String mediaType)
    {
        String dirName;
        if (StringUtils.equalsIgnoreCase(mediaType, MediaType.IMAGE))
        {
            dirName = Environment.DIRECTORY_PICTURES;
        }
        else if (StringUtils.equalsIgnoreCase(mediaType, MediaType.AUDIO))
        {
            dirName = Environment.DIRECTORY_MUSIC;
        }
        else if (StringUtils.equalsIgnoreCase(mediaType, MediaType.VIDEO))
        {
            dirName = Environment.DIRECTORY_MOVIES;
        }
        else
        {
            dirName = Environment.DIRECTORY_DOWNLOADS;
        }
        return dirName;
    }

    private String getRelativeFilePath(String filename)
    {
        // Gives "appName/filename", which is relative to the public media directory.
        return String.format("%s%c%s", appName, File.separatorChar, filename);
    }

    /**
     * Resolves local file for given remote file name, or {@code null} if it would lie outside the app's media folder.
     */
    private File getLocalFile(String filename, String mediaType)
    {
        File storageDir = Environment.getExternalStoragePublicDirectory(getMediaDirectoryName(mediaType));
        File appDir = new File(storageDir, appName);
        File file = new File(storageDir, getRelativeFilePath(filename));
        try
        {
            String basePath = appDir.getCanonicalPath() + File.separator;
            // The trailing separator stops a sibling folder like "appNameX" from matching the
            // prefix.
            return file.getCanonicalPath().startsWith(basePath) ? file : null;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Notifies listeners about successful completion of download operation.
     */
    private void onDownloadCompleted(long requestId)
    {
        ///
        /// validate if notification is expected and for which media
        ///

        if (null == requestIds || !requestIds.remove(requestId) || null == listener)
        {
            return;
        }

        ///
        /// read download media type and local file path
        ///

        Uri fileUri = null;
        String mediaType = null;
        DownloadManager.Query q = new DownloadManager.Query()
                .setFilterById(requestId)
                .setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);

        Cursor cursor = null;
        try
        {
            cursor = downloadManager.query(q);
            if (null != cursor && cursor.moveToFirst())
            {
                mediaType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                fileUri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }

        ///
        /// notify listener
        ///

        if (null != fileUri && null != mediaType)
        {
            listener.onDownloadCompleted(requestId, fileUri, mediaType);
        }
    }

    /**
     * Download result listener
     */
    private class DownloadResultListener extends BroadcastReceiver
    {
        private boolean registered;

        public boolean isRegistered()
        {
            return registered;
        }

        public void setRegistered(boolean registered)
        {
            this.registered = registered;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing extra gives -1, which is never in requestIds and is therefore ignored.
            onDownloadCompleted(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
        }
    }

    ///
    /// Listener
    ///

    /**
     * Download notification listener
     */
    public interface Listener
    {
        /**
         * Called when requested resource has been downloaded to local storage successfully.
         *
         * @param requestId   request ID that was returned when scheduling download operation
         * @param media       path to local file
         * @param mediaType   local file's media type
         */
        void onDownloadCompleted(long requestId, @NonNull Uri media, @NonNull String mediaType);
    }
}
