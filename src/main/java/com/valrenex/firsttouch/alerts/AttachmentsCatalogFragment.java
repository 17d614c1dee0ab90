/*
 * Shows a grid of image, video and audio attachments taken from the fragment arguments, where each
 * thumbnail attachment becomes the preview of the media attachment right after it. Tapping a cell
 * opens the cached file in an external viewer. If there is no cached file, the tap starts a
 * download through the attachments source, marks the cell as busy and records the position in
 * latestRequest. The source listener clears the busy flag when a file arrives or is not found, and
 * opens the file only if it matches that latest tap. The busy flags and latestRequest survive
 * recreation through saved state. On its first start, onStart checks the flags against the cache
 * and requests again any download that has not finished.
 */
package com.valrenex.firsttouch.alerts;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrenex.firsttouch.alerts.model.Attachment;
import com.valrenex.tokknox.storage.model.AttachmentsSource;
import com.valrenex.tokknox.storage.robospice.AttachmentsSpiceManager;
import com.valrenex.tokknox.storage.robospice.model.SpiceAttachmentsSource;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.widget.MediaAttachmentPreview;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * A fragment that displays a grid of small preview for all media attachments. Clicking on any thumbnail preview launches an external
 * app suitable for viewing that media type such as an image viewer or video viewer.
 *
 */
public class AttachmentsCatalogFragment extends Fragment {

    private static final String TAG = "AttCatalogFrag";

    /** Fragment arguments key for a required list of {@link Attachment}s. @see AttachmentsCatalogFragment#newInstance(List) */
    private static final String ARGS_KEY_ATTACHMENTS = "ArgsKey.Attachments";

    /**
     * Saved-state key for the adapter's per-position downloading flags.
     */
    private static final String STATE_KEY_DOWNLOADING_INDICES = "StateKey.downloadingIndices";
    /**
     * Saved-state key for latestRequest; it is written only while a request is pending.
     */
    private static final String STATE_KEY_LATEST_REQUEST = "StateKey.latestRequest";

    /**
     * Create a new fragment instance that displays a grid of media attachments.
     *
     * @param attachments
     *      a non-empty {@link List} of {@link Attachment}s.
     *
     * @return
     *      a new {@link AttachmentsCatalogFragment} instance.
     *
     * @throws IllegalArgumentException
     *      if attachments is empty list.
     */
    public static AttachmentsCatalogFragment newInstance(@NonNull final List<Attachment> attachments) {

        // A null list fails here with a NullPointerException from size(), before the empty check
        // is reached.
        if (attachments.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one attachment");
        }

        Bundle args = new Bundle();
        // putParcelableArrayList needs an ArrayList, so the list is copied into one whatever List
        // type the caller passed.
        args.putParcelableArrayList(ARGS_KEY_ATTACHMENTS, new ArrayList<>(attachments));
        AttachmentsCatalogFragment frag = new AttachmentsCatalogFragment();
        frag.setArguments(args);
        return frag;
    }

    private MyAdapter myAdapter;
    private AttachmentsSource.AttachmentsSourceListener attSourceListener;
    private PauseOnScrollListener pauseOnScrollListener;
    private AttachmentsSource attSource;

    /* The position of the grid item the user requested most recently; -1 if none is pending. */
    private int latestRequest = AdapterView.INVALID_POSITION;

    /** Whether onStart has already checked the pending downloads once. */
    private boolean attSourceListenersAdded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getActivity().getResources();
        int colMargin = res.getDimensionPixelSize(R.dimen.fragment_attachments_catalog_column_spacing);
        int numCols = getOptimalNumberOfColumns(res);
        int width = res.getDisplayMetrics().widthPixels;
        // The margin is counted numCols + 1 times, once between each pair of columns and once at
        // each edge, and the remaining width is split evenly, rounding down. For example, width
        // 1080, 3 columns and margin 16 give (1080 - 4 * 16) / 3 = 338.67, so 338 px.
        int previewSize = (int)((float)(width - (numCols + 1) * colMargin)/(float)numCols);

        List<Attachment> attachments = null;
        Bundle args = getArguments();
        if (args != null) {
            attachments = args.getParcelableArrayList(ARGS_KEY_ATTACHMENTS);
        }

