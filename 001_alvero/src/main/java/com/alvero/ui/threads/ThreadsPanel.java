/*
 * Shows per-thread state history for a stream of sessions, next to a Deadlocks tab. Each pushed
 * session is turned into rows. Records are sorted by uptime, every thread state is folded into one
 * StateRow per known thread, and each row gets the stack of its latest frame. The subscription
 * lives only while the panel is in a component hierarchy: removeNotify disposes it and addNotify
 * subscribes again.
 */
package com.alvero.ui.threads;

import com.alvero.ae.threaddump.ThreadDumpElement;
import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.help.list.SortableList;
import com.alvero.method.AppModel;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.method.ThreadRecordTable;
import com.alvero.protocol.generated.ThreadProfilingRecordProto;
import com.alvero.protocol.generated.ThreadStateProto;
import com.alvero.rx.Disposables;
import com.alvero.ui.deadlocks.DeadlockView;
import com.alvero.ui.table.Column;
import com.alvero.ui.table.ColumnHeader;
import com.alvero.ui.table.Sorters;
import com.alvero.ui.threaddump.ExpandPolicy;
import com.alvero.ui.threaddump.ThreadColumn;
import com.alvero.ui.threaddump.ThreadDumpBuilder;
import com.alvero.ui.threaddump.ThreadDumpView;
import com.alvero.ui.threaddump.ThreadRow;
import com.alvero.ui.StyledCell;
import com.alvero.ui.table.CellView;
import com.alvero.ui.table.Cell;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * The threads of a session from its thread-state records: each thread's state at its last record,
 * how many records found it in each state, and the stack of its last record. A second tab lists
 * the deadlocked threads.
 */
public final class ThreadsPanel extends ThreadDumpView {
  @NotNull private final Observable<ProfilingSession> sessions;
  @NotNull private Disposable subscription;

  private ThreadsPanel(@NotNull AppResources session, @NotNull Observable<ProfilingSession> sessions) {
    super(session);
    // The State and States columns render and sort only StateRow rows. Stack lines get blank cells
    // and compare equal to each other, after the thread rows.
    Column state = Column.create().header(ColumnHeader.named("State").tooltip("The thread's state at its last record"))
        .renderer(() -> new TextRenderer(StateRow::getState)).sortBy(Sorters.comparing(StateRow.class, StateRow::getState));
    Column states = Column.create().header(ColumnHeader.named("States").tooltip("How many records found the thread in each state"))
        .renderer(() -> new TextRenderer(StateRow::describeStates)).sortBy(Sorters.comparing(StateRow.class, StateRow::describeStates));
    Column thread = ThreadColumn.of(session);
    // Columns are added before finishColumns builds the tree table. The subscription starts only
    // afterwards, so showSession finds the table already built.
    table.addColumn(thread).addColumn(state).addColumn(states);
    table.setSortColumn(thread);
    finishColumns();
    this.sessions = sessions;
    subscription = Disposables.bindToComponent(sessions, this).subscribe(this::showSession);
  }

  @NotNull
  public static JComponent create(@NotNull AppResources session, @NotNull AppModel model) {
    JTabbedPane tabs = new JTabbedPane();
    tabs.addTab("Thread States", new ThreadsPanel(session, model.observeSessions()));
    tabs.addTab("Deadlocks", new DeadlockView(session, model.observeSessions()));
    return tabs;
  }

  @NotNull
  public static String getStateName(int state) {
    // Any code other than the three known states maps to "Unknown", which is then counted as a
    // state of its own.
    return switch (state) {
      case ThreadRecordTable.STATE_RUNNING -> "Running";
      case ThreadRecordTable.STATE_WAITING -> "Waiting";
      case ThreadRecordTable.STATE_BLOCKED -> "Blocked";
      default -> "Unknown";
    };
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // The isDisposed check means a panel added for the first time keeps the constructor's
    // subscription. A panel re-added after removeNotify subscribes again.
    if (subscription.isDisposed()) {
      subscription = Disposables.bindToComponent(sessions, this).subscribe(this::showSession);
    }
  }

