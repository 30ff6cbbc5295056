package com.alvero.ui.common;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.deobfuscation.Deobfuscation;
import com.alvero.deobfuscation.DeobfuscatorType;
import com.alvero.help.SettingKeys;
import com.alvero.method.AppModel;
import com.alvero.method.RecentSnapshots;
import com.alvero.ui.DialogPanel;
import com.alvero.util.SnapshotException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The settings of a snapshot, one page each: "Deobfuscator", the kind of mapping log that restores
 * the snapshot's obfuscated names and the log's file, kept for the snapshot by the recent
 * snapshots list.
 */
public final class SettingsDialog extends DialogPanel {
  @NotNull private final RecentSnapshots recentSnapshots;
  @Nullable private final File snapshotFile;
  @NotNull private final JTabbedPane pages = new JTabbedPane();
  @NotNull private final JComboBox<DeobfuscatorType> type = new JComboBox<>(DeobfuscatorType.values());
  @NotNull private final JTextField logFile = new JTextField(30);

  public SettingsDialog(@NotNull AppResources resources, @NotNull AppModel model) {
    // The model's snapshot file may be null; in that case onOk refuses to save.
    this(resources, model.getSnapshotFile());
  }

  /**
   * The settings of the snapshot file, which need not be open yet.
   */
  public SettingsDialog(@NotNull AppResources resources, @Nullable File snapshotFile) {
    this.recentSnapshots = resources.getRecentSnapshots();
    this.snapshotFile = snapshotFile;
    // With no file, or nothing kept for it, the fields keep their defaults: the first enum value
    // and an empty path.
    Deobfuscation current = snapshotFile != null ? recentSnapshots.getDeobfuscation(snapshotFile) : null;
    if (current != null) {
      type.setSelectedItem(current.getType());
      // A setting that has no log file shows an empty path, and onOk turns that back into null.
      logFile.setText(current.getLogFile() != null ? current.getLogFile().getPath() : "");
    }
    JButton browse = new JButton("Browse...");
    browse.addActionListener(e -> {
      JFileChooser chooser = new JFileChooser();
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        logFile.setText(chooser.getSelectedFile().getPath());
      }
    });
    JPanel deobfuscator = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    // gridx is left RELATIVE, so each add goes to the right of the previous one in the current
    // row. The type box spans two cells so that it lines up with the path field and Browse button
    // on row 1.
    c.insets = new Insets(4, 8, 4, 8);
    c.anchor = GridBagConstraints.WEST;
    deobfuscator.add(new JLabel("Deobfuscator:"), c);
    c.gridwidth = 2;
    deobfuscator.add(type, c);
    c.gridy = 1;
    c.gridwidth = 1;
    deobfuscator.add(new JLabel("Mapping log:"), c);
    deobfuscator.add(logFile, c);
    deobfuscator.add(browse, c);
    pages.addTab("Deobfuscator", deobfuscator);
    add(pages, BorderLayout.CENTER);
    setHelpTopic(SettingKeys.DEOBFUSCATION);
  }

  /**
   * Shows the dialog at the page with the title and returns when it closes: true for OK.
   */
  public boolean showPage(@NotNull String page) {
    // indexOfTab returns -1 for an unknown title, and Math.max turns that into the first page.
    pages.setSelectedIndex(Math.max(0, pages.indexOfTab(page)));
    return showDialog("Snapshot Settings").isConfirmed();
  }

  @Override
  public void onOk() {
    if (snapshotFile == null) {
      throw new SnapshotException("The settings are kept for snapshot files only");
    }
    // The text is stripped, so a path made only of spaces counts as empty.
    String log = logFile.getText().strip();
    // Every type except NONE needs a log. NONE may be saved with or without one.
    if (type.getSelectedItem() != DeobfuscatorType.NONE && log.isEmpty()) {
      throw new SnapshotException("Choose the mapping log");
    }
    // An empty path is saved as a null log file rather than as File("").
    recentSnapshots.setDeobfuscation(snapshotFile,
        new Deobfuscation((DeobfuscatorType) type.getSelectedItem(), log.isEmpty() ? null : new File(log)));
    super.onOk();
  }
}
