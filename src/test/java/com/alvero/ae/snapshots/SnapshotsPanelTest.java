/*
 * Tests the File menu's snapshot dialogs in a shared main window. One JFR recording of hotMethod
 * and thrown exceptions is made in openWindow and loaded once into session. Snapshots in the
 * project's format are written from that session into folders under the temporary directory, each
 * folder registered so the Open Snapshot dialog lists it. Clicks are queued on the event thread,
 * and results are awaited by polling the window's layered pane for showing components, so a dialog
 * opened by a click does not block the test thread. samplesByMethod sums CPU time per method full
 * name, which is how sessions are compared after writing, extracting and merging.
 */
package com.alvero.ae.snapshots;

import com.alvero.actions.SnapshotLoader;
import com.alvero.ae.ah.c.IconLoader;
import com.alvero.app.AppResources;
import com.alvero.g.allocation.DominatorInput;
import com.alvero.help.IconRegistry;
import com.alvero.help.ModalPanel;
import com.alvero.g.allocation.SnapshotFormat;
import com.alvero.method.AppModel;
import com.alvero.method.EventTable;
import com.alvero.method.LoadWarnings;
import com.alvero.method.ProfilingSession;
import com.alvero.method.SnapshotHeader;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.method.snapshot.writer.SnapshotFileWriter;
import com.alvero.protocol.generated.CpuProfilingMode;
import com.alvero.protocol.generated.ProfilingModeTableProto;
import com.alvero.protocol.generated.SnapshotHeaderProto;
import com.alvero.settings.Settings;
import com.alvero.ui.AnnotationEditor;
import com.alvero.ui.FilterManager;
import com.alvero.ui.tree.TreeTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.alvero.SwingTests.onEdt;
import static com.alvero.SwingTests.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The File menu's snapshot items in the main window (under Xvfb): Open Snapshot... with the
 * snapshots of a folder grouped by session and the actions of the list, and Compare Snapshots...;
 * and the project's own snapshot format that they write.
 */
class SnapshotsPanelTest {
  @TempDir
  static Path dir;
  static AppResources resources;
  static File recording;
  /**
   * Loaded straight from the recording, apart from the window. Every snapshot the tests write
   * starts from this session.
   */
  static ProfilingSession session;

  /**
   * Busy work whose name the tests look for among the sampled methods. The sum is returned, so the
   * result is used.
   */
  static double hotMethod(int n) {
    double sum = 0;
    for (int i = 0; i < n; i++) {
      sum += Math.sqrt(i) * Math.sin(i);
    }
    return sum;
  }

  @BeforeAll
  static void openWindow() throws Exception {
    recording = dir.resolve("workload.jfr").toFile();
    try (Recording r = new Recording(Configuration.getConfiguration("profile"))) {
      r.start();
      long end = System.currentTimeMillis() + 800;
      double sink = 0;
      while (System.currentTimeMillis() < end) {
        // Each pass also throws and catches an exception, so the recording has exception events;
        // the format test needs a positive count of them.
        sink += hotMethod(100_000);
        try {
          throw new IllegalStateException("thrown " + sink);
        } catch (IllegalStateException ignore) {
        }
      }
      r.stop();
      r.dump(recording.toPath());
    }
    // The session is loaded before the window exists, with no registry involved.
    session = load(recording).getSession();
    File settings = dir.resolve("settings").resolve("settings.properties").toFile();
    resources = onEdt(() -> new AppResources(new Settings(settings), new IconRegistry(new IconLoader())));
    onEdt(() -> {
      resources.getMainWindow().setVisible(true);
      return null;
    });
    // The tests find dialogs by isShowing, so they start only once the window itself is showing.
    waitFor(() -> resources.getMainWindow().isShowing());
  }

  @AfterAll
  static void closeWindow() throws Exception {
    onEdt(() -> {
      resources.getMainWindow().dispose();
      return null;
    });
  }

  static AppModel load(File file) {
    // Builds the model straight from the file, outside the registry and the window.
    return new AppModel(new FilterManager(), file, new LoadWarnings(), SnapshotLoadOptions.defaults());
  }

  /**
   * A snapshot of the recording in a folder of the snapshot directories.
   */
  static File write(String folder, String name, String guid, String app) {
    // The header's guid and app name are what the dialog groups by. The last argument is stored as
    // the pid, as the format test checks with 42.
    File file = SnapshotFileWriter.write(session, dir.resolve(folder).resolve(name).toString(),
        SnapshotHeaderProto.newBuilder().setGuid(guid).setAppName(app).build(), 1);
    // Registering the file's folder makes the Open Snapshot dialog list it.
    resources.getSnapshotManager().addParentSnapshotDir(file);
    return file;
  }