  @Override
  public void removeNotify() {
    Disposables.dispose(subscription);
    super.removeNotify();
  }

  private void showSession(@NotNull ProfilingSession snapshot) {
    table.applyUpdate(SortableList.builder().childrenOf((Function<ThreadDumpElement, List<ThreadDumpElement>>) ThreadDumpElement::getChildren)
        .expand(ExpandPolicy.DEFAULT).rows(() -> buildRows(snapshot)));
  }

  @NotNull
  private List<ThreadDumpElement> buildRows(@NotNull ProfilingSession snapshot) {
    // Keyed by thread id, so each thread gets a single row and rows come out in ascending id order
    // before the table sorts them.
    TreeMap<Integer, StateRow> rows = new TreeMap<>();
    // Sorting a copy by uptime leaves the call graph's list untouched. It also makes each thread's
    // last add come from its latest record.
    List<ThreadProfilingRecordProto> records = new ArrayList<>(snapshot.getCallGraph().getThreadRecords());
    records.sort((r1, r2) -> Long.compare(r1.getUptimeTs(), r2.getUptimeTs()));
    for (ThreadProfilingRecordProto record : records) {
      for (ThreadStateProto state : record.getThreadStateList()) {
        FinalizerInfo info = snapshot.getFinalizers().find(state.getThread());
        if (info != null) {
          // Threads the finalizer table cannot find are skipped.
          rows.computeIfAbsent(state.getThread(), id -> new StateRow(info)).add(state);
        }
      }
    }
    ThreadDumpBuilder builder = ThreadDumpBuilder.forSession(snapshot).withFilter(getFilter());
    for (StateRow row : rows.values()) {
      // Each thread's stack is built from the frame of its latest record.
      builder.addRow(row).setChildren(builder.buildStack(row.getThread(), row.lastFrame, null));
    }
    return builder.build();
  }

  private static final class StateRow extends ThreadRow {
    @NotNull private final LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
    @NotNull private String state = "";
    private int lastFrame;

    StateRow(@NotNull FinalizerInfo thread) {
      super(thread);
    }

    void add(@NotNull ThreadStateProto record) {
      // Each call overwrites state and frame, so the last record decides them, while the counts
      // keep accumulating.
      state = getStateName(record.getState());
      lastFrame = record.getFrame();
      counts.merge(state, 1, Integer::sum);
    }

    @NotNull
    String getState() {
      return state;
    }

    @NotNull
    String describeStates() {
      StringBuilder text = new StringBuilder();
      // Counts appear in the order their states were first seen. For example, Waiting then Running
      // twice gives "Waiting: 1, Running: 2".
      for (Map.Entry<String, Integer> count : counts.entrySet()) {
        text.append(text.length() > 0 ? ", " : "").append(count.getKey()).append(": ").append(count.getValue());
      }
      return text.toString();
    }

    @Override
    @NotNull
    public String getText() {
      // Appends the latest state to the thread text. A daemon thread named main whose last state
      // was Running gives "main" daemon Running.
      return super.getText() + " " + state;
    }
  }

  private static final class TextRenderer implements CellView<ThreadDumpElement> {
    @NotNull private final StyledCell cell = new StyledCell();
    @NotNull private final Function<StateRow, String> text;

    TextRenderer(@NotNull Function<StateRow, String> text) {
      this.text = text;
    }

    @Override
    public void clear() {
      cell.reset();
    }

    @Override
    @NotNull
    public JComponent getCellComponent(@NotNull Cell<ThreadDumpElement> cell) {
      this.cell.reset();
      // Only StateRow rows get text, so stack lines render the empty reset cell.
      if (cell.getValue() instanceof StateRow row) {
        this.cell.appendText(text.apply(row));
      }
      return this.cell;
    }
  }
}
