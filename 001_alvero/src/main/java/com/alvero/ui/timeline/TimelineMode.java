package com.alvero.ui.timeline;

/**
 * Which view an events tab opens with: DEFAULT the timeline of the included tables, ALL the
 * table of every event the tab's filter accepts.
 */
public enum TimelineMode {
  DEFAULT,
  ALL
}
