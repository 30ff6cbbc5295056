/*
 * Drives the live toolbar of a connect panel in the main window against a separate JVM, which runs
 * the workload with the agent attached. Each effect is checked through a second connection to the
 * same agent. All tests share the child process, both sessions and the Swing objects built once in
 * start, so a test first brings the profiling state it needs back to a known point. Buttons are
 * found by walking the component tree for an action of the item's type. Dialogs that a click opens
 * are answered by a polling timer set up before the click. The model's data is brought up to date
 * by refreshing the profiler control and then waiting on the profiler service.
 */
package com.alvero.ae.profiling;

import com.alvero.SwingTests;
import com.alvero.actions.AllocationsAction;
import com.alvero.actions.AllocationsAction.AllocationsView;
import com.alvero.ae.ah.c.IconLoader;
import com.alvero.ae.snapshots.SnapshotDownloadDialog;
import com.alvero.app.AppResources;
import com.alvero.help.IconRegistry;
import com.alvero.help.TabbedPane;
import com.alvero.method.AppModel;
import com.alvero.method.LoadWarnings;
import com.alvero.method.ProfilingSession;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.probes.triggers.MethodListener;
import com.alvero.probes.triggers.Serialization;
import com.alvero.protocol.generated.AllocationProfilingMode;
import com.alvero.protocol.generated.CpuProfilingMode;
import com.alvero.session.LiveProfilingTest.Workload;
import com.alvero.session.ProfilerSession;
import com.alvero.settings.Settings;
import com.alvero.ui.DialogPanel;
import com.alvero.ui.MultilineLabel;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.common.control.ProfilerControl;
import com.alvero.ui.tree.TreeTable;
import com.alvero.util.SnapshotException;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static com.alvero.session.LiveProfilingTest.agentJar;
import static com.alvero.session.LiveProfilingTest.connect;
import static com.alvero.session.LiveProfilingTest.freePort;
import static com.alvero.session.LiveProfilingTest.hotSamples;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The live toolbar of ConnectPanel in the main window (under Xvfb), against a JVM that the test
 * starts with the agent stand-in. The live model is made as AgentLookup makes it once its licence
 * check has passed. Snapshots go to the snapshot directory under a temporary user home.
 */
@Timeout(value = 3, unit = TimeUnit.MINUTES)
class LiveToolbarTest {
  /**
   * Static, so the whole class shares one temporary directory. It serves as user home, agent
   * directory and the place of the child's output.
   */
  @TempDir
  static Path dir;
  /**
   * The user.home value seen before start, put back in stop.
   */
  static String home;
  static Process process;
  /**
   * The connection the model is built on, so the toolbar acts through it.
   */
  static ProfilerSession session;
  /**
   * A second connection to the same agent, used only to read back what the toolbar changed, so the
   * checks do not pass through the model under test.
   */
  static ProfilerSession probe;
  static AppResources resources;
  static AppModel model;
  static ConnectPanel panel;

