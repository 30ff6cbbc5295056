/*
 * A Swing transfer handler that offers only copy. On a copy it asks the selection supplier for the
 * current row and puts that row's text from NodeColorizer.textOf on the clipboard as a plain
 * string.
 */
package com.alvero.ui.treeactions;

import com.alvero.ae.calltree.CallTreeModel;
import com.alvero.ae.calltree.TreeRowData;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Copies the name of the selected row's method.
 */
public final class NodeTransferHandler extends TransferHandler {
  @NotNull private final CallTreeModel model;
  @NotNull private final Supplier<TreeRowData> selection;

  public NodeTransferHandler(@NotNull CallTreeModel model, @NotNull Supplier<TreeRowData> selection) {
    this.model = model;
    this.selection = selection;
  }

  @Override
  public int getSourceActions(@NotNull JComponent component) {
    return COPY;
  }

  @Nullable
  @Override
  protected Transferable createTransferable(@NotNull JComponent component) {
    TreeRowData row = selection.get();
    // With no selected row this returns null, and nothing is copied; a method's own-time marker
    // copies an empty string and the root copies "<All threads>".
    return row == null ? null : new StringSelection(NodeColorizer.textOf(model, row));
  }
}
