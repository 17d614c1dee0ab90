/*
 * Lets the current user pick wallpaper images from any app that answers a content request, shows
 * them in a grid with a delete button on each tile, and stores the list under the user's ID. The
 * activity and WallpapersAdapter share one `urls` list by reference, so every add or remove must
 * be followed by notifyDataSetChanged and updateAddButton. On a fresh start the list is read
 * through UserWallpapers; after recreation it is restored from saved JSON. In both cases it is
 * then trimmed to MAX_WALLPAPERS_COUNT entries. Only the done action writes the list back.
 */
package com.valrenex.tokknox.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ChooseWallpapersActivity extends TokKnoxActivity
{
    /**
     * The list survives activity recreation as one JSON string under this key.
     */
    private static final String STATE_KEY_URLS = "StateKey.urls";
    private static final int REQ_CODE_PICK_WALLPAPER = 0;
    /**
     * This limit sets both the trimming in onCreate and whether the add button shows; with 1, a
     * single chosen wallpaper hides the button.
     */
    private static final int MAX_WALLPAPERS_COUNT = 1;

    private WallpapersAdapter adapter;
    private FloatingActionButton addButton;
    private List<String> urls;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_wallpapers);
        setUpAppBar(R.id.appBar);

        // On a fresh start UserWallpapers.get returns null when nothing is stored or the stored
        // JSON fails to parse; the null check below covers that case.
        if (savedInstanceState == null) {
            urls = UserWallpapers.get(this, Session.getCurrent().getUserId());
        } else {
            // The key is absent when the list was empty at save time, because onSaveInstanceState
            // skips empty lists. Then urls stays null until the fallback below.
            String json = savedInstanceState.getString(STATE_KEY_URLS);
            if (json != null) {
                Type type = new TypeToken<List<String>>(){}.getType();
                urls = GsonFactory.obtain().fromJson(json, type);
            }
        }

        // Keep only first MAX_WALLPAPERS_COUNT wallpapers
        if (urls == null) urls = new ArrayList<>(MAX_WALLPAPERS_COUNT);
        else if (urls.size() > MAX_WALLPAPERS_COUNT) {
            // Removes from the end, using i only as a counter; for example, size 3 with limit 1
            // runs i = 2 and then i = 1, and the two removals leave only the first entry.
            for (int i = urls.size() - 1; i > MAX_WALLPAPERS_COUNT - 1; i--) {
                urls.remove(urls.size() - 1);
            }
        }

        // The adapter holds this same list object, so changes made here appear after
        // notifyDataSetChanged.
        adapter = new WallpapersAdapter(this, urls);

        GridView wallpapers = (GridView) findViewById(R.id.wallpapers);
        wallpapers.setAdapter(adapter);
        // Acts only when the clicked view is an ImageButton, which is what the adapter's
        // delete-button handler passes when it forwards its own click; other item clicks fall
        // through unchanged.
        wallpapers.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (view instanceof ImageButton) {
                    // Delete button pressed: remove image from list
                    urls.remove(position);
                    // Without this the grid would keep the old count and could read past the end
                    // of the shrunken list.
                    adapter.notifyDataSetChanged();
                    // A removal can bring the list below the limit, so the add button may need to
                    // reappear.
                    updateAddButton();
                }
            }
        });

        addButton = (FloatingActionButton) findViewById(R.id.fab);
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Asks any app that handles ACTION_GET_CONTENT for an image; the chosen content
                // URI comes back in onActivityResult under REQ_CODE_PICK_WALLPAPER.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQ_CODE_PICK_WALLPAPER);
            }
        });

        updateAddButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // An empty list is not saved, so a restore finds no key and starts with a new empty list.
        if (urls.size() > 0) {
            outState.putString(STATE_KEY_URLS, GsonFactory.obtain().toJson(urls));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        case REQ_CODE_PICK_WALLPAPER:
            // A cancelled pick leaves the list unchanged; on success the URI's string form is
            // stored, and the adapter passes that string to the image loader.
            if (Activity.RESULT_OK == resultCode) {
                urls.add(data.getData().toString());
                adapter.notifyDataSetChanged();
                updateAddButton();
            }
            break;

        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // The inflated menu supplies the action_done item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.simple_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;

        if (R.id.action_done == item.getItemId()) {
            // Save changes
            UserWallpapers.set(this, Session.getCurrent().getUserId(), urls);
            // UserWallpapers.set removes the user's entry when the list is empty, so a cleared
            // grid also clears the stored wallpapers.
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    private void updateAddButton()
    {
        // With limit 1, an empty list shows the button and one entry hides it; INVISIBLE, unlike
        // GONE, keeps the button's layout space.
        addButton.setVisibility(urls.size() < MAX_WALLPAPERS_COUNT ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Grid adapter over the activity's list; each tile is as wide as a dimension resource, with a
     * height that follows the screen's aspect ratio.
     */
    private static class WallpapersAdapter extends BaseAdapter
    {
        private List<String> urls;
        private ImageLoader imgLoader;
        private DisplayImageOptions displayOptions;
        private int previewWidth, previewHeight;

        public WallpapersAdapter(Context context, List<String> urls)
        {
            this.urls = urls;
            this.imgLoader = ThumbnailUtils.getImageLoader(context);
            this.displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnFail(R.drawable.album_item_thumbnail_missing)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .displayer(new FadeInBitmapDisplayer(1000))
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            float fWidth = res.getDimension(R.dimen.wallpaper_preview_image_size);

            previewWidth = (int) fWidth;
            // Keeps the screen's aspect ratio; for example, a width of 100 px on a 1080×1920
            // screen gives 100 × 1920 / 1080 = 177 px.
            previewHeight = (int)(fWidth * screenHeight / screenWidth);
        }

        @Override
        public int getCount()
        {
            return urls.size();
        }

        @Override
        public Object getItem(int position)
        {
            return urls.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent)
        {
            if (convertView == null) {
                // Only newly inflated tiles are sized and wired here; recycled tiles keep their
                // size, button listener and tags.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wallpaper_preview,
                        parent, false);

                // Adjust preview image view size: base on screen size
                ViewGroup.LayoutParams lp = convertView.getLayoutParams();
                lp.width = previewWidth;
                lp.height = previewHeight;
                convertView.setLayoutParams(lp);

                // A click on a child view does not trigger the listener registered via
                // AdapterView#setOnItemClickListener(), so notify that listener directly,
                // with the deleteBtn as item view
                ImageButton delBtn = (ImageButton) convertView.findViewById(R.id.deleteBtn);
                // With focus dropped, the button does not take focus away from the grid item.
                delBtn.setFocusable(false);
                delBtn.setFocusableInTouchMode(false);
                delBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The position is looked up at click time, not captured when the tile was
                        // built, because a recycled tile can represent a different position later.
                        AdapterView<?> adpView = (AdapterView<?>) parent;
                        AdapterView.OnItemClickListener listener = adpView.getOnItemClickListener();
                        int pos = adpView.getPositionForView(view);
                        // A view no longer attached to the grid yields INVALID_POSITION and the
                        // click is dropped.
                        if (AdapterView.INVALID_POSITION != pos && null != listener) {
                            listener.onItemClick(adpView, view, pos, getItemId(pos));
                        }
                    }
                });

                // Adjust ImageView height
                ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
                lp = imageView.getLayoutParams();
                lp.height = previewHeight;
                imageView.setLayoutParams(lp);

                // The tile's tag holds its ImageView, and the ImageView's tag holds the URL last
                // requested for it.
                convertView.setTag(imageView);
            }

            ImageView imageView = (ImageView) convertView.getTag();
            String curImageUrl = (String) imageView.getTag();

            // Load image only if it does not match the current one in the view (or is the view fresh)
            String url = urls.get(position);
            // Skips reloading when a recycled tile already shows this URL; otherwise
            // resetViewBeforeLoading and the 1000 ms fade-in would blank and refade an image that
            // was already shown.
            if (null == curImageUrl || !StringUtils.equals(curImageUrl, url)) {
                imageView.setTag(url);
                imgLoader.displayImage(url, imageView, displayOptions);
            }

            return convertView;
        }
    }
}
