/*
 * Binds a role's contacts to list rows, working out each row's name, description and newcomer flag
 * once per position. It caches these in parallel arrays sized to the list at construction. The
 * description depends on the session's organization category, the user's role, a "title" extra and
 * whether the user is registered; unregistered users get the not-registered text on an extra line.
 * The selection indicator is set again on every bind from the data source. The avatar is reloaded
 * only when a recycled row switches to a different user id.
 */
package com.valrenex.gps.contacts.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenex.gps.contacts.BaseUsersListFragment;
import com.valrenex.gps.library.R;
import com.valrenex.gps.users.GpsUserFormatter;
import com.valrenex.gps.users.model.GpsOrgCategory;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import org.apache.commons.lang3.StringUtils;

public class UserAdapter extends BaseAdapter {

    private UsersList users;
    private String notLoggedInString;
    /**
     * Localized role labels used as flight-team descriptions when a user has a blank title.
     */
    private String defaultFlightTeamStaffDesc;
    private String defaultFlightTeamPlayerDesc;
    private boolean allowMultipleSelections;
    private BaseUsersListFragment.DataSource dataSource;
    /**
     * Read from the current session once, so every row in this adapter uses the same category.
     */
    private int orgCategory;
    /**
     * A null entry means that position's name, description and newcomer flag have not been
     * computed yet.
     */
    private String[] names;
    private String[] descriptions;
    private boolean[] newcomerStatusState;

    public UserAdapter(BaseUsersListFragment.DataSource dataSource,
                       String role, String notLoggedInString, boolean allowMultipleSelections) {
        this.dataSource = dataSource;
        users = dataSource.getContacts(role);
        this.notLoggedInString = notLoggedInString;
        defaultFlightTeamStaffDesc = dataSource.getLocalizedRoleLabel("staff");
        defaultFlightTeamPlayerDesc = dataSource.getLocalizedRoleLabel("player");
        this.allowMultipleSelections = allowMultipleSelections;
        // All three caches are indexed by list position and sized to the contact count at
        // construction.
        names = new String[users.size()];
        descriptions = new String[users.size()];
        newcomerStatusState = new boolean[users.size()];
        orgCategory = Session.getCurrent().getOrganizationCategory();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when the ListView has no recycled view to offer; the holder
        // saves repeated findViewById calls.
        if (convertView == null) {
            // Inflate a new view
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.users_list_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.selectionIndicator = (ImageView) convertView.findViewById(R.id.selectionIndicator);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.newcomerStatus = (TextView) convertView.findViewById(R.id.newcomerStatus);
            if (!allowMultipleSelections) {
                holder.selectionIndicator.setVisibility(View.GONE);
            }
            convertView.setTag(holder);
        }

        // Let's reuse the convertView
        ViewHolder holder = (ViewHolder) convertView.getTag();
        User user = users.get(position);
        // Only the name is checked, but the description and newcomer flag are filled in the same
        // branch, so all three are computed together on the first bind of a position.
        if (names[position] == null) {
            names[position] = UserFormatter.formatName(user);
            if (GpsOrgCategory.FLIGHT_TEAM == orgCategory) {
                // Flight team
                String role = user.getRole();
                String title = user.getStringExtras("title");
                // The match ignores case, so "Staff" counts; a null or any other role takes the
                // player-label branch below.
                if (StringUtils.equalsIgnoreCase("staff", role)) {
                    if (StringUtils.isBlank(title)) {
                        if (user.isRegistered()) {
                            descriptions[position] = defaultFlightTeamStaffDesc;
                        } else {
                            // A staff user with a blank title who is unregistered gets the staff
                            // label, a newline, then the not-registered text.
                            descriptions[position] = String.format("%s\n%s", defaultFlightTeamStaffDesc,
                                    notLoggedInString);
                        }
                    } else {
                        if (user.isRegistered()) {
                            descriptions[position] = title;
                        } else {
                            // For example, title "Coach" on an unregistered user gives "Coach", a
                            // newline, then the not-registered text.
                            descriptions[position] = String.format("%s\n%s", title, notLoggedInString);
                        }
                    }
                } else {
                    // Not a staff member
                    if (StringUtils.isBlank(title)) {
                        if (user.isRegistered()) {
                            descriptions[position] = defaultFlightTeamPlayerDesc;
                        } else {
                            descriptions[position] = String.format("%s\n%s", defaultFlightTeamPlayerDesc,
                                    notLoggedInString);
                        }
                    } else {
                        if (user.isRegistered()) {
                            descriptions[position] = title;
                        } else {
                            descriptions[position] = String.format("%s\n%s", title, notLoggedInString);
                        }
                    }
                }
            } else {
                // Other organization categories
                String role = user.getRole();
                String title = user.getStringExtras("title");
                if (StringUtils.equalsIgnoreCase(role, "player")) {
                    // Outside flight teams, players are described by the formatted player
                    // description rather than by their title.
                    String desc = GpsUserFormatter.formatPlayerDescription(user);
                    if (StringUtils.isEmpty(desc)) {
                        if (user.isRegistered()) {
                            // An empty description makes the view hidden at bind time.
                            descriptions[position] = "";
                        } else {
                            descriptions[position] = notLoggedInString;
                        }
                    } else {
                        if (user.isRegistered()) {
                            descriptions[position] = desc;
                        } else {
                            descriptions[position] = String.format("%s\n%s", desc, notLoggedInString);
                        }
                    }
                } else {
                    // Not a player
                    if (user.isRegistered()) {
                        if (StringUtils.isNotBlank(title)) {
                            descriptions[position] = title;
                        } else {
                            descriptions[position] = "";
                        }
                    } else {
                        if (StringUtils.isNotBlank(title)) {
                            descriptions[position] = String.format("%s\n%s", title, notLoggedInString);
                        } else {
                            descriptions[position] = notLoggedInString;
                        }
                    }
                }
            }
            // The newcomer badge is never shown on the row of the signed-in user.
            newcomerStatusState[position] = user.isNewcomer() && !StringUtils.equals(Session.getCurrent().getUserId(), user.getUserId());
        }
        holder.name.setText(names[position]);
        // Blank descriptions hide the view, so rows without text collapse to the name alone.
        if (StringUtils.isNotBlank(descriptions[position])) {
            holder.description.setText(descriptions[position]);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }
        holder.newcomerStatus.setVisibility(newcomerStatusState[position] ? View.VISIBLE : View.GONE);
        // This is not cached: it is read live from the data source on every bind, so a toggle
        // needs only a redraw.
        holder.selectionIndicator.setVisibility(dataSource.isUserSelected(user) ? View.VISIBLE : View.GONE);

        // Load avatar image if it's not set already
        String oldUserId = (String) holder.avatar.getTag();
        String thisUserId = user.getUserId();
        if (!StringUtils.equals(oldUserId, thisUserId)) {
            holder.avatar.setTag(thisUserId);
            ThumbnailUtils.loadUserAvatar(parent.getContext(), thisUserId, holder.avatar);
        }

        return convertView;
    }

    /**
     * Holds the child views of one row, stored as the row's tag.
     */
    private static class ViewHolder {
        public ImageView avatar;
        public ImageView selectionIndicator;
        public TextView name;
        public TextView description;
        public TextView newcomerStatus;
    }

}
