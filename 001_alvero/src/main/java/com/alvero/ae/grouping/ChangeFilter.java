package com.alvero.ae.grouping;

import com.alvero.method.ProfilingSession;

import io.reactivex.rxjava3.functions.Predicate;

// Lets a session through only when it differs from the last one seen.
public final class ChangeFilter implements Predicate {
  /**
   * The state is per instance, so one filter serves one stream.
   */
  private ProfilingSession last;

  public boolean accept(final ProfilingSession session) {
    if (session == last) {
      return false;
    }
    else {
      last = session;
      return true;
    }
  }

  @Override
  public boolean test(final Object o) {
    // Anything that is not a ProfilingSession fails the cast.
    return accept((ProfilingSession)o);
  }
}
