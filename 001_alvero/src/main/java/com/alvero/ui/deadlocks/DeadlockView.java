/*
 * Shows the deadlocked threads of profiling sessions as a thread-dump table, with one row per
 * deadlock record and the thread's stack as child rows. Sessions arrive from an Observable, and
 * each one is passed to showSnapshot. showSnapshot gives the table a deferred computation that
 * records the session and builds the rows through computeDeadlocks. The table has thread, owner,
 * lock and time columns, with time as the sort column. The subscription is disposed on
 * removeNotify and renewed on addNotify. The selected row's lock class is published under
 * ContextKeys.classKey.
 */
package com.alvero.ui.deadlocks;

import com.alvero.help.list.SortableList;
import com.alvero.ui.table.Selection;
import com.alvero.ui.table.Cell;
import com.alvero.ui.table.CellView;
import com.alvero.ui.table.ColumnHeader;
import com.alvero.ui.table.Sorters;
import com.alvero.ui.table.Column;
import com.alvero.ui.threaddump.ThreadDumpBuilder;
import com.alvero.ui.threaddump.ThreadColumn;
import com.alvero.ui.threaddump.ThreadRow;
import com.alvero.ui.threaddump.ThreadDumpView;
import com.alvero.ae.threaddump.ThreadDumpElement;
import com.alvero.ui.threaddump.ExpandPolicy;
import com.alvero.ui.sort.SortOrder;
import com.alvero.help.Spacing;
import com.alvero.ui.StyledCell;
import com.alvero.ui.format.time.DurationFormatter;
import com.alvero.util.TextUtils;
import com.alvero.app.AppResources;
import com.alvero.method.ProfilingSession;
import com.alvero.method.CallGraph;
import com.alvero.method.DeadlockRecord;
import com.alvero.method.ThreadTable;
import com.alvero.method.FinalizerInfo;
import com.alvero.types.ClassRef;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.rx.Disposables;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.function.Function;

import javax.swing.JComponent;

public final class DeadlockView extends ThreadDumpView {
   /**
    * Kept so that addNotify can subscribe again after removeNotify.
    */
   @NotNull private final Observable<ProfilingSession> snapshots;
   @NotNull private Disposable subscription;
   /**
    * The last session whose rows were computed. It is set inside computeDeadlocks, so it stays
    * null until the table first runs the rows supplier.
    */
   @Nullable private ProfilingSession snapshot;

   public DeadlockView(@NotNull AppResources session, @NotNull Observable<ProfilingSession> snapshots) {
      super(session);
      ContextRegistry.putSupplier(this, ContextKeys.classKey, this::getSelectedFrame);
      // Applying filters recomputes the last session, because the filter is read in
      // computeDeadlocks each time it runs.
      this.onAction("deadlocks.apply-filters", (event) -> {
         this.refreshCurrent();
      });
      // Columns are built before subscribing, so a session delivered at subscription time finds
      // the table's columns in place.
      this.buildColumns();
      this.snapshots = snapshots;
      this.subscription = Disposables.bindToComponent(snapshots, this).subscribe(this::showSnapshot);
   }

   private void buildColumns() {
      Column ownerColumn = Column.create().header(ColumnHeader.named("Lock owner").tooltip("The thread which owns the lock object"))
              .renderer(() -> new DeadlockView.OwnerRenderer()).sortBy(Sorters.comparing(DeadlockRow.class, DeadlockRow::getOwner));
      // Sorting uses the describeLock text, which is null for rows without a lock class.
      Column lockColumn = Column.create().header(ColumnHeader.named("Lock object").tooltip("Object for which the thread is blocked waiting"))
              .renderer(() -> new DeadlockView.LockRenderer()).sortBy(Sorters.comparing(DeadlockRow.class, DeadlockRow::describeLock));
      // The time comparator is given descending order, and this column becomes the table's sort
      // column.
      Column timeColumn = Column.create().header(ColumnHeader.named("Lock time").tooltip("Time since the deadlock was detected")).renderer(DeadlockView.TimeRenderer::new).sortBy(Sorters.comparingIn(DeadlockRow.class, DeadlockRow::getTimeNs, SortOrder.DESC));
      this.table.addColumn(ThreadColumn.of(this.session)).addColumn(ownerColumn).addColumn(lockColumn).addColumn(timeColumn);
      this.table.setSortColumn(timeColumn);
      this.finishColumns();
   }

   @Override
   public void addNotify() {
      super.addNotify();
      // Only a disposed subscription is renewed; after the constructor the first subscription is
      // still live, so no second one is added.
      if (this.subscription.isDisposed()) {
         this.subscription = Disposables.bindToComponent(this.snapshots, this).subscribe(this::showSnapshot);
      }
   }

   @Override
   public void removeNotify() {
      // Disposed before detaching so that no further snapshots reach the view. Re-adding the view
      // subscribes again in addNotify.
      Disposables.dispose(this.subscription);
      super.removeNotify();
   }

   private void refreshCurrent() {
      if (this.snapshot != null) {
         this.showSnapshot(this.snapshot);
      }

   }