  @BeforeAll
  static void start() throws Exception {
    home = System.getProperty("user.home");
    // User home is switched before any AppResources is built, so the Snapshots directory the tests
    // expect lies under the temporary directory.
    System.setProperty("user.home", dir.toString());
    int port = freePort();
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // Class path for the child: the directory or jar that holds the compiled Workload class.
    String classes = new File(Workload.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    // The agent gets the port to listen on and its own directory; stderr is merged into stdout and
    // both go to out.txt under the temporary directory.
    process = new ProcessBuilder(java, "-javaagent:" + agentJar() + "=port=" + port + ",dir=" + dir.resolve("agent"),
        "-cp", classes, Workload.class.getName()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
    session = connect(port);
    probe = connect(port);
    // invokeAndWait builds every Swing object on the event thread and returns only once they
    // exist, before any test runs.
    SwingUtilities.invokeAndWait(() -> {
      resources = new AppResources(new Settings(dir.resolve("settings.properties").toFile()), new IconRegistry(new IconLoader()));
      model = new AppModel(resources.getFilterManager(), null, new LoadWarnings(), session, SnapshotLoadOptions.defaults(), null);
      // Registering the model puts it in the same registry that opened() later searches for
      // snapshot models.
      resources.getAgentRegistry().register(model);
      panel = new ConnectPanel(resources, model, new ProfilerControl(model, resources.getServices().getProfiler()));
      resources.getMainWindow().getTabs().addTab("Live", panel);
      resources.getMainWindow().setVisible(true);
    });
  }

  @AfterAll
  static void stop() throws Exception {
    // Ends the child JVM without letting it shut down in order.
    process.destroyForcibly();
    SwingUtilities.invokeAndWait(() -> resources.getMainWindow().dispose());
    System.setProperty("user.home", home);
  }

  /** Presses the toolbar button of the item, as a click does. */
  static void click(Class<? extends ActionItem> item) throws Exception {
    // Buttons are collected on the event thread and counted afterwards. Exactly one must carry an
    // action of the item's type; none or several fail with the item's simple name.
    List<AbstractButton> buttons = new ArrayList<>();
    SwingUtilities.invokeAndWait(() -> find(panel, AbstractButton.class, b -> {
      if (item.isInstance(b.getAction())) buttons.add(b);
    }));
    assertEquals(1, buttons.size(), item.getSimpleName() + " on the toolbar");
    // doClick runs the action listeners inside this invokeAndWait, so click returns only after the
    // handler has run. A dialog the handler opens must therefore be answered by a timer set up
    // earlier.
    SwingUtilities.invokeAndWait(buttons.get(0)::doClick);
  }

  /** Once a dialog of the type shows, hands it to the answer, which closes it. */
  static <T extends Component> void answer(Class<T> type, Consumer<T> answer) {
    // A Swing timer repeats by default and fires on the event thread. It walks the main window
    // every 100 ms until a showing component of the type turns up.
    Timer timer = new Timer(100, null);
    timer.addActionListener(e -> find(resources.getMainWindow(), type, dialog -> {
      // The timer is stopped before the answer runs, and isRunning is checked first. A second
      // match in the same walk, or a later tick, therefore cannot answer again.
      if (dialog.isShowing() && timer.isRunning()) {
        timer.stop();
        answer.accept(dialog);
      }
    }));
    timer.start();
  }

  /**
   * Clicks every button in the dialog whose text equals the given text exactly. If no button
   * matches, nothing happens.
   */
  static void press(Container dialog, String text) {
    find(dialog, JButton.class, b -> {
      if (b.getText().equals(text)) b.doClick();
    });
  }

  /**
   * Depth-first walk that calls found for the root and then for each descendant of the type, in
   * component order. It does not stop at the first match.
   */
  static <T> void find(Component root, Class<T> type, Consumer<T> found) {
    if (type.isInstance(root)) found.accept(type.cast(root));
    if (root instanceof Container container) {
      for (Component child : container.getComponents()) find(child, type, found);
    }
  }

  /** The popup of the toolbar item, with its state as shown. */
  static ControlPanel popup(Class<? extends ActionItem> item) throws Exception {
    // A one-element array, because the lambda cannot assign a local. If several buttons match, the
    // last one found wins; if none match, the result is null.
    ControlPanel[] popup = new ControlPanel[1];
    SwingUtilities.invokeAndWait(() -> find(panel, AbstractButton.class, b -> {
      // The cast assumes the item's action is an AbstractPopupItem. The tests change the fields of
      // the returned component, and the next click of the item starts with those values.
      if (item.isInstance(b.getAction())) popup[0] = ((AbstractPopupItem<?>) b.getAction()).getPopupComponent();
    }));
    return popup[0];
  }

  /** The session of the agent's data read after the requests so far. */
  static ProfilingSession refreshed() throws Exception {
    // refresh queues work on the profiler service. Waiting up to 30 seconds for an empty task on
    // the same service lets the queued work finish first when that service runs tasks in
    // submission order.
    panel.getProfilerControl().refresh();
    resources.getServices().getProfiler().submit(() -> { }).get(30, TimeUnit.SECONDS);
    return model.getSession();
  }

  static void awaitHotSamples() throws Exception {
    // At most 30 refreshes, stopping early once the model shows at least 5 samples of hotMethod.
    // The assertion then reports the count reached.
    for (int i = 0; i < 30 && hotSamples(model) < 5; i++) {
      refreshed();
    }
    assertTrue(hotSamples(model) >= 5, "samples of hotMethod: " + hotSamples(model));
  }

  static AppModel opened(File file) throws InterruptedException {
    // Polls the registry every 100 ms for up to 300 tries, about 30 seconds, since the captured
    // file may be opened only some time after the click returns.
    for (int i = 0; i < 300; i++) {
      AppModel opened = resources.getAgentRegistry().findAgentByFile(file);
      if (opened != null) return opened;
      Thread.sleep(100);
    }
    throw new AssertionError(file + " is not open");
  }

  @Test
  void cpuSamplingStartsStopsAndResetsFromTheToolbar() throws Exception {
    // The item toggles. If an earlier test left CPU profiling on, one click turns it off, so the
    // next click starts sampling from off.
    if (session.getState().isCpuProfiling()) click(CpuProfiling.class);
    click(CpuProfiling.class);
    // probe must be refreshed to see the mode the agent now holds, not a cached one.
    probe.refresh();
    assertEquals(CpuProfilingMode.CPU_MODE_SAMPLING, probe.getState().getCpuProfilingMode());
    awaitHotSamples();
    click(CpuProfiling.class);
    probe.refresh();
    assertEquals(CpuProfilingMode.CPU_MODE_OFF, probe.getState().getCpuProfilingMode());
    // Resetting after the stop must leave the model, once refreshed, with no samples of hotMethod.
    click(ResetCpuTab.class);
    refreshed();
    assertEquals(0, hotSamples(model));
  }

  /** The cells of the workload's allocatingMethod in the sub-tab of the Allocations view, once refreshes show it allocating. */
  static List<String> allocatingMethodCells(AllocationsView view, String subTab) throws Exception {
    List<String> cells = new ArrayList<>();
    // Retries while no row was found or the second cell reads "0", up to 30 times, with a 200 ms
    // pause after each refresh. The second cell is read only once a matching row has added its
    // cells.
    for (int i = 0; i < 30 && (cells.isEmpty() || cells.get(1).equals("0")); i++) {
      refreshed();
      Thread.sleep(200);
      SwingUtilities.invokeAndWait(() -> {
        cells.clear();
        // Assumes the view's first child is its tabbed pane of sub-tabs. Selecting the sub-tab by
        // title makes its table the one that is showing.
        JTabbedPane tabs = (JTabbedPane) view.getComponent(0);
        tabs.setSelectedIndex(tabs.indexOfTab(subTab));
        find(tabs.getSelectedComponent(), TreeTable.class, table -> {
          for (int row = 0; row < table.getRowCount(); row++) {
            // isShowing skips the tables of unselected sub-tabs. Every matching row appends all of
            // its cells, so two matching rows would give twice the number of columns.
            if (table.isShowing() && table.getCellText(row, 0).contains("allocatingMethod")) {
              for (int column = 0; column < table.getColumnCount(); column++) cells.add(table.getCellText(row, column));
            }
          }
        });
      });
    }
    return cells;
  }

  @Test
  void allocationProfilingStartsWithThePopupsSettingsAndFillsTheAllocationsTab() throws Exception {
    // Same toggle reset as for CPU: one click turns off allocation profiling left on by an earlier
    // test.
    if (session.getState().isAllocationProfiling()) click(AllocationItem.class);
    // The Allocations view gets its own main-window tab, selected so its tables can show. The test
    // removes that tab at its end.
    AllocationsView view = SwingTests.onEdt(() -> {
      TabbedPane pane = new TabbedPane();
      resources.getMainWindow().getTabs().addTab("Allocations", pane);
      resources.getMainWindow().getTabs().setSelectedComponent(pane);
      return AllocationsAction.createAllocationView(resources, model).attachTo(pane);
    });
    ControlPanel options = popup(AllocationItem.class);
    SwingUtilities.invokeAndWait(() -> {
      // Only a field holding 4096 is changed, to 2048, and every other field is written back as it
      // was. Every spinner found gets 30; the agent must then report both values.
      find(options, JTextField.class, field -> field.setText(field.getText().equals("4096") ? "2048" : field.getText()));
      find(options, JSpinner.class, spinner -> spinner.setValue(30));
    });
    click(AllocationItem.class);
    probe.refresh();
    assertEquals(AllocationProfilingMode.ALLOC_MODE_EXACT_STACKS, probe.getState().getAllocationMode());
    assertEquals(2048, probe.getAllocationSettings().getSizeLimitBytes());
    assertEquals(30, probe.getAllocationSettings().getRecordEach());
    List<String> method = allocatingMethodCells(view, "Method List");
    // Exactly three cells are expected: the method name and two further cells, both nonzero.
    assertTrue(method.size() == 3 && !method.get(1).equals("0") && !method.get(2).equals("0"), method.toString());
    click(AllocationItem.class);
    probe.refresh();
    assertEquals(AllocationProfilingMode.ALLOC_MODE_OFF, probe.getState().getAllocationMode());
    // After the stop, the allocations made before it must still show in another sub-tab.
    assertTrue(allocatingMethodCells(view, "Hot Spots by Object Size").size() > 1, "hot spots of the allocations made before the stop");
    SwingUtilities.invokeAndWait(() -> resources.getMainWindow().getTabs().remove(resources.getMainWindow().getTabs().getSelectedComponent()));
  }

  @Test
  void forceGcRunsTheCollectorOfTheProfiledJvm() throws Exception {
    // Position of the GC count among the counter definitions, used as the index of its timeline.
    int gc = refreshed().getCounterDefinitions().indexOf("alvero.gc.total.count");
    // Absolute value of the latest point of the GC counter's timeline before the click.
    long before = model.getSession().getCounterTimeline(gc).get(model.getSession().getCounterTimeline(gc).size() - 1).getAbsoluteValueCounter();
    click(ForceGcAction.class);
    // A pause before refreshing, so the profiled JVM has time to record a later counter value
    // after the collection.
    Thread.sleep(1500);
    ProfilingSession after = refreshed();
    assertTrue(after.getCounterTimeline(gc).get(after.getCounterTimeline(gc).size() - 1).getAbsoluteValueCounter() > before);
  }

  @Test
  void performanceSnapshotIsWrittenUnderItsNameAndReopensWithTheSamples() throws Exception {
    // Sampling is started through the session directly, not through the toolbar, since this test
    // is about the snapshot item.
    session.setCpuProfiling(CpuProfilingMode.CPU_MODE_SAMPLING, null);
    awaitHotSamples();
    ControlPanel options = popup(CapturePerformanceSnapshotAction.class);
    // {pid} in the name pattern is expected to become the agent's process id, as the file name
    // checked below shows.
    SwingUtilities.invokeAndWait(() -> find(options, JTextField.class, field -> field.setText("perf-{pid}")));
    click(CapturePerformanceSnapshotAction.class);
    // The file lands under Snapshots in the temporary user home set in start.
    File file = dir.resolve("Snapshots").resolve("perf-" + session.getAgentInfo().getPid() + ".snapshot").toFile();
    assertTrue(file.isFile());
    assertTrue(hotSamples(opened(file)) > 0);
  }

  @Test
  void memorySnapshotInHprofOpensAsAHeap() throws Exception {
    ControlPanel options = popup(MemorySnapshotAction.class);
    SwingUtilities.invokeAndWait(() -> {
      // Only the radio button whose label mentions HPROF is set selected; the others are set
      // unselected.
      find(options, JRadioButton.class, radio -> radio.setSelected(radio.getText().contains("HPROF")));
      find(options, JTextField.class, field -> field.setText("heap-{pid}"));
    });
    click(MemorySnapshotAction.class);
    File file = dir.resolve("Snapshots").resolve("heap-" + session.getAgentInfo().getPid() + ".hprof").toFile();
    AppModel heap = opened(file);
    assertTrue(heap.isHprof() && heap.getHeapSnapshot() != null);
  }

  @Test
  void triggersAreSentToTheAgentAndReadBack() throws Exception {
    // Two triggers, each followed by an indented action line. The trailing # comment is expected
    // to be gone from the text the agent stores.
    String triggers = "MethodListener methodPattern=\"com.example.Service : handle(*)\" instanceOf=\"\"\n"
        + "  CaptureMemorySnapshot name=\"{app_name}-{datetime}\"\n"
        + "TimerListener period=60 # every minute\n"
        + "  ForceGC\n";
    // The answer is set up before the click, since the click does not return while the dialog is
    // open.
    answer(TriggerSettingsPanel.class, dialog -> {
      find(dialog, JTextPane.class, text -> text.setText(triggers));
      press(dialog, "OK");
    });
    click(TriggerActionsPanel.class);
    // What the agent holds must equal the entered text without the comment.
    assertEquals(triggers.replace(" # every minute", ""), probe.getTriggers());

    String[] shown = new String[1];
    // The second opening only reads what the dialog shows, then cancels.
    answer(TriggerSettingsPanel.class, dialog -> {
      find(dialog, JTextPane.class, text -> shown[0] = text.getText());
      press(dialog, "Cancel");
    });
    click(TriggerActionsPanel.class);
    // The dialog shows exactly what the agent holds.
    assertEquals(probe.getTriggers(), shown[0]);
    // Parsing the shown text back gives the method pattern with the spaces around its colon kept.
    assertEquals("com.example.Service : handle(*)", ((MethodListener) Serialization.parseListeners(shown[0], null).get(0)).myMethodPattern);
  }

  @Test
  void triggerDialogKeepsBadTriggersFromTheAgent() throws Exception {
    // Each panel gets bad text directly, and onOk must reject it with a message naming the
    // problem. The cases are a method pattern without a colon, an unknown action, an action with
    // no trigger line above it, and an unknown trigger name.
    SwingUtilities.invokeAndWait(() -> {
      TriggerSettingsPanel badPattern = new TriggerSettingsPanel("Off", "MethodListener methodPattern=\"nocolon\"\n", "{app_name}", resources.getMainWindow());
      assertTrue(assertThrows(SnapshotException.class, badPattern::onOk).getMessage().contains("'nocolon'"));
      TriggerSettingsPanel unknown = new TriggerSettingsPanel("Off", "JVMStartListener\n  Reboot\n", "{app_name}", resources.getMainWindow());
      assertEquals("Unknown action 'Reboot'", assertThrows(SnapshotException.class, unknown::onOk).getMessage());
      TriggerSettingsPanel orphan = new TriggerSettingsPanel("Off", "  ForceGC\n", "{app_name}", resources.getMainWindow());
      assertEquals("An action must follow its trigger", assertThrows(SnapshotException.class, orphan::onOk).getMessage());
      TriggersPanel description = new TriggersPanel();
      find(description, JTextArea.class, area -> area.setText("Timer\n"));
      assertEquals("Unknown trigger 'Timer'", assertThrows(SnapshotException.class, description::onOk).getMessage());
    });
  }

  @Test
  void downloadCopiesTheAgentsSnapshotsMissingHere() throws Exception {
    // Captures a memory snapshot named remote-heap on the agent side; the call returns that file's
    // path.
    File remote = new File(session.captureMemorySnapshot(0x11, "", "remote-heap"));
    // Download All copies every snapshot the dialog lists.
    answer(SnapshotDownloadDialog.class, dialog -> press(dialog, "Download All"));
    SwingUtilities.invokeAndWait(() -> new DownloadSnapshotsAction(panel).actionPerformed(new ActionEvent(panel, 0, "")));
    File copy = dir.resolve("Snapshots").resolve("remote-heap.hprof").toFile();
    // Files.mismatch returns -1 only when both files hold the same bytes.
    assertEquals(-1, Files.mismatch(remote.toPath(), copy.toPath()));
    opened(copy);

    // A one-element array receives the message text from the answer.
    String[] message = new String[1];
    answer(DialogPanel.class, dialog -> {
      find(dialog, MultilineLabel.class, text -> message[0] = text.getText());
      press(dialog, "OK");
    });
    // The second download finds nothing missing here, so a message dialog appears instead of the
    // list.
    SwingUtilities.invokeAndWait(() -> new DownloadSnapshotsAction(panel).actionPerformed(new ActionEvent(panel, 0, "")));
    assertEquals("No snapshots to download", message[0]);
  }
}
