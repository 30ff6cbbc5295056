/*
 * Records six custom Order events, 200 ms apart with a System.gc after each, into a "profile" JFR
 * recording and opens it once as a shared AppModel. The tests check the views built on that
 * session. They cover the events panel's table list and grouped rows, painting an event timeline
 * too narrow for its time axis, and the heap and thread telemetry charts. They also check the
 * summary's figures, both for the recording and after it is written in the application's snapshot
 * format and reopened. texts collects label and value-row texts in component order, and find
 * returns the first component of a type in a depth-first walk; Swing components are created and
 * read through onEdt.
 */
package com.alvero.ae.grouping;

import collections.primitive.IntKeyMap;

import com.alvero.ae.ah.c.IconLoader;
import com.alvero.app.AppResources;
import com.alvero.help.IconRegistry;
import com.alvero.help.charts.ChartModel;
import com.alvero.help.charts.StatsColumn;
import com.alvero.help.telemetry.TelemetryView;
import com.alvero.help.timeline.Timeline;
import com.alvero.method.AppModel;
import com.alvero.method.CounterTimeline;
import com.alvero.method.Column;
import com.alvero.method.EventTable;
import com.alvero.method.LoadWarnings;
import com.alvero.method.NavigationTarget;
import com.alvero.method.ProfilingSession;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.method.snapshot.writer.SnapshotFileWriter;
import com.alvero.protocol.generated.SnapshotHeaderProto;
import com.alvero.rx.Disposables;
import com.alvero.settings.Settings;
import com.alvero.ui.FilterManager;
import com.alvero.ui.StyledCell;
import com.alvero.ui.ValueRow;
import com.alvero.ui.summary.SummaryPanel;
import com.alvero.ui.telemetry.TelemetryPanel;
import com.alvero.ui.timeline.TimelineMode;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.view.format.MemoryFormat;
import com.alvero.util.ResultHolder;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import jdk.jfr.Configuration;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.Recording;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.alvero.SwingTests.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Events, Telemetry and Summary views of a session opened from a recording made here.
 */
class SessionViewsTest {
  @TempDir
  static Path dir;
  static AppResources resources;
  static AppModel model;

  /**
   * The event name and labels give the table name "Order" and the column headers "Customer" and
   * "Amount" that the tests look up.
   */
  @Name("com.alvero.test.Order")
  @Label("Order")
  static final class OrderEvent extends Event {
    @Label("Customer")
    String customer;
    @Label("Amount")
    int amount;
  }

  @BeforeAll
  static void openRecording() throws Exception {
    File recording = dir.resolve("orders.jfr").toFile();
    try (Recording r = new Recording(Configuration.getConfiguration("profile"))) {
      r.start();
      for (int i = 0; i < 6; i++) {
        OrderEvent order = new OrderEvent();
        // Events 0 to 3 belong to alice and 4 to 5 to bob, so grouping by customer gives groups of
        // 4 and 2.
        order.customer = i < 4 ? "alice" : "bob";
        order.amount = i;
        order.commit();
        Thread.sleep(200);
        // A collection after each event lets the recording carry garbage collections and heap
        // samples, which the telemetry and summary tests require.
        System.gc();
      }
      r.stop();
      r.dump(recording.toPath());
    }
    model = new AppModel(new FilterManager(), recording, new LoadWarnings(), SnapshotLoadOptions.defaults());
    File settings = new File(dir.toFile(), "settings.properties");
    resources = onEdt(() -> new AppResources(new Settings(settings), new IconRegistry(new IconLoader())));
  }

  @AfterAll
  static void closeWindow() throws Exception {
    onEdt(() -> {
      resources.getMainWindow().dispose();
      return null;
    });
  }

