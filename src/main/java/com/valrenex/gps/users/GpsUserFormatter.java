/*
 * Builds a short player description from a user's title and player-number extras.
 */
package com.valrenex.gps.users;

import android.support.annotation.NonNull;

import com.valrenex.gps.users.model.GpsUserExtras;
import com.valrenex.tokknox.users.model.User;

import org.apache.commons.lang3.StringUtils;

public final class GpsUserFormatter
{
    public static String formatPlayerDescription(@NonNull User user)
    {
        StringBuilder sb = new StringBuilder();
        String title = user.getStringExtras("title");
        String playerNumber = user.getStringExtras(GpsUserExtras.EXTRAS_PLAYER_NUMBER);

        // Blank parts are dropped: title "Captain" with number "7" gives "Captain, #7", the number
        // alone gives "#7", and neither gives an empty string.
        if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(playerNumber)) {
            sb.append(title).append(", #").append(playerNumber);
        } else if (StringUtils.isNotBlank(title)) {
            sb.append(title);
        } else if (StringUtils.isNotBlank(playerNumber)) {
            sb.append('#').append(playerNumber);
        }

        return sb.toString();
    }
}
