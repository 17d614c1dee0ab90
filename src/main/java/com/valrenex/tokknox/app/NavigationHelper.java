/*
 * Performs Up navigation to the parent declared in the manifest. With no declared parent it falls
 * back to back navigation. When the parent belongs in another task, it rebuilds the back stack;
 * otherwise it returns to the parent in the current task.
 */
package com.valrenex.tokknox.app;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;

import com.valrenex.tokknox.utils.TokKnoxLog;

public class NavigationHelper {

  private static final String TAG = "NavigationHelper";

  public static void handleUpNavigation(@NonNull Activity activity) {
    Intent upIntent = NavUtils.getParentActivityIntent(activity);
    if (upIntent == null) {
      TokKnoxLog.w(TAG, "Parent of activity %s not specified in AndroidManifest.xml, " +
        "up navigation is performed by onBackPressed().",
        activity.getClass().getSimpleName());
      // The return stops the code below from using the null intent.
      activity.onBackPressed();
      return;
    }

    // True when this activity is not running in the task the parent belongs to, for example when
    // it was opened from another app; a synthetic parent stack is then started.
    if (NavUtils.shouldUpRecreateTask(activity, upIntent)) {
      TaskStackBuilder.create(activity)
        .addNextIntentWithParentStack(upIntent)
        .startActivities();
    } else {
      // CLEAR_TOP brings an existing parent instance forward and drops the activities above it,
      // instead of stacking a new copy.
      upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      activity.startActivity(upIntent);
      activity.finish();
    }
  }
}
