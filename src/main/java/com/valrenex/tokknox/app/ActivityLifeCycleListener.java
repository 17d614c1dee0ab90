/*
 * Callbacks named after the activity lifecycle methods, for objects that follow an activity's
 * creation, start, stop and state saving.
 */
package com.valrenex.tokknox.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface ActivityLifeCycleListener {

  void onCreate(@Nullable Bundle savedInstanceState);

  void onStart();

  void onStop();

  void onSaveInstanceState(@NonNull Bundle outState);
}