  @Test
  void eventsViewListsTablesAndGroupsRows() throws Exception {
    EventTable orders = null;
    for (EventTable table : model.getSession().getEventStore().getTables()) {
      if (table.getName().equals("Order")) {
        orders = table;
      }
    }
    // The table must be found under the name "Order" and marked custom.
    assertTrue(orders != null && orders.isCustom());
    // Grouped by a hidden column first, which the table leaves out, then by the customer.
    List<String> visible = new ArrayList<>();
    for (Column column : orders.getColumns()) {
      // Every column except Amount stays visible.
      if (!column.getHeader().equals("Amount")) {
        visible.add(column.key);
      }
    }
    ColumnState state = new ColumnState();
    state.set(visible, List.of("Amount", "Customer"));
    ResultHolder<IntKeyMap<ColumnState>> settings = new ResultHolder<>();
    settings.set(new IntKeyMap<>());
    // The column state is keyed by the table's id.
    settings.get().put(orders.id, state);
    TimelinePanel panel = onEdt(() -> Disposables.create(model,
        sessions -> new TimelinePanel(resources, model, null, settings, TimelineMode.DEFAULT, sessions)));
    // An empty task on the event dispatch thread returns only after tasks queued during
    // construction have run.
    onEdt(() -> null);

    TreeTable<?> tree = find(find(panel, EventsPanel.class), TreeTable.class);
    List<String> tables = onEdt(() -> {
      List<String> texts = new ArrayList<>();
      for (int row = 0; row < tree.getRowCount(); row++) {
        // Column 0's renderer component is prepared for the row, and its StyledCell gives the
        // shown text.
        texts.add(find((Container) tree.prepareRenderer(tree.getCellRenderer(row, 0), row, 0), StyledCell.class).getText().strip());
      }
      return texts;
    });
    // The table list shows the name with its event count.
    assertTrue(tables.contains("Order (6)"), tables.toString());

    EventTable table = orders;
    onEdt(() -> {
      // Navigating to row 0, one of alice's events, opens the grouped view of the Order table.
      panel.navigate(new NavigationTarget(table, 0), true);
      return null;
    });
    onEdt(() -> null);
    TreeTable<?> grouped = find(find(panel, GroupedTreePanel.class), TreeTable.class);
    List<String> groups = onEdt(() -> {
      // The Customer column is found by title, and the index stays -1 if no column has it.
      int customer = -1;
      for (int i = 0; i < grouped.getTreeModel().getColumns().getColumnCount(); i++) {
        if (grouped.getTreeModel().getColumns().getColumn(i).getTitle().equals("Customer")) {
          customer = i;
        }
      }
      List<String> texts = new ArrayList<>();
      for (int row = 0; row < grouped.getRowCount(); row++) {
        texts.add(grouped.getCellText(row, 0) + " " + grouped.getCellText(row, customer));
      }
      return texts;
    });
    // The navigated row opens its group.
    assertEquals(List.of("2 rows bob", "4 rows alice"), groups.stream().filter(g -> !g.startsWith("#")).sorted().toList());
    // Each of alice's four events appears as its own row starting with "#".
    assertEquals(4, groups.stream().filter(g -> g.startsWith("#") && g.endsWith(" alice")).count());
  }