  @Test
  void listsTheFolderBySessionAndOpensTheChosenSnapshot() throws Exception {
    // Two snapshots share guid g1 and app Shop and are expected in one group. billing stands alone
    // and is listed as a single entry, like the copy of the recording.
    write("list", "shop-1", "g1", "Shop");
    write("list", "shop-2", "g1", "Shop");
    File billing = write("list", "billing", "g2", "Billing");
    File copy = dir.resolve("list").resolve("workload.jfr").toFile();
    Files.copy(recording.toPath(), copy.toPath());
    SnapshotsPanel panel = openDialog();
    List<String> rows = onEdt(() -> {
      List<String> result = new ArrayList<>();
      for (SnapshotItem item : panel.snapshotModel.buildNodes()) {
        if (item instanceof SessionGroup group) {
          SnapshotItem[] children = panel.snapshotModel.getChildren(group);
          // Only groups and entries in this test's folder count, since other tests leave files in
          // other registered folders.
          if (!((SnapshotEntry) children[0]).file.getParentFile().equals(copy.getParentFile())) continue;
          // A group is written as its key followed by the sorted file names of its children.
          result.add(group.groupKey + Arrays.stream(children).map(c -> ((SnapshotEntry) c).getFileName()).sorted().toList());
        } else if (((SnapshotEntry) item).file.getParentFile().equals(copy.getParentFile())) {
          result.add(((SnapshotEntry) item).getFileName());
        }
      }
      // Sorted, so the result does not depend on the order in which buildNodes returns items.
      result.sort(null);
      return result;
    });
    assertEquals(List.of("Shop[shop-1.snapshot, shop-2.snapshot]", "billing.snapshot", "workload.jfr"), rows);

    select(panel, billing);
    click(dialogOf(panel), "Open");
    waitFor(() -> resources.getAgentRegistry().hasAgentFor(billing));
    // Opening a file also closes the dialog.
    waitFor(() -> !panel.isShowing());
  }

  @Test
  void renameAnnotateAndDeleteActOnTheFiles() throws Exception {
    File crm = write("actions", "crm", "g3", "Crm");
    // A sidecar file next to crm, expected to follow the snapshot when it is renamed.
    Files.writeString(DominatorInput.sidecar(crm).toPath(), "dominators");
    File old1 = write("actions", "old-1", "g4", "Old");
    File old2 = write("actions", "old-2", "g4", "Old");
    File renamed = new File(crm.getParentFile(), "crm-renamed.snapshot");
    SnapshotsPanel panel = openDialog();
    select(panel, crm);
    click(dialogOf(panel), "Rename...");
    // The rename dialog is found by its field prefilled with the name without its extension.
    JTextField name = waitForComponent(JTextField.class, field -> field.getText().equals("crm"));
    onEdt(() -> {
      name.setText("crm-renamed");
      return null;
    });
    click(SwingUtilities.getAncestorOfClass(ModalPanel.class, name), "OK");
    waitFor(renamed::isFile);
    assertFalse(crm.exists());
    assertTrue(DominatorInput.sidecar(renamed).isFile());

    select(panel, renamed);
    click(dialogOf(panel), "Annotate...");
    AnnotationEditor editor = waitForComponent(AnnotationEditor.class, e -> true);
    onEdt(() -> {
      ((JTextArea) all(JTextArea.class, editor).getFirst()).setText("before the fix");
      return null;
    });
    click(editor, "OK");
    waitFor(() -> !editor.isShowing());
    // The annotation is stored in the renamed file's header.
    assertEquals("before the fix", SnapshotHeader.open(renamed).header.getAnnotation());

    onEdt(() -> {
      for (SnapshotItem item : panel.snapshotModel.buildNodes()) {
        // Selecting the Old group selects both of its files, so the confirmation must name 2
        // files.
        if (item instanceof SessionGroup group && group.groupKey.equals("Old")) {
          panel.snapshotTable.select(item);
        }
      }
      return null;
    });
    click(dialogOf(panel), "Delete...");
    click(waitForDialogWith("Delete 2 snapshot files?"), "Delete");
    waitFor(() -> !old1.exists() && !old2.exists());
    // Deleting the group must leave snapshots outside it alone.
    assertTrue(renamed.exists());
    click(dialogOf(panel), "Cancel");
    waitFor(() -> !panel.isShowing());
  }

