/*
 * RoboSpice retry policy with zero retries and zero delay, so a failed request is reported at
 * once; retry does nothing.
 */
package com.valrenex.tokknox.robospice.model;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.retry.RetryPolicy;

public class NeverRetryPolicy implements RetryPolicy {

  @Override
  public long getDelayBeforeRetry() {
    return 0;
  }

  @Override
  public int getRetryCount() {
    return 0;
  }

  @Override
  public void retry(final SpiceException e) {
    // Nothing to do
  }
}
