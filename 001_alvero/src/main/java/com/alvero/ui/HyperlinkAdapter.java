package com.alvero.ui;

import com.alvero.annotations.NotNull;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Passes the address of a clicked link on to onLink.
 */
public abstract class HyperlinkAdapter implements HyperlinkListener {
  @Override
  public final void hyperlinkUpdate(HyperlinkEvent e) {
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      onLink(e.getDescription());
    }
  }

  public abstract void onLink(@NotNull String url);
}
