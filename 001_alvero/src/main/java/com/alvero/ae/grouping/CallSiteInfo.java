package com.alvero.ae.grouping;

import com.alvero.annotations.Nullable;

import java.awt.Color;

/**
 * How an event table's events are marked where they happened: in the timeline and the events call
 * tree. No color means the table is not shown there.
 */
final class CallSiteInfo {
  @Nullable final Color callSite;

  CallSiteInfo(@Nullable Color callSite) {
    this.callSite = callSite;
  }
}