  @Test
  void timelineNoWiderThanItsLabelsAndMarginPaints() {
    EventTimeline timeline = new EventTimeline(model, new TableSet(model), new RangeSelector(null));
    // The label column (220) and the right margin (10) leave no pixel for the time axis.
    timeline.setSize(230, 100);
    BufferedImage image = new BufferedImage(230, 100, BufferedImage.TYPE_INT_RGB);
    // Painting runs under a preemptive timeout, so a paint that never returns fails the test after
    // 10 seconds instead of hanging it.
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> timeline.paint(image.getGraphics()));
  }

  @Test
  void telemetryPlotsHeapAndThreadsOverUptime() throws Exception {
    TelemetryView view = (TelemetryView) onEdt(() -> TelemetryPanel.create(resources, model, true));
    // The view loads asynchronously, and this waits up to a minute for it to be ready.
    view.getReadyFuture().get(1, TimeUnit.MINUTES);
    ProfilingSession session = model.getSession();
    // The heap counter is found by its key, and the six collections are expected to give at least
    // six samples.
    int heapSamples = session.getCounterTimeline(session.getCounterDefinitions().indexOf("alvero.memory.heap.total")).size();
    assertTrue(heapSamples >= 6, "heap samples: " + heapSamples);
    boolean heap = false;
    boolean threads = false;
    for (TelemetryPanel panel : view.getChartList().getChartsFuture().get()) {
      ChartModel<?> chart = panel.getChart().getModel();
      Timeline timeline = chart.getTimeline();
      StatsColumn first = chart.getColumns().get(0);
      for (int i = 1; i < timeline.size(); i++) {
        // Every chart's uptimes must never decrease from one point to the next.
        assertTrue(timeline.getUptime(i - 1) <= timeline.getUptime(i));
      }
      if (panel.getChart().getDescriptor().title.equals("Heap Memory")) {
        heap = true;
        // The heap chart has one point per heap counter sample, and its last value must be
        // positive.
        assertEquals(heapSamples, timeline.size());
        assertTrue(first.getMainValueProvider().get(timeline, heapSamples - 1) > 0);
      } else if (panel.getChart().getDescriptor().title.equals("Threads")) {
        threads = true;
        // At least one thread must be counted at the first point.
        assertTrue(timeline.size() > 0 && first.getMainValueProvider().get(timeline, 0) >= 1);
      }
    }
    assertTrue(heap && threads);
  }

  @Test
  void summaryShowsTheRecordingsRuntimeHeapAndCollectionsAlsoOnceSavedInTheOwnFormat() throws Exception {
    List<String> texts = summaryTexts(model);
    // Since texts keeps component order, the text after a label is that label's value.
    String jvm = texts.get(texts.indexOf("Java Virtual Machine:") + 1);
    assertTrue(jvm.startsWith(System.getProperty("java.vm.name")), jvm);
    ProfilingSession session = model.getSession();
    CounterTimeline heap = session.getCounterTimeline(session.getCounterDefinitions().indexOf("alvero.memory.heap.total"));
    // The last heap sample's used memory, formatted as the summary formats it, must equal the
    // shown value.
    long used = heap.get(heap.size() - 1).getMemoryPoolCounter().getUsed();
    assertEquals(MemoryFormat.INSTANCE.format(used), texts.get(texts.indexOf("Used:") + 1));

    List<String> collections = List.of(texts.get(texts.indexOf("Collections:") + 1), texts.get(texts.indexOf("Time:") + 1));
    // Both the collection count and the collection time must be known.
    assertTrue(!collections.contains("N/A"), collections.toString());
    // The session is written with a minimal header, and the returned file is opened as a new model
    // below.
    File saved = SnapshotFileWriter.write(session, dir.resolve("orders").toString(), SnapshotHeaderProto.newBuilder().setGuid("g").setAppName("Orders").build(), 1);
    List<String> savedTexts = summaryTexts(new AppModel(new FilterManager(), saved, new LoadWarnings(), SnapshotLoadOptions.defaults()));
    // The collection figures must be the same after the snapshot round trip.
    assertEquals(collections, List.of(savedTexts.get(savedTexts.indexOf("Collections:") + 1), savedTexts.get(savedTexts.indexOf("Time:") + 1)));
  }

  static List<String> summaryTexts(AppModel model) throws Exception {
    SummaryPanel summary = onEdt(() -> Disposables.create(model, sessions -> new SummaryPanel(resources, model, sessions)));
    onEdt(() -> null);
    return onEdt(() -> texts(summary, new ArrayList<>()));
  }

  /**
   * The texts of the labels and value rows, in order.
   */
  static List<String> texts(Container container, List<String> texts) {
    for (Component child : container.getComponents()) {
      if (child instanceof JLabel) {
        texts.add(((JLabel) child).getText());
      } else if (child instanceof ValueRow) {
        // A ValueRow is taken as one text, so its own children are not visited.
        texts.add(((ValueRow) child).getDisplayText());
      } else if (child instanceof Container) {
        texts(((Container) child), texts);
      }
    }
    return texts;
  }

  static <T> T find(Container container, Class<T> type) {
    for (Component child : container.getComponents()) {
      if (type.isInstance(child)) {
        // A matching child is returned before the walk descends into it, and a child's subtree is
        // searched before its later siblings; null means no match.
        return type.cast(child);
      }
      if (child instanceof Container) {
        T found = find((Container) child, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