  @Test
  void extractsTheRecordingToTheOwnFormatAndOpensIt() throws Exception {
    // A folder of its own, so the extracted file does not collide with copies in other tests.
    File copy = dir.resolve("extract").resolve("workload.jfr").toFile();
    Files.createDirectories(copy.toPath().getParent());
    Files.copy(recording.toPath(), copy.toPath());
    resources.getSnapshotManager().addParentSnapshotDir(copy);
    SnapshotsPanel panel = openDialog();
    select(panel, copy);
    click(dialogOf(panel), "Extract Performance Snapshot");
    // The message dialog that reports where the snapshot went has an Open button.
    click(waitForDialogWith("The performance snapshot is saved to"), "Open");
    File extracted = new File(copy.getParentFile(), "workload-performance.snapshot");
    waitFor(() -> resources.getAgentRegistry().hasAgentFor(extracted));
    AppModel model = resources.getAgentRegistry().findAgentByFile(extracted);
    assertTrue(model.isCpuOnly());
    Map<String, Long> samples = samplesByMethod(model.getSession());
    assertTrue(samples.keySet().stream().anyMatch(method -> method.contains("hotMethod")), samples.keySet().toString());
    // The extracted snapshot holds CPU data only, with the same time per method as the recording.
    assertEquals(samplesByMethod(session), samples);
  }

  @Test
  void sessionWrittenAndReadBackKeepsMethodsSamplesAndEvents() {
    ProfilingSession source = session;
    // Written and read back with a header that has a two-line annotation, and with pid 42.
    File file = SnapshotFileWriter.write(source, dir.resolve("format").resolve("copy").toString(),
        SnapshotHeaderProto.newBuilder().setGuid("g1").setAppName("Workload").setAnnotation("two\nlines").build(), 42);
    // The writer adds the .snapshot extension to the path it is given.
    assertTrue(file.getName().endsWith(".snapshot"));

    SnapshotHeader header = SnapshotHeader.open(file);
    assertEquals(SnapshotFormat.HPROF_ALVERO, header.format);
    assertEquals(SnapshotHeader.LATEST_VERSION, header.getSnapshotVersion());
    assertEquals("two\nlines", header.header.getAnnotation());
    AppModel copy = load(file);
    assertTrue(copy.isCpuOnly());
    ProfilingSession read = copy.getSession();

    assertEquals(source.getMethodTable().size(), read.getMethodTable().size());
    Map<String, Long> times = samplesByMethod(source);
    assertTrue(times.keySet().stream().anyMatch(name -> name.contains("hotMethod")), times.keySet().toString());
    assertEquals(times, samplesByMethod(read));
    assertEquals(source.getCpuProfilingMode(), read.getCpuProfilingMode());
    assertEquals(42, read.getProperties().getProto().getPid());
    assertEquals(source.getProperties().getProperty("java.vm.name"), read.getProperties().getProperty("java.vm.name"));

    // Tables are compared by position, so they must come back in the same order.
    EventTable[] sourceTables = source.getEventStore().getTables();
    EventTable[] readTables = read.getEventStore().getTables();
    assertEquals(sourceTables.length, readTables.length);
    for (int i = 0; i < sourceTables.length; i++) {
      assertEquals(sourceTables[i].getName(), readTables[i].getName());
      assertEquals(sourceTables[i].getRowCount(), readTables[i].getRowCount());
    }
    // exceptions[0] sums the source's counts and exceptions[1] the copy's; an array is used
    // because lambdas cannot change locals.
    long[] exceptions = new long[2];
    source.getExceptionTable().forEach((row, e) -> exceptions[0] += e.count);
    read.getExceptionTable().forEach((row, e) -> exceptions[1] += e.count);
    assertTrue(exceptions[0] > 0);
    assertEquals(exceptions[0], exceptions[1]);
    assertEquals(source.getCounterDefinitions().size(), read.getCounterDefinitions().size());
  }

