package com.alvero.help;

import com.alvero.annotations.NotNull;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * Tells the help parts of the window when no session is open any more.
 */
public final class HelpController {
  @NotNull private static final PublishSubject<Boolean> lastAgentRemoved = PublishSubject.create();

  private HelpController() {
  }

  public static void onLastAgentRemoved() {
    lastAgentRemoved.onNext(Boolean.TRUE);
  }

  @NotNull
  public static Observable<Boolean> observeLastAgentRemoved() {
    return lastAgentRemoved;
  }
}