   public void showSnapshot(@NotNull ProfilingSession snapshot) {
      // The rows supplier is handed to the table rather than run here; child rows come from
      // getChildren, so each row's stack expands under it.
      this.table.applyUpdate(SortableList.builder().childrenOf((Function<ThreadDumpElement, List>) ThreadDumpElement::getChildren).expand(ExpandPolicy.DEFAULT).rows(() -> {
         return this.computeDeadlocks(snapshot);
      }));
   }

   @NotNull
   private List<ThreadDumpElement> computeDeadlocks(@NotNull ProfilingSession snapshot) {
      this.snapshot = snapshot;
      CallGraph snapshotObj = snapshot.getCallGraph();
      ThreadTable threads = snapshotObj.getThreads();
      long uptimeNs = snapshotObj.getUptimeNs();
      ThreadDumpBuilder bld = ThreadDumpBuilder.forSession(snapshot).withFilter(this.getFilter());
      snapshotObj.getDeadlocks().forEach((i, record) -> {
         // Thread ids start at 1, so an ownerIndex of 0 leaves the owner unknown. A record whose
         // thread the session does not know has no row. The time is uptime minus detection time:
         // 5_000_000_000 − 2_000_000_000 = 3_000_000_000 ns.
         FinalizerInfo thread = threads.find(record.threadIndex);
         if (thread == null) {
            return;
         }
         DeadlockRow row = new DeadlockRow(thread, record.ownerIndex > 0 ? threads.find(record.ownerIndex) : null, record, uptimeNs - record.detectedAtNs);
         // The stack is built for the row's thread from the record's stack index.
         List<ThreadDumpElement> stack = bld.buildStack(row.getThread(), record.stackIndex, null);
         // The stack becomes the row's children.
         bld.addRow(row).setChildren(stack);
      });
      return bld.build();
   }

   @Nullable
   private ClassRef getSelectedFrame() {
      Selection selection = this.table.selectionTracker().current();
      if (selection.isEmpty()) {
         return null;
      } else {
         ThreadDumpElement selected = (ThreadDumpElement)selection.getLead().getValue();
         return selected instanceof DeadlockRow row ? row.record.lockClass : null;
      }
   }

   private static final class DeadlockRow extends ThreadRow {
      /**
       * Null when the record's ownerIndex is 0 or the owner id is not in the thread table.
       */
      @Nullable private final FinalizerInfo owner;
      @NotNull private final DeadlockRecord record;
      private final long timeNs;

      public DeadlockRow(@NotNull FinalizerInfo thread, @Nullable FinalizerInfo owner, @NotNull DeadlockRecord record, long timeNs) {
         super(thread);
         this.owner = owner;
         this.record = record;
         this.timeNs = timeNs;
      }

      @Nullable
      String describeLock() {
         // Class name, "@", then the lock id in lower-case hexadecimal; null when the record has
         // no lock class, which leaves the lock cell empty.
         return this.record.lockClass == null ? null : this.record.lockClass.getClassName() + "@" + TextUtils.toHex(this.record.lockId).toLowerCase();
      }

      @Nullable
      public FinalizerInfo getOwner() {
         return this.owner;
      }

      public long getTimeNs() {
         return this.timeNs;
      }
   }

   /**
    * Daemon and non-daemon owners get different icons; a row with no known owner renders an empty
    * cell.
    */
   private final class OwnerRenderer extends CellRenderer {
      protected void renderRow(@NotNull DeadlockRow row) {
         FinalizerInfo owner = row.getOwner();
         if (owner != null) {
            if (owner.daemon) {
               this.cell.appendIcon(DeadlockView.this.session.getIcons().daemonThreadLabel);
            } else {
               this.cell.appendIcon(DeadlockView.this.session.getIcons().threadLabel);
            }

            this.cell.appendGap(Spacing.SMALL);
            this.cell.appendText(owner.getName());
         }

      }
   }

   private final class LockRenderer extends CellRenderer {
      protected void renderRow(@NotNull DeadlockRow row) {
         String description = row.describeLock();
         if (description != null) {
            this.cell.appendIcon(DeadlockView.this.session.getIcons().objectLabel);
            this.cell.appendGap(Spacing.SMALL);
            this.cell.appendText(description);
         }

      }
   }

   private static final class TimeRenderer extends CellRenderer {
      @NotNull
      private final DurationFormatter formatter = (new DurationFormatter()).setPrecision(2);

      protected void renderRow(@NotNull DeadlockRow row) {
         this.cell.appendText(this.formatter.format(row.getTimeNs()));
      }
   }

   /**
    * Each subclass reuses one StyledCell for every cell. Values that are not DeadlockRow, such as
    * stack children, render as an empty cell.
    */
   private abstract static class CellRenderer implements CellView<ThreadDumpElement> {
      @NotNull
      protected final StyledCell cell = new StyledCell();

      @Override
      public final void clear() {
         this.cell.reset();
      }

      @Override
      @NotNull
      public final JComponent getCellComponent(@NotNull Cell<ThreadDumpElement> cell) {
         // Reset first so that text and icons from the previously rendered cell never carry over.
         this.cell.reset();
         if (cell.getValue() instanceof DeadlockRow) {
            DeadlockRow row = (DeadlockRow) cell.getValue();
            this.renderRow(row);
         }

         return this.cell;
      }

      protected abstract void renderRow(@NotNull DeadlockRow row);
   }
}
