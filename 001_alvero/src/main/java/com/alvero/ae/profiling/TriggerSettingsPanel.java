/*
 * Assembles a dialog body from two titled sections in one GridBagLayout panel, the snapshot status
 * and the trigger editor, and exposes the editor's list through getTriggers. The constructor takes
 * status text and the trigger spec already prepared by the caller. onOk walks the edited triggers
 * and ends in one of three ways: it throws a SnapshotException tied to the failing trigger,
 * returns early after the generic pattern warning, or hands over to the base class.
 */
package com.alvero.ae.profiling;

import com.alvero.Natives;
import com.alvero.help.Anchor;
import com.alvero.help.FillMode;
import com.alvero.help.GridConstraints;
import com.alvero.help.Divider;
import com.alvero.help.SettingKeys;
import com.alvero.ui.DialogPanel;
import com.alvero.help.StatusLabel;
import com.alvero.help.ComponentUtils;
import com.alvero.help.TitleLabel;
import com.alvero.util.ClassPatternValidator;
import com.alvero.util.MessageDialogs;
import com.alvero.util.SnapshotException;
import com.alvero.annotations.NotNull;
import com.alvero.probes.triggers.MethodListener;
import com.alvero.probes.triggers.TriggerListener;
import com.alvero.app.AppWindow;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog content with the OutOfMemoryError snapshot status and the trigger editor. onOk
 * checks method triggers before the dialog's own validation runs.
 */
public final class TriggerSettingsPanel extends DialogPanel {
  /**
   * The only state kept: onOk and getTriggers read triggers from it, and each validation error
   * selects a trigger in it.
   */
  @NotNull private final TriggerEditor triggerEditor;

  public TriggerSettingsPanel(@NotNull String availabilityStatus,
                              @NotNull String triggersSpec,
                              @NotNull String snapshotNameFormat,
                              @NotNull AppWindow mainFrame)
  {
    JPanel panel = new JPanel(new GridBagLayout());

    JPanel oomPanel = new JPanel(new GridBagLayout());
    // The status section fills horizontally, with a bottom inset of 20 separating it from the
    // triggers section.
    panel.add(oomPanel, new GridConstraints(0, 1, 1, 1, 1, 0, Anchor.CENTER, FillMode.HORIZONTAL, new Insets(0, 0, 20, 0)));

    oomPanel.add(new TitleLabel("Capture Snapshot on OutOfMemoryError"), new GridConstraints(0, 0, 2, 1, 0, 0, Anchor.WEST, FillMode.NONE, new Insets(0, 5, 3, 5)));
    oomPanel.add(new Divider(), new GridConstraints(0, 1, 2, 1, 1, 0, Anchor.WEST, FillMode.HORIZONTAL, new Insets(0, 0, 10, 0)));
    oomPanel.add(ComponentUtils.createMultilineLabel("JVM can dump memory snapshot if application fails with java.lang.OutOfMemoryError.\nIf such snapshot is created when the profiler is connected, you'll be notified.\nOtherwise you can manually open such snapshots via \"File | Open Snapshot...\"\n(the snapshots are created in profiled application working directory)."),
        new GridConstraints(0, 2, 2, 1, 1, 0, Anchor.WEST, FillMode.NONE, new Insets(0, 5, 10, 5)));
    oomPanel.add(new JLabel("Current status:"),
        new GridConstraints(0, 3, 1, 1, 0, 0, Anchor.NORTHWEST, FillMode.NONE, new Insets(0, 5, 0, 10)));
    // The caller supplies ready text, e.g. 'Off' or 'Not available in this JVM'.
    oomPanel.add(new StatusLabel(availabilityStatus),
        new GridConstraints(1, 3, 1, 1, 1, 0, Anchor.NORTHWEST, FillMode.NONE, new Insets(0, 0, 0, 5)));

    JPanel extPanel = new JPanel(new GridBagLayout());
    panel.add(extPanel, new GridConstraints(0, 3, 1, 1, 1, 0, Anchor.CENTER, FillMode.HORIZONTAL));

    extPanel.add(new TitleLabel("Advanced Triggers"), new GridConstraints(0, 0, 2, 1, 0, 0, Anchor.WEST, FillMode.NONE, new Insets(0, 5, 3, 5)));
    extPanel.add(new Divider(), new GridConstraints(0, 1, 2, 1, 1, 0, Anchor.WEST, FillMode.HORIZONTAL, new Insets(0, 0, 10, 0)));

    // The editor receives the raw trigger spec and the snapshot name format; it is the one
    // component here filled in both directions.
    triggerEditor = new TriggerEditor(triggersSpec, snapshotNameFormat, mainFrame);
    extPanel.add(triggerEditor, new GridConstraints(1, 3, 1, 1, 1, 1, Anchor.NORTHWEST, FillMode.BOTH, new Insets(0, 5, 20, 5)));

    add(panel, BorderLayout.CENTER);

    // Uses the same TRIGGERS key as the label on the actions page.
    setHelpTopic(SettingKeys.TRIGGERS);
  }

  @Override
  public void onOk() {
    // Reset on every OK press; set by the first trigger whose pattern starts with '*:', so later
    // such triggers do not ask again.
    boolean genericPatternChecked = false;
    for (TriggerListener trigger : getTriggers()) {
      // Only method triggers are checked; other trigger kinds go straight to the base validation.
      if (trigger instanceof MethodListener methodTrigger) {
        String methodPattern = methodTrigger.myMethodPattern;
        // A non-null result is the error text; null means the pattern was accepted.
        String error = Natives.validateMethodPattern(methodPattern);
        if (error != null) {
          // The exception carries a callback that selects the failing trigger in the editor;
          // throwing here means super.onOk is not reached.
          throw new SnapshotException(
              "Invalid method pattern '" + methodPattern + "': " + error, null, () -> {
            triggerEditor.selectTrigger(methodTrigger);
          });
        }
        // The instance-of pattern is checked with the true flag, and its message is used as is,
        // without the pattern prefix added above.
        String interfaceError = ClassPatternValidator.check(methodTrigger.myInstanceOf, true);
        if (interfaceError != null) {
          throw new SnapshotException(
              interfaceError, null, () -> {
            triggerEditor.selectTrigger(methodTrigger);
          });
        }
        // Warn once about a class pattern that matches every class
        if (!genericPatternChecked && methodPattern.replace(" ", "").startsWith("*:")) {
          genericPatternChecked = true;
          // Only option 1, "Continue Anyway", goes on. Any other result selects the trigger and
          // returns before super.onOk runs.
          if (MessageDialogs.show("The specified class name pattern '*' is too generic.\nUsing such pattern will require processing of all loaded classes, which can take much time.\n\nIt is strongly recommended to use a more specific pattern.",
              "Example Studio 2025.3-b144", new String[]{"Return to Editing", "Continue Anyway"},
              0) != 1) {
            triggerEditor.selectTrigger(methodTrigger);
            return;
          }
        }
      }
    }

    // Reached only when every method trigger passed both checks and the user chose to continue
    // past any warning.
    super.onOk();
  }

  @NotNull
  public ArrayList<? extends TriggerListener<?>> getTriggers() {
    return triggerEditor.getTriggers();
  }
}
