/*
 * Shows the current user's avatar and a grid of module tiles for one dashboard, and opens the
 * screen of a tapped module. newInstance packs the dashboard as JSON and the tile style as an enum
 * ordinal into the arguments. onCreateView unpacks both, binds the modules to the grid and loads
 * the avatar. setButtonStyle can change the tile style later and redraws the tiles. Most module
 * screens come from class names in configuration strings, so a module whose class cannot be loaded
 * opens nothing.
 */
package com.valrenex.tokknox.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenex.tokknox.app.ActivityLauncher;
import com.valrenex.tokknox.app.ModuleId;
import com.valrenex.tokknox.calendar.CalendarModule;
import com.valrenex.tokknox.contacts.ContactsModule;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.gallery.ui.GalleryActivity;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.messaging.MessagingModule;
import com.valrenex.tokknox.roboguice.fragment.RoboFragment;
import com.valrenex.tokknox.users.model.Module;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ThumbnailUtils;

/**
 * The dashboard page of the home screen: the signed-in user's avatar and one tile per module of
 * the dashboard. A tap on a tile opens that module's screen.
 */
public class NavigationFragment extends RoboFragment {
    /**
     * Argument keys: one holds the dashboard JSON, the other the ButtonStyle ordinal.
     */
    private static final String ARGS_KEY_DASHBOARD = "ArgsKey.dashboard";
    private static final String ARGS_KEY_BUTTON_STYLE = "ArgsKey.buttonStyle";
    /**
     * The settings screen is opened for a result by the hosting activity, which refreshes the home
     * screen when the account was updated.
     */
    public static final int REQUEST_CODE_SETTINGS = 1;

    /**
     * Stored by ordinal, so reordering the constants would change which style an existing argument
     * bundle means.
     */
    public enum ButtonStyle {
        DEFAULT,
        SEMI_TRANSPARENT
    }

    /**
     * Read each time a tile is bound, so a change shows on the next redraw.
     */
    private ButtonStyle buttonStyle;
    private GridView grid;
    private ImageView avatar;

    public static NavigationFragment newInstance(@NonNull Organization.Dashboard dashboard, @NonNull ButtonStyle buttonStyle) {
        Bundle args = new Bundle();
        // Decoded again with GsonFactory in onCreateView each time the view is built.
        args.putString(ARGS_KEY_DASHBOARD, GsonFactory.obtain().toJson(dashboard));
        args.putInt(ARGS_KEY_BUTTON_STYLE, buttonStyle.ordinal());

        NavigationFragment frag = new NavigationFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation, container, false);

        avatar = (ImageView) layout.findViewById(R.id.avatar);
        grid = (GridView) layout.findViewById(R.id.grid);

        final Organization.Dashboard dashboard = GsonFactory.obtain().fromJson(
                getArguments().getString(ARGS_KEY_DASHBOARD), Organization.Dashboard.class);
        // The ordinal written by newInstance indexes values(); for example 1 gives
        // SEMI_TRANSPARENT.
        buttonStyle = ButtonStyle.values()[getArguments().getInt(ARGS_KEY_BUTTON_STYLE)];

        grid.setAdapter(new ArrayAdapter<Module>(getActivity(), R.layout.grid_item_module, dashboard.getModules()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled tile when the grid passes one, otherwise inflates a new one;
                // the item layout's root must be a TextView for the cast.
                final TextView tile = (TextView) (convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.grid_item_module, parent, false));
                final Module module = getItem(position);
                tile.setText(module.getName());
                // A tile gets an icon above its text only when the module has an icon with a
                // positive resource id.
                if (module.getIcon() != null && module.getIcon().getResourceId() > 0) {
                    tile.setCompoundDrawablesWithIntrinsicBounds(0, module.getIcon().getResourceId(), 0, 0);
                }
                // The background follows the current buttonStyle field, not the style at creation.
                tile.setBackgroundResource(ButtonStyle.SEMI_TRANSPARENT == buttonStyle
                        ? R.drawable.module_button_semi_transparent : R.drawable.module_button_default);
                return tile;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item at that position is a Module from dashboard.getModules().
                openModule((Module) parent.getItemAtPosition(position));
            }
        });

        // Loaded once the view exists; the method is public so the avatar can be reloaded later.
        refreshUserAvatar();

        return layout;
    }

    public void setButtonStyle(ButtonStyle style) {
        buttonStyle = style;
        // notifyDataSetChanged makes the grid bind its visible tiles again, picking up the new
        // background.
        if (grid != null) {
            ((ArrayAdapter<?>) grid.getAdapter()).notifyDataSetChanged();
        }
    }

    public void refreshUserAvatar() {
        final Session session = Session.getCurrent();
        // Does nothing before the view is created or when no one is signed in.
        if (avatar != null && session != null) {
            ThumbnailUtils.loadUserAvatar(getActivity(), session.getUserId(), avatar);
        }
    }

    private void openModule(Module module) {
        final Intent intent;
        // Cases that start nothing here leave intent null. ActivityLauncher also returns null when
        // a configured class fails to load, which likewise leaves intent null.
        switch (module.getId()) {
            case ModuleId.Messaging:
                intent = MessagingModule.createHomeActivityIntent(getActivity());
                break;
            case ModuleId.Contacts:
                intent = ContactsModule.createHomeActivityIntent(getActivity());
                break;
            case ModuleId.Gallery:
                intent = new Intent(getActivity(), GalleryActivity.class);
                break;
            // Which calendar opens depends on the category of the current session's organisation,
            // read at the moment of the tap.
            case ModuleId.Calendar:
                // A tournament (organisation category 1) has the flight calendar.
                intent = Session.getCurrent().getOrganizationCategory() == 1
                        ? ActivityLauncher.createActivityIntentFromResourceString(getActivity(),
                                R.string.appconfig_flight_calendar_activity_class)
                        : CalendarModule.createHomeActivityIntent(getActivity());
                break;
            case ModuleId.Alerts:
                intent = ActivityLauncher.createActivityIntentFromResourceString(getActivity(),
                        R.string.appconfig_alerts_list_activity_class);
                break;
            case ModuleId.News:
                intent = ActivityLauncher.createActivityIntentFromResourceString(getActivity(),
                        R.string.appconfig_news_activity_class);
                break;
            case ModuleId.Store:
                intent = ActivityLauncher.createActivityIntentFromResourceString(getActivity(),
                        R.string.appconfig_store_activity_class);
                break;
            case ModuleId.Curriculum:
                intent = ActivityLauncher.createActivityIntentFromResourceString(getActivity(),
                        R.string.appconfig_curriculum_activity_class);
                break;
            case ModuleId.Settings:
                // Started through the activity so that the activity's onActivityResult, not this
                // fragment's, receives REQUEST_CODE_SETTINGS.
                getActivity().startActivityForResult(ActivityLauncher.createActivityIntentFromResourceString(
                        getActivity(), R.string.appconfig_settings_activity_class), REQUEST_CODE_SETTINGS);
                // Null so the shared startActivity below is skipped.
                intent = null;
                break;
            default:
                // Unknown module ids open nothing.
                intent = null;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }
}
