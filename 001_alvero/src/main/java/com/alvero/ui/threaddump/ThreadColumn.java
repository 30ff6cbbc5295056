/*
 * Defines the Thread column shared by thread dump tables. Thread rows show a daemon or normal
 * thread icon, a small gap and the thread name, while stack lines show their own text.
 */
package com.alvero.ui.threaddump;

import com.alvero.ae.threaddump.ThreadDumpElement;
import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.help.Spacing;
import com.alvero.method.FinalizerInfo;
import com.alvero.ui.StyledCell;
import com.alvero.ui.table.Cell;
import com.alvero.ui.table.CellView;
import com.alvero.ui.table.Column;
import com.alvero.ui.table.ColumnHeader;
import com.alvero.ui.table.Sorters;

import javax.swing.JComponent;

/**
 * The first column of a thread dump table: a thread's icon and name, or a line of its stack.
 */
public final class ThreadColumn {
  private ThreadColumn() {
  }

  @NotNull
  public static Column of(@NotNull AppResources session) {
    // Sorting orders ThreadRow rows by their thread and puts them before all other rows. Those
    // other rows compare equal, so they keep their given order.
    return Column.create().header(ColumnHeader.named("Thread"))
        .renderer(() -> new Renderer(session))
        .sortBy(Sorters.comparing(ThreadRow.class, ThreadRow::getThread));
  }

  private static final class Renderer implements CellView<ThreadDumpElement> {
    @NotNull private final AppResources session;
    @NotNull private final StyledCell cell = new StyledCell();

    Renderer(@NotNull AppResources session) {
      this.session = session;
    }

    @Override
    public void clear() {
      cell.reset();
    }

    @Override
    @NotNull
    public JComponent getCellComponent(@NotNull Cell<ThreadDumpElement> cell) {
      // One StyledCell is reused for every cell, so it is reset first to drop the previous cell's
      // content. A null value leaves it empty.
      this.cell.reset();
      ThreadDumpElement element = cell.getValue();
      if (element instanceof ThreadRow row) {
        FinalizerInfo thread = row.getThread();
        this.cell.appendIcon(thread.daemon ? session.getIcons().daemonThreadLabel : session.getIcons().threadLabel);
        this.cell.appendGap(Spacing.SMALL);
        this.cell.appendText(thread.getName());
      } else if (element != null) {
        this.cell.appendText(element.getText());
      }
      return this.cell;
    }
  }
}
