/*
 * Shows a grid of square attachment previews and forwards taps to an injected presenter, which
 * pushes the list back and asks for a toast or for a file to be opened. The attachment list
 * travels through the fragment arguments. onCreate sizes the cells, and onViewCreated wires the
 * list view, then hands the list and this view to the presenter. Create, start, stop and
 * state-saving calls reach the presenter only when it also implements ActivityLifeCycleListener.
 */
package com.valrenex.firsttouch.messaging.media;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrenex.firsttouch.messaging.R;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.roboguice.fragment.RoboFragment;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.widget.MediaAttachmentPreview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttachmentCatalogFragment extends RoboFragment implements AttachmentCatalogView {
    /**
     * Created once in onCreate, so the same adapter is reattached each time the view is recreated.
     */
    private MyAdapter myAdapter;
    /**
     * Built lazily and reused for every view this fragment creates; it pauses image loading during
     * flings but not during slow scrolls.
     */
    private PauseOnScrollListener pauseOnScrollListener;

    private static final String ARGS_KEY_ATTACHMENTS = "ArgsKey.Attachments";

    /**
     * Copies the list into an ArrayList because the bundle stores parcelable lists only as
     * ArrayList; later changes to the caller's list do not reach the fragment.
     */
    public static AttachmentCatalogFragment newInstance(@NonNull List<MessageAttachment> attachments) {
        if (attachments.isEmpty()) {
            throw new IllegalArgumentException("Must supply at least one attachment");
        }

        Bundle args = new Bundle();
        args.putParcelableArrayList(ARGS_KEY_ATTACHMENTS, new ArrayList<>(attachments));

        AttachmentCatalogFragment frag = new AttachmentCatalogFragment();
        frag.setArguments(args);
        return frag;
    }

    @Inject
    private AttachmentCatalogPresenter presenter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getActivity().getResources();
        int colMargin = res.getDimensionPixelSize(R.dimen.fragment_attachment_catalog_column_spacing);
        int numCols = getOptimalNumberOfColumns(res);

        int width = res.getDisplayMetrics().widthPixels;
        // The cell side is the screen width minus one margin per gap, counting both outer edges,
        // split across the columns: with 1080 px, an 8 px margin and 3 columns, (1080 - 8*4) / 3
        // truncates to 349 px.
        int previewSize = (int) ((width - colMargin * (numCols + 1)) / ((float) numCols));

        myAdapter = new MyAdapter(previewSize);
    }

    /**
     * Picks the column count from the current width in dp: 900 or more gives 5, 720 to 899 gives
     * 4, and anything narrower or undefined gives 3. For example, 800 dp gives 4.
     */
    private int getOptimalNumberOfColumns(Resources res) {
        int numCols = 3;
        int sw = res.getConfiguration().screenWidthDp;
        if (sw != Configuration.SCREEN_WIDTH_DP_UNDEFINED) {
            if (sw >= 900) {
                numCols = 5;
            } else {
                if (sw >= 720) {
                    numCols = 4;
                }
            }
        }
        return numCols;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onSaveInstanceState(outState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_attachment_catalog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AbsListView listView = (AbsListView) view.findViewById(android.R.id.list);
        if (pauseOnScrollListener == null) {
            pauseOnScrollListener = new PauseOnScrollListener(ThumbnailUtils.getImageLoader(getActivity()), false, true);
        }
        listView.setOnScrollListener(pauseOnScrollListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the position is passed, and the presenter looks it up in the same list it
                // pushed to the adapter, so the positions agree.
                presenter.onCatalogItemClicked(AttachmentCatalogFragment.this, position);
            }
        });
        // The adapter is attached before the presenter gets the list, so the list the presenter
        // pushes lands in an adapter that is already shown.
        listView.setAdapter(myAdapter);

        List<MessageAttachment> attachments = null;
        Bundle args = getArguments();
        if (args != null) {
            attachments = args.getParcelableArrayList(ARGS_KEY_ATTACHMENTS);
        }

        // A fragment built without newInstance has no list, so it fails here instead of showing an
        // empty grid.
        if (attachments == null || attachments.isEmpty()) {
            throw new IllegalArgumentException("Missing attachments in fragment arguments");
        }

        // The list goes in before the view, so setView can push it straight into the adapter. The
        // presenter's onCreate runs after both are in place.
        presenter.setAttachments(attachments);
        presenter.setView(this);

        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onCreate(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onStart();
        }
    }


    @Override
    public void onStop() {
        // The presenter stops before super.onStop, mirroring onStart, which starts it after
        // super.onStart.
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onStop();
        }
        super.onStop();
    }

    @Override
    public void setAttachments(@NonNull List<MessageAttachment> attachments) {
        myAdapter.setAttachments(attachments);
    }

    @Override
    public void showDownloadingMessage(@NonNull String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void displayAttachment(@NonNull Uri file, @NonNull String mediaType) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(file, mediaType);
        // resolveActivity returns null when no installed app handles this data and type, and
        // startActivity would then throw, so an error is shown instead.
        if (viewIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(viewIntent);
        } else {
            ProgressUtils.showError(getActivity(), null, getString(R.string.error_msg_view_attachment_app_not_found));
        }
    }

    /**
     * Backs the grid with one MediaAttachmentPreview per attachment, each a square cell of the
     * size computed in onCreate.
     */
    private class MyAdapter extends BaseAdapter {

        private List<MessageAttachment> attachments;

        private int previewSize;

        public MyAdapter(int previewSize) {
            attachments = Collections.emptyList();
            this.previewSize = previewSize;
        }

        public void setAttachments(@Nullable List<MessageAttachment> attachments) {
            // A null list becomes an empty one, so getCount and getView never see null.
            this.attachments = attachments == null ? Collections.<MessageAttachment>emptyList() : attachments;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return attachments.size();
        }

        @Override
        public Object getItem(int position) {
            return attachments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep their layout params, so the size is set only when a cell is
            // first built.
            if (convertView == null) {
                convertView = new MediaAttachmentPreview(parent.getContext());
                convertView.setLayoutParams(new AbsListView.LayoutParams(previewSize, previewSize));
            }
            MediaAttachmentPreview cell = (MediaAttachmentPreview) convertView;
            MessageAttachment att = attachments.get(position);

            cell.setMediaType(att.getMediaType());
            cell.setPreview(att.getPreviewFileName());
            cell.setDuration(att.getDuration());
            // Every field is reset on each bind, and progress is hidden, so a recycled cell never
            // shows the previous attachment's state.
            cell.showProgress(false);

            return convertView;
        }
    }


}
