package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.help.app.Application;
import com.alvero.settings.Settings;
import com.alvero.ui.DialogPanel;
import com.alvero.ui.layout.ScrollContainer;
import com.alvero.util.TextUtils;

import java.awt.BorderLayout;

import javax.swing.JTextArea;

/**
 * The settings text that starting CPU sampling or tracing hands to the agent, kept in the user's
 * settings: lines of "name=value", '#' starting a comment.
 */
public final class CpuSettings {
  private static final String SAMPLING_KEY = "cpu.sampling.settings";
  private static final String TRACING_KEY = "cpu.tracing.settings";
  private static final String SAMPLING_DEFAULT = "# How often the stacks of the running threads are taken, in milliseconds\nperiod_ms=20\n";
  private static final String TRACING_DEFAULT = "# How often the calls of the running threads are recorded, in milliseconds\nperiod_ms=10\n";

  private CpuSettings() {
  }

  @NotNull
  public static String getSamplingSettings() {
    return get(SAMPLING_KEY, SAMPLING_DEFAULT);
  }

  @NotNull
  public static String getTracingSettings() {
    return get(TRACING_KEY, TRACING_DEFAULT);
  }

  /**
   * Shows the sampling or the tracing settings for editing; OK keeps them, an empty text brings
   * back the defaults.
   */
  public static void edit(boolean tracing) {
    String key = tracing ? TRACING_KEY : SAMPLING_KEY;
    String defaults = tracing ? TRACING_DEFAULT : SAMPLING_DEFAULT;
    JTextArea area = ClipboardUtil.createTextArea(12, 60);
    area.setText(get(key, defaults));
    DialogPanel dialog = new DialogPanel();
    dialog.add(new ScrollContainer(area), BorderLayout.CENTER);
    dialog.setFocusComponent(area);
    if (dialog.showDialog(tracing ? "CPU Tracing Settings" : "CPU Sampling Settings").isConfirmed()) {
      String text = area.getText();
      settings().put(key, text.isBlank() || text.equals(defaults) ? null : text);
    }
  }

  @NotNull
  private static String get(@NotNull String key, @NotNull String defaults) {
    return TextUtils.orDefault(settings().get(key), defaults);
  }

  @NotNull
  private static Settings settings() {
    return Application.getInstance().getSettings();
  }
}
