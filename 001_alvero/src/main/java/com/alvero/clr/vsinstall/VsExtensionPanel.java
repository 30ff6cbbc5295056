/*
 * Swing panel that finds Visual Studio 2017 to 2022 installations with the bundled vswhere tool
 * and installs the extension's VSIX into all of them or one chosen instance. Discovery runs once
 * in the constructor, which then builds radio buttons, a combo box and a disabled path field over
 * the sorted list. The task from createInstallTask reads that UI state when run, uninstalls the
 * extension, then runs VSIXInstaller.exe with the pre-2022 or current package chosen by major
 * version.
 */
package com.alvero.clr.vsinstall;

import com.google.gson.JsonSyntaxException;
import com.alvero.help.TypedComboBox;
import com.alvero.help.PanelBuilder;
import com.alvero.help.Spacing;
import com.alvero.help.ProgressTask;
import com.alvero.help.ComponentUtils;
import com.alvero.help.ClipboardUtil;
import com.alvero.util.IntCounter;
import com.alvero.util.Version;
import com.alvero.util.ProcessRunner;
import com.alvero.util.logging.Log;
import com.alvero.util.SnapshotException;
import com.alvero.util.json.JsonCodec;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.bundle.BundledFiles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public final class VsExtensionPanel extends JPanel {
  /**
   * Sorted by findInstallations in reverse Version order; empty when vswhere finds nothing or its
   * output cannot be parsed.
   */
  @NotNull
  private final VsInstallation[] installations;
  @NotNull
  private final TypedComboBox<VsInstallation> installationBox;
  @NotNull
  private final JRadioButton allVersionsButton;
  @NotNull
  private final JRadioButton specificVersionButton;
  @NotNull
  private final JTextField pathField;

  /**
   * Extension identifier passed to VSIXInstaller as /uninstall:AlveRo.VSPlugin before every
   * install.
   */
  public static final String pluginId = "AlveRo.VSPlugin";
  private static final String noInstallationsMessage =
    "No Visual Studio 2017-2022 installations found";

  public VsExtensionPanel() {
    super(new BorderLayout());
    installations = findInstallations();

    PanelBuilder mainPanel = new PanelBuilder(1);

    // With no installations a red warning heads the panel; the controls below are still built but
    // are disabled further down.
    if (installations.length == 0) {
      JLabel noInstallations = new JLabel(noInstallationsMessage);
      noInstallations.setForeground(Color.RED);
      mainPanel.addRow(noInstallations);
      mainPanel.addSpacer();
    }

    PanelBuilder allInstallations = new PanelBuilder(1);

    allVersionsButton = ComponentUtils.createRadioButton("Install on all Visual Studio versions");
    allInstallations.add(allVersionsButton);

    ClipboardUtil.addHint(allInstallations, allVersionsButton,
                    new String[]{"Extension will be installed on all supported and installed Visual Studio versions."});

    mainPanel.addStretched(allInstallations.build());

    PanelBuilder selectedInstallation = new PanelBuilder(2);

    specificVersionButton = ComponentUtils.createRadioButton("Choose Visual Studio version:");
    selectedInstallation.add(specificVersionButton).setGap(Spacing.LINE_HEIGHT.size);

    installationBox = ClipboardUtil.createComboBox(new VsInstallation[] {});
    selectedInstallation.add(installationBox).setGap(Spacing.LINE_HEIGHT.size).setIndent(ComponentUtils.getTextOffset(specificVersionButton));

    pathField = ClipboardUtil.createTextField(30);
    selectedInstallation.addStretched(pathField).setGap(Spacing.SMALL.size).setIndent(ComponentUtils.getTextOffset(specificVersionButton));

    mainPanel.addStretched(selectedInstallation.build());
    mainPanel.addFiller();
    add(mainPanel.build(), BorderLayout.CENTER);

    for (VsInstallation installation : installations) installationBox.addItem(installation);
    pathField.setEnabled(false);
    // Without installations no ButtonGroup is made and neither radio button is selected;
    // createInstallTask rejects this state anyway.
    if (installations.length == 0) {
      allVersionsButton.setEnabled(false);
      specificVersionButton.setEnabled(false);
      installationBox.setEnabled(false);
    } else {
      ButtonGroup buttonGroup = new ButtonGroup();
      buttonGroup.add(allVersionsButton);
      buttonGroup.add(specificVersionButton);
      allVersionsButton.setSelected(true);
    }

    // Copies the selected installation's folder into the field; a null selection leaves the
    // previous text in place.
    Runnable refreshPath = () -> {
      VsInstallation selected = installationBox.getSelectedValue();
      if (selected != null) pathField.setText(selected.getInstallationPath());
    };

    installationBox.addActionListener(e -> refreshPath.run());

    allVersionsButton.setFocusable(true);

    // focusing the version box selects the specific-version option
    installationBox.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        specificVersionButton.setSelected(true);
      }
    });

    // Run once so the field matches the item the box starts with, before any user action.
    refreshPath.run();
  }

  /**
   * Returns a task that installs the extension according to the current selection.
   */
  @NotNull
  public Runnable createInstallTask() {
    // Throwing here, before any task exists, also guarantees that runInstall can index
    // installations[0].
    if (installations.length == 0) throw new SnapshotException(noInstallationsMessage);

    return this::runInstall;
  }

  private void runInstall() {
    final boolean allInstallations = allVersionsButton.isSelected();

    VsInstallation selectedInstallation;
    String selectedInstallationId;

    if (allInstallations) {
      // For all versions an installation only locates VSIXInstaller.exe: the first, ranked highest
      // by the sort, is used and no /instanceIds argument is added.
      selectedInstallation = installations[0];
      selectedInstallationId = null;
    } else {
      selectedInstallation = installationBox.getSelectedValue();
      if (selectedInstallation == null)
        Assertions.fail();
      selectedInstallationId = selectedInstallation.getInstanceId();
    }

    // A mutable holder is needed because the lambda cannot assign a captured local; it keeps the
    // last install's exit code, and the quiet uninstall's code is dropped.
    IntCounter exitCode = new IntCounter();

    new ProgressTask("Installing Extension for Visual Studio...", 0, pm -> {
      pm.setIndeterminate(true);
      pm.setText("Please wait, the installation may take up to a minute to complete...");

      // Removes any existing copy first, quietly, and limited to the chosen instance when one is
      // selected.
      runInstaller(selectedInstallation, selectedInstallationId, /*quiet*/true, "/uninstall:" + pluginId);

      // Both packages may run: with a 16.x and a 17.x installation, the pre-2022 package installs
      // for the first check and the current one for the second, and exitCode keeps the second
      // result.
      if (allInstallations) {
        if (hasNewInstallation()) {
          exitCode.set(runInstaller(selectedInstallation, null, false, getVsixPath(true)));
        }
        if (hasOldInstallation()) {
          exitCode.set(runInstaller(selectedInstallation, null, false, getVsixPath(false)));
        }
      } else {
        exitCode.set(runInstaller(selectedInstallation, selectedInstallationId, false,
                                  getVsixPath(selectedInstallation.isLegacyVersion())));
      }
    });

    Log.info("Visual Studio exitCode=" + exitCode.get());
  }

  /**
   * True when any installation is below major version 17, which picks the pre-2022 package in
   * runInstall; hasOldInstallation covers 17 and above.
   */
  private boolean hasNewInstallation() {
    return Arrays.stream(installations).anyMatch(VsInstallation::isLegacyVersion);
  }

  private boolean hasOldInstallation() {
    return Arrays.stream(installations).anyMatch(installation -> !installation.isLegacyVersion());
  }

  /**
   * Builds the installer command line and returns its exit code; e.g. quiet with id abc and
   * /uninstall:AlveRo.VSPlugin gives <path>\Common7\IDE\VSIXInstaller.exe /quiet /instanceIds:abc
   * /uninstall:AlveRo.VSPlugin.
   */
  private static int runInstaller(@NotNull VsInstallation vsInstallation,
                                  @Nullable2 String instanceId,
                                  boolean isQuiet,
                                  @NotNull String parameter) {
    ArrayList<String> args = new ArrayList<>();
    args.add(vsInstallation.getInstallationPath() + "\\Common7\\IDE\\VSIXInstaller.exe");
    if (isQuiet) args.add("/quiet");
    if (instanceId != null) args.add("/instanceIds:" + instanceId);
    args.add(parameter);

    return new ProcessRunner(args).run().exitCode;
  }

  @NotNull
  private static String[] runVswhere() {
    String vswhereGlobalPath = BundledFiles.getPath("vswhere.exe");
    // vswhere reports installations as JSON, includes prerelease ones, and keeps versions from
    // 15.0 up to but not including 18.0, the 2017, 2019 and 2022 major versions.
    ProcessRunner.Result vswhereOutput =
      new ProcessRunner(vswhereGlobalPath, "-format", "json", "-utf8", "-prerelease", "-version", "[15.0,18.0)").run();
    Log.info("vswhere output:\n" + vswhereOutput.getOutput());
    String[] outputLines = vswhereOutput.outputLines;
    if (outputLines == null) throw new IllegalStateException("Method must not return null");
    return outputLines;
  }

  @NotNull
  private static VsInstallation[] findInstallations() {
    // the "description" lines are left out of the JSON that is parsed
    String receivedJson = Arrays.stream(runVswhere())
                                .filter(line -> !line.trim().startsWith("\"description\":"))
                                .collect(Collectors.joining("\n"));

    VsInstallation[] parsedInstallations;
    try {
      // The filter works line by line, so it depends on vswhere printing one JSON property per
      // line; malformed JSON lands in the catch below with an empty result.
      parsedInstallations = JsonCodec.GSON.fromJson(receivedJson, VsInstallation[].class);
    }
    catch (JsonSyntaxException e) {
      Log.error("Cannot parse vswhere output: " + e + ", the content has been logged - see above");
      return new VsInstallation[] {};
    }

    // Gson returns null rather than throwing when the input holds no JSON value, for example when
    // vswhere printed nothing.
    if (parsedInstallations == null) {
      Log.error("Cannot parse vswhere output, the content has been logged - see above");
      return new VsInstallation[] {};
    }

    // Compares the second element's version to the first, reversing Version's order, so
    // installations[0] is the one Version ranks highest and the default for all-versions installs.
    Arrays.sort(parsedInstallations, (vsInstallation, otherInstallation) -> {
      String version0 = vsInstallation.getInstallationVersion();
      String version1 = otherInstallation.getInstallationVersion();
      return new Version(version1).compare(new Version(version0));
    });

    if (parsedInstallations == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return parsedInstallations;
  }

  @NotNull
  private static String getVsixPath(boolean legacy) {
    // Legacy installations, major version below 17, get the Pre2022 package; others get the
    // current one.
    String n = BundledFiles.getPath(legacy ? "AlveRo.VSPlugin.Pre2022.vsix" : "AlveRo.VSPlugin.vsix");
    if (n == null) throw new IllegalStateException("Method must not return null");
    return n;
  }
}
