/*
 * Shows a text area loaded with the annotation from the snapshot file's header. OK writes the
 * stripped text back to the file, then has the snapshot manager rescan its directories before
 * closing.
 */
package com.alvero.ui;

import com.alvero.ae.snapshots.SnapshotManager;
import com.alvero.annotations.NotNull;
import com.alvero.help.ClipboardUtil;
import com.alvero.method.SnapshotFiles;
import com.alvero.method.SnapshotHeader;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Edits the free-form annotation that a snapshot file keeps in its header.
 */
public final class AnnotationEditor extends DialogPanel {
  @NotNull private final SnapshotManager snapshotManager;
  @NotNull private final File file;
  @NotNull private final JTextArea text = ClipboardUtil.createTextArea(8, 50);

  public AnnotationEditor(@NotNull SnapshotManager snapshotManager, @NotNull File file) {
    this.snapshotManager = snapshotManager;
    this.file = file;
    // Reads the header when the editor is built, so the text shows the annotation as it was then.
    text.setText(SnapshotHeader.open(file).header.getAnnotation());
    add(new JLabel("Annotation of " + file.getName() + ":"), BorderLayout.NORTH);
    add(new JScrollPane(text), BorderLayout.CENTER);
    // Puts the caret in the text area when the dialog opens.
    setFocusComponent(text);
  }

  /**
   * Returns when the dialog is closed; OK saves the annotation.
   */
  public void show() {
    showDialog("Snapshot Annotation");
  }

  @Override
  public void onOk() {
    // Leading and trailing white space is stripped before writing.
    SnapshotFiles.setAnnotation(file, text.getText().strip());
    // Rescans so that lists of snapshots pick up the new annotation.
    snapshotManager.rescanSnapshotDirs();
    // Closes only after the write and rescan; an exception from either skips the close.
    super.onOk();
  }
}