        // Both a missing bundle and an empty list are rejected, which covers a fragment built
        // without newInstance.
        if (attachments == null || attachments.isEmpty()) {
            throw new IllegalArgumentException("Missing attachments in fragment arguments");
        }

        // The adapter is rebuilt from the same arguments after recreation, so its positions line
        // up with the restored flags.
        myAdapter = new MyAdapter(previewSize, attachments);

        boolean[] status = null;
        if (savedInstanceState != null) {
            status = savedInstanceState.getBooleanArray(STATE_KEY_DOWNLOADING_INDICES);
            // The default covers saved states written when no request was pending, because
            // onSaveInstanceState skips the key in that case.
            latestRequest = savedInstanceState.getInt(STATE_KEY_LATEST_REQUEST, AdapterView.INVALID_POSITION);
        }

        if (status != null) {
            myAdapter.setDownloadingStatus(status);
        }

        attSource = new SpiceAttachmentsSource(getActivity(), new AttachmentsSpiceManager());
        attSourceListener = new AttachmentsSource.SimpleAttachmentsSourceListener() {

            @Override
            public void onAttachmentDownloaded(AttachmentsSource source, String fileName, String pathToDownloadedFile) {
                // A download counts as the user's request only when its file name matches the item
                // at latestRequest. If cells 0 and 2 are tapped in turn, latestRequest is 2, so
                // when cell 0 finishes its flag is only cleared and a log line is written.
                if (AdapterView.INVALID_POSITION != latestRequest &&
                        org.apache.commons.lang3.StringUtils.equals(((PreviewInfo) myAdapter.getItem(latestRequest)).mediaFileName, fileName)) {

                    PreviewInfo pvInfo = (PreviewInfo) myAdapter.getItem(latestRequest);
                    // The downloaded path is turned into a file URI before it is handed to the
                    // viewer.
                    displayAttachment(Uri.parse("file://" + pathToDownloadedFile), pvInfo.mediaType);
                    myAdapter.setDownloading(fileName, false);
                    // Clearing the pending position keeps a later callback for the same name from
                    // opening the viewer again.
                    latestRequest = AdapterView.INVALID_POSITION;
                } else {
                    myAdapter.setDownloading(fileName, false);
                    TokKnoxLog.i(TAG, "Previously selected attachment downloaded.");
                }
            }

            @Override
            public void onAttachmentNotFound(AttachmentsSource source, String fileName) {
                // The flag is cleared whether or not this was the latest request, so the cell's
                // spinner stops.
                myAdapter.setDownloading(fileName, false);

                if (AdapterView.INVALID_POSITION != latestRequest &&
                        org.apache.commons.lang3.StringUtils.equals(((PreviewInfo) myAdapter.getItem(latestRequest)).mediaFileName, fileName)) {
                    latestRequest = AdapterView.INVALID_POSITION;
                }

                // The error appears for every not-found callback, including downloads that are no
                // longer the latest request.
                ProgressUtils.showError(getActivity(), R.string.error_msg_download_attachment);
            }
        };
    }

    /**
     * Returns 3 columns by default, 4 from 720dp and 5 from 900dp of screen width. For example,
     * 800dp gives 4 and 600dp gives 3. An undefined width keeps 3.
     */
    private int getOptimalNumberOfColumns(Resources res) {

        int numCols = 3;

        int widthDp = res.getConfiguration().screenWidthDp;
        if (widthDp != Configuration.SCREEN_WIDTH_DP_UNDEFINED) {
            if (widthDp >= 900) {
                // There is plenty of horizontal space for 5 or more columns.
                numCols = 5;
            } else if (widthDp >= 720) {
                // A 7" tablet
                numCols = 4;
            }
        }

        return numCols;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter's flag array is saved as is; it is copied again when it is restored in
        // onCreate.
        outState.putBooleanArray(STATE_KEY_DOWNLOADING_INDICES, myAdapter.getDownloadingStatus());
        if (AdapterView.INVALID_POSITION != latestRequest) {
            outState.putInt(STATE_KEY_LATEST_REQUEST, latestRequest);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_attachments_catalog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout must contain a view with android.R.id.list. Casting it to AbsListView lets a
        // list or a grid serve.
        AbsListView listView = (AbsListView) view.findViewById(android.R.id.list);

        // The scroll listener outlives view recreation and is built only once. Its arguments tell
        // the image loader to pause while the view flings, not during normal scrolling.
        if (pauseOnScrollListener == null) {
            pauseOnScrollListener = new PauseOnScrollListener(ThumbnailUtils.getImageLoader(getActivity()),
                    false, true);
        }

        listView.setOnScrollListener(pauseOnScrollListener);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PreviewInfo pvInfo = (PreviewInfo) myAdapter.getItem(position);
                // A media item with a blank file name cannot be fetched, so only an error is
                // shown.
                if (org.apache.commons.lang3.StringUtils.isBlank(pvInfo.mediaFileName)) {
                    ProgressUtils.showError(getActivity(), R.string.error_msg_media_file_missing);
                } else {
                    // A cached copy is opened at once. Otherwise the download is started and the
                    // position is stored, so that a later tap on another cell replaces the earlier
                    // one as the pending request.
                    File cachedCopy = attSource.getCacheCopy(pvInfo.mediaFileName, pvInfo.mediaType);
                    if (cachedCopy != null) {
                        displayAttachment(Uri.fromFile(cachedCopy), pvInfo.mediaType);
                    } else {
                        latestRequest = position;
                        myAdapter.setDownloading(position, true);
                        attSource.download(pvInfo.mediaFileName, pvInfo.mediaType);
                        Toast.makeText(getActivity(), R.string.progress_msg_download_attachment, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        listView.setAdapter(myAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is added here and removed in onStop, so download callbacks reach this
        // fragment only while it is started.
        attSource.addListener(attSourceListener);
        ((SpiceAttachmentsSource)attSource).onStart();

        // The flag is not saved, so a recreated fragment runs this check again with the restored
        // downloading flags.
        if (!attSourceListenersAdded) {
            /*
             * Check if an item is being downloaded but the cache file is available because the download completed before this activity
             * got a chance to start.
             */
            int i = 0;
            // The loop index i follows the flag array, which lines up position by position with
            // the adapter's items.
            for (boolean downloading : myAdapter.getDownloadingStatus()) {
                if (downloading) {
                    PreviewInfo pvInfo = (PreviewInfo) myAdapter.getItem(i);
                    File cachedCopy = attSource.getCacheCopy(pvInfo.mediaFileName, pvInfo.mediaType);
                    if (cachedCopy != null) {
                        myAdapter.setDownloading(i, false);

                        // Only the position the user tapped last is opened automatically; other
                        // finished downloads just lose their spinner.
                        if (i == latestRequest) {
                            latestRequest = AdapterView.INVALID_POSITION;
                            displayAttachment(Uri.fromFile(cachedCopy), pvInfo.mediaType);
                        }
                    } else {
                        /* The download has not completed yet, so it is requested again. */
                        attSource.download(pvInfo.mediaFileName, pvInfo.mediaType);
                    }
                }
                i++;
            }

            // Refreshes the grid once after all the flag changes made in the loop.
            myAdapter.notifyDataSetChanged();

            attSourceListenersAdded = true;
        }
    }

    @Override
    public void onStop() {
        /*
         * The download status is kept unchanged so onStart can restart those downloads.
         */
        ((SpiceAttachmentsSource)attSource).onStop();
        attSource.removeListener(attSourceListener);

        super.onStop();
    }

    /**
     * Maps the media type to a wildcard MIME type for an ACTION_VIEW intent; the match ignores
     * case. Any type other than image, video or audio throws IllegalArgumentException.
     */
    private void displayAttachment(Uri uri, String mediaType) {
        final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        if (StringUtils.equalsIgnoreCase("image", mediaType)) {
            viewIntent.setDataAndType(uri, "image/*");
        } else if (StringUtils.equalsIgnoreCase("video", mediaType)) {
            viewIntent.setDataAndType(uri, "video/*");
        } else if (StringUtils.equalsIgnoreCase("audio", mediaType)) {
            viewIntent.setDataAndType(uri, "audio/*");
        } else {
            throw new IllegalArgumentException("Unsupported media type of " + mediaType);
        }

        // Checking for a matching activity first avoids the ActivityNotFoundException that
        // startActivity throws when no app can handle the intent.
        if ((getActivity().getPackageManager().queryIntentActivities(viewIntent, 0)).size() > 0) {
            startActivity(viewIntent);
        } else {
            ProgressUtils.showError(getActivity(), R.string.error_msg_view_attachment_app_not_found);
        }
    }

    /**
     * Data for one grid cell. previewFileName is null when no thumbnail came right before the
     * media attachment, and duration is null when the length is unknown.
     */
    private static class PreviewInfo {
        public String previewFileName;
        public String mediaFileName;
        public String mediaType;
        public String duration;
    }

    /**
     * Builds the grid cells from the attachments. previews and downloading are parallel, so index
     * i of each describes the same cell.
     */
    private class MyAdapter extends BaseAdapter {

        private List<PreviewInfo> previews;
        private boolean[] downloading;
        private int previewSize;

        public MyAdapter(int previewSize, @NonNull List<Attachment> attachments) {
            this.previewSize = previewSize;

            if (previews == null) {
                previews = new ArrayList<>();
            } else {
                previews.clear();
            }

            // Holds the name of the last thumbnail until the next attachment uses it or drops it.
            // For [thumbnail t1, image i1, video v1], i1 gets t1 and v1 gets no preview. For
            // [thumbnail t1, thumbnail t2, video v1], v1 gets t2.
            String previewFilename = null;
            for (Attachment attachment : attachments) {
                String type = attachment.getType();
                PreviewInfo info = null;

                if (StringUtils.equalsIgnoreCase(type, "thumbnail")) {
                    previewFilename = attachment.getMediaDescriptor().getName();
                } else if (StringUtils.equalsIgnoreCase(type, "audio") || StringUtils.equalsIgnoreCase(type, "image") ||
                        StringUtils.equalsIgnoreCase(type, "video")) {

                    info = new PreviewInfo();
                    info.mediaType = type;
                    info.previewFileName = previewFilename;
                    info.mediaFileName = attachment.getMediaDescriptor().getName();

                    /* Track the duration if available. */
                    long durationMs = attachment.getMediaDescriptor().getDurationInMilliseconds();
                    // A value of -1 means no duration. Otherwise the time is padded to mm:ss, so
                    // 75000 ms becomes "01:15".
                    if (-1 != durationMs) {
                        info.duration = DurationFormatUtils.formatDuration(durationMs, "mm:ss", true);
                    }

                    previewFilename = null;
                } else {
                    // An attachment of any other type is not shown and discards a pending
                    // thumbnail.
                    previewFilename = null;
                }

                /* Don't include any thumbnails for which there are no corresponding media file. */
                if (info != null) previews.add(info);
            }

            // Every cell starts out not downloading.
            downloading = new boolean[previews.size()];

            notifyDataSetChanged();
        }

        public boolean[] getDownloadingStatus() {
            return downloading;
        }

        public void setDownloadingStatus(boolean[] status) {
            // A copy is kept so that later changes to the caller's array do not reach the adapter.
            downloading = Arrays.copyOf(status, status.length);
            notifyDataSetChanged();
        }

        /**
         * Updates the first cell whose media file name matches. If no cell matches, i ends equal
         * to the size and nothing changes.
         */
        public void setDownloading(@NonNull String mediaFileName, boolean value) {
            int i = 0;
            for (PreviewInfo info : previews) {
                if (StringUtils.equals(info.mediaFileName, mediaFileName)) {
                    break;
                }
                i++;
            }

            if (i < previews.size()) {
                downloading[i] = value;
                notifyDataSetChanged();
            }
        }

        /**
         * The position must lie within previews, or the array access throws.
         */
        public void setDownloading(int position, boolean value) {
            downloading[position] = value;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return previews != null ? previews.size() : 0;
        }

        @Override
        public Object getItem(int position) { return previews.get(position); }

        @Override
        public long getItemId(int position) {
            return (long)position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells already carry their square layout size, so only new cells need the
            // params.
            if (convertView == null) {
                convertView = new MediaAttachmentPreview(parent.getContext());
                /* Every grid cell gets the same square size. */
                convertView.setLayoutParams(new AbsListView.LayoutParams(previewSize, previewSize));
            }

            MediaAttachmentPreview cell = (MediaAttachmentPreview) convertView;
            PreviewInfo pvInfo = previews.get(position);

            cell.setMediaType(pvInfo.mediaType);
            cell.setPreview(pvInfo.previewFileName);
            cell.setDuration(pvInfo.duration);
            // The busy flag for this position sets the cell's progress indicator.
            cell.showProgress(downloading[position]);

            return convertView;
        }
    }
}