  @Test
  void comparesTwoOpenedSnapshotsInANewSession() throws Exception {
    AppModel counted = load(recording);
    // The same recording with its mode set to call counting, so the compare result is expected to
    // show invocation count diff columns.
    counted.getSession().getModeTable().setModes(ProfilingModeTableProto.newBuilder().setCpuMode(CpuProfilingMode.CPU_MODE_CALL_COUNTING).build());
    File[] files = new File[2];
    for (int i = 0; i < 2; i++) {
      // old and new are written from the same session, and each is opened and awaited before the
      // next.
      files[i] = SnapshotFileWriter.write(counted.getSession(), dir.resolve("compare").resolve(i == 0 ? "old" : "new").toString(),
          SnapshotHeaderProto.newBuilder().setAppName("Counted").build(), 1);
      File file = files[i];
      SwingUtilities.invokeLater(() -> SnapshotLoader.open(resources, file, null));
      waitFor(() -> resources.getAgentRegistry().hasAgentFor(file));
    }
    SwingUtilities.invokeLater(() -> new CompareSnapshotsAction(resources).actionPerformed(
        new ActionEvent(resources.getMainWindow().getJMenuBar(), ActionEvent.ACTION_PERFORMED, "")));
    // The compare dialog's combo boxes are recognised by holding at least two items.
    JComboBox<?> oldSnapshot = waitForComponent(JComboBox.class, combo -> combo.getItemCount() >= 2);
    onEdt(() -> {
      // The first combo gets the old file and the second the new one, matched by file name.
      JComboBox<?>[] combos = all(JComboBox.class, dialogOf(oldSnapshot)).toArray(JComboBox[]::new);
      for (int i = 0; i < 2; i++) {
        for (int item = 0; item < combos[i].getItemCount(); item++) {
          if (combos[i].getItemAt(item).toString().equals(files[i].getName())) combos[i].setSelectedIndex(item);
        }
      }
      return null;
    });
    click(dialogOf(oldSnapshot), "OK");
    TreeTable<?> diff = waitForComponent(TreeTable.class, table -> table.getColumnCount() > 1
        && table.getColumnName(1).equals("Inv. Count Diff"));
    // The merged session is taken as the first registered model that has no snapshot file.
    AppModel merged = resources.getAgentRegistry().getAgents().stream().filter(m -> m.getSnapshotFile() == null).findFirst().orElseThrow();
    Map<String, Long> single = samplesByMethod(session);
    Map<String, Long> sum = samplesByMethod(merged.getSession());
    String hot = single.keySet().stream().filter(method -> method.contains("hotMethod")).findFirst().orElseThrow();
    // Both snapshots hold the same data, so the merged time of hotMethod is twice that of a single
    // session.
    assertEquals(2 * single.get(hot), sum.get(hot));
    assertTrue(onEdt(diff::getRowCount) > 0);
  }

  static Map<String, Long> samplesByMethod(ProfilingSession session) {
    TreeMap<String, Long> result = new TreeMap<>();
    // Entries whose frame is not positive are skipped. Long::sum adds the time of every entry that
    // resolves to the same method name.
    session.getCallGraph().getTfiTable().forEach((tfi, packed) -> {
      int frame = session.getCallGraph().getFrame(tfi);
      if (frame > 0) {
        result.merge(session.getFrameMethod(frame).getFullName(), session.getCpuTimeTable().getTime(tfi), Long::sum);
      }
    });
    return result;
  }

  static SnapshotsPanel openDialog() throws Exception {
    // Queued on the event thread, because the dialog may not return until it closes.
    SwingUtilities.invokeLater(() -> new OpenSnapshotAction(resources).actionPerformed(
        new ActionEvent(resources.getMainWindow().getJMenuBar(), ActionEvent.ACTION_PERFORMED, "")));
    return waitForComponent(SnapshotsPanel.class, panel -> true);
  }

  static void select(SnapshotsPanel panel, File file) throws Exception {
    onEdt(() -> {
      for (SnapshotItem item : panel.snapshotModel.buildNodes()) {
        // Only top-level entries are searched, so a file inside a session group is not selected
        // here.
        if (item instanceof SnapshotEntry entry && entry.file.equals(file)) {
          panel.snapshotTable.select(item);
        }
      }
      return null;
    });
  }

  static Container dialogOf(Component component) {
    // Null when the component has no ModalPanel ancestor.
    return (Container) SwingUtilities.getAncestorOfClass(ModalPanel.class, component);
  }

  static Container waitForDialogWith(String text) throws Exception {
    // Matched by prefix, since the message goes on with a file path or names.
    JTextComponent message = waitForComponent(JTextComponent.class, c -> c.getText().startsWith(text));
    return dialogOf(message);
  }

  static <T extends Component> T waitForComponent(Class<T> type, java.util.function.Predicate<T> test) throws Exception {
    AtomicReference<T> found = new AtomicReference<>();
    waitFor(() -> {
      try {
        // Searches the layered pane, so dialogs shown inside the main window are found. The first
        // showing component that passes the test is taken.
        found.set(onEdt(() -> all(type, resources.getMainWindow().getLayeredPane()).stream()
            .filter(c -> c.isShowing() && test.test(c)).findFirst().orElse(null)));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      return found.get() != null;
    });
    return found.get();
  }

  /**
   * Clicks later on the event thread: the click may open a dialog, which does not return.
   */
  static void click(Container root, String text) throws Exception {
    // The button is looked up on the event thread now, so a missing button fails here rather than
    // inside the later click.
    AbstractButton button = onEdt(() -> all(AbstractButton.class, root).stream()
        .filter(b -> text.equals(b.getText())).findFirst().orElseThrow(() -> new AssertionError("No button " + text)));
    SwingUtilities.invokeLater(button::doClick);
  }

  /**
   * Walks descendants depth first in component order; the root itself is never checked.
   */
  static <T> List<T> all(Class<T> type, Container root) {
    List<T> result = new ArrayList<>();
    for (Component c : root.getComponents()) {
      if (type.isInstance(c)) result.add(type.cast(c));
      if (c instanceof Container container) result.addAll(all(type, container));
    }
    return result;
  }
}
