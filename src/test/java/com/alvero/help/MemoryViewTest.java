/*
 * Exercises the Memory tab, GC roots, paths, searches and value export on a heap dump of the
 * test's own JVM. dumpAndOpen builds three Items reachable from Registry, dumps the heap and opens
 * it in the main window. It then sets the static resources, session, model and heap that every
 * test reads. The UI is driven from the test thread: onEdt runs code on the event thread and waits
 * for its result, click and other dialog-opening calls are queued with invokeLater, and waitFor
 * polls until the UI reaches the expected state. The tests share the session's tabs, so each one
 * selects the tab and view it needs before acting.
 */
package com.alvero.help;

import com.alvero.actions.ExportValueAction;
import com.alvero.actions.SnapshotLoader;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.ae.ah.c.IconLoader;
import com.alvero.app.AppResources;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.g.allocation.RootType;
import com.alvero.g.allocation.SetOps;
import com.alvero.g.d.reference.HeapLookups;
import com.alvero.help.chooser.ClassChooser;
import com.alvero.method.AppModel;
import com.alvero.method.heap.containers.MapEntryIterator;
import com.alvero.method.heap.containers.MapType;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.settings.Settings;
import com.alvero.snapshot.allocation.sources.FieldValueSearch;
import com.alvero.snapshot.allocation.sources.ObjectSetSource;
import com.alvero.snapshot.allocation.sources.RootSetSource;
import com.alvero.ui.MultilineLabel;
import com.alvero.ui.dialogs.FieldValueDialog;
import com.alvero.ui.heap.roots.GcRootsView;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.views.objects.PathView;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.Window;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import com.sun.management.HotSpotDiagnosticMXBean;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.alvero.SwingTests.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Memory tab's objects view, GC roots, and the heap actions' searches on a heap dump of objects
 * the test built, in the main window (under Xvfb).
 */
class MemoryViewTest {
  /**
   * Dumped object with known field values. weight is serial / 1000, so the item with serial 1002
   * has weight 1.002, which the field value search brackets with 1.0015 to 1.0025. Labels hold
   * non-ASCII characters so the UTF-8 export writes multi-byte text.
   */
  static final class Item {
    final long serial;
    final String label;
    final double weight;

    Item(long serial, String label) {
      this.serial = serial;
      this.label = label;
      this.weight = serial / 1000.0;
    }
  }

  /**
   * Static fields keep the items, a HashMap keyed by label and a byte array reachable from a
   * class, so the live-only dump keeps them and tests can read them through the class's static
   * fields. (byte) 200 is stored as -56, so the binary export is checked on a byte above 127.
   */
  static final class Registry {
    static final List<Item> ITEMS = new ArrayList<>();
    static final Map<String, Item> BY_LABEL = new HashMap<>();
    static final byte[] BYTES = {1, 2, 3, (byte) 200};
  }

  /**
   * One temp directory for the whole class holds the dump, the settings file and every exported
   * file.
   */
  @TempDir
  static Path dir;
  /**
   * Set once by dumpAndOpen and shared by all tests.
   */
  static AppResources resources;
  static SessionStatusPanel session;
  static AppModel model;
  static HeapSnapshot heap;

  @BeforeAll
  static void dumpAndOpen() throws Exception {
    // The items must exist before the dump, so that exactly three Item instances with serials 1001
    // to 1003 are in the snapshot.
    for (int i = 1; i <= 3; i++) {
      Item item = new Item(1000 + i, "item \u00e9\u4e2d " + i);
      Registry.ITEMS.add(item);
      Registry.BY_LABEL.put(item.label, item);
    }
    File file = dir.resolve("memory.hprof").toFile();
    // true limits the dump to live objects; the items survive because Registry still references
    // them.
    ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getPath(), true);
    // Settings live in the temp directory, so the test reads and writes no settings outside it.
    resources = onEdt(() -> new AppResources(new Settings(dir.resolve("settings.properties").toFile()), new IconRegistry(new IconLoader())));
    onEdt(() -> {
      resources.getMainWindow().setVisible(true);
      return null;
    });
    // Queued rather than run through onEdt, so the test thread is not held by the open and instead
    // polls for the session panel whose config names the dump file.
    SwingUtilities.invokeLater(() -> SnapshotLoader.open(resources, file, null));
    waitFor(() -> find(SessionStatusPanel.class, panel -> file.equals(panel.getConfig().getSnapshotFile())) != null);
    session = find(SessionStatusPanel.class, panel -> file.equals(panel.getConfig().getSnapshotFile()));
    model = session.getConfig();
    heap = model.getHeapSnapshot();
  }

  @AfterAll
  static void closeWindow() throws Exception {
    onEdt(() -> {
      resources.getMainWindow().dispose();
      return null;
    });
  }

  /**
   * Looks the class up by its binary name, which for this nested class contains a '$'.
   */
  static int itemClass() {
    return heap.getClassIdByName(Item.class.getName());
  }

  /**
   * Finds the Item whose serial field equals the argument by reading that field from each Item
   * instance in the snapshot. The instance set is closed by try-with-resources, and an
   * AssertionError is thrown when no instance matches.
   */
  static int instance(long serial) {
    try (ObjectBitSet items = SetOps.selectInstances(heap.getAllObjectsSet(), false, itemClass())) {
      for (int id : items.toArray()) {
        if (heap.readFieldValue(id, heap.getClassInfo(itemClass()).findFieldIndex("serial")) == serial) return id;
      }
    }
    throw new AssertionError("no item " + serial);
  }

  @Test
  void memoryViewListsTheClassWithItsCountAndSizes() throws Exception {
    // A fresh objects view over all objects, separate from the session's own view, so the shared
    // tabs are not changed.
    EventObjectsLink view = onEdt(() -> new EventObjectsLink(resources, model, heap.getAllObjectsSet(), "All objects (reachable and unreachable)",
        EventObjectsLink.Mode.SELECT_TELEMETRY));
    TreeTable<?> classes = onEdt(() -> {
      JTabbedPane tabs = all(JTabbedPane.class, view).get(0);
      // The Classes view must be the one selected when the view opens.
      assertEquals("Classes", tabs.getTitleAt(tabs.getSelectedIndex()));
      // The first TreeTable found depth-first inside the first tab is the class table.
      return all(TreeTable.class, (Container) tabs.getComponentAt(0)).get(0);
    });
    long shallow = 0;
    long retained = 0;
    // The expected sizes come from the snapshot API itself, summed over the three items.
    for (Item item : Registry.ITEMS) {
      int id = instance(item.serial);
      shallow += heap.getShallowSize(id);
      retained += heap.getRetainedSize(id);
    }
    List<String> row = onEdt(() -> {
      // Column 0 holds the class name; columns 1 to 3 hold the instance count, shallow size and
      // retained size, as the assertion below compares them.
      for (int r = 0; r < classes.getRowCount(); r++) {
        if (classes.getCellText(r, 0).equals(Item.class.getName())) {
          return List.of(classes.getCellText(r, 1), classes.getCellText(r, 2), classes.getCellText(r, 3));
        }
      }
      throw new AssertionError("no row of " + Item.class.getName());
    });
    // %,d groups digits by the default locale, so a total of 1234 must read "1,234" in an English
    // locale.
    assertEquals(List.of("3", String.format("%,d", shallow), String.format("%,d", retained)), row);
  }

  @Test
  void heapActionsOfTheObjectsViewOpenTheirTabs() throws Exception {
    TreeTable<?> classes = onEdt(() -> {
      JTabbedPane views = all(JTabbedPane.class, all(EventObjectsLink.class, session).get(0)).get(0);
      views.setSelectedIndex(0);
      return all(TreeTable.class, (Container) views.getComponentAt(0)).get(0);
    });
    selectRow(classes, Item.class.getName());
    runFromPopup(classes, "Instances by Class...");
    // Accepts the class chooser, which is already filled with the selected class.
    click(waitForButton("OK"));
    String instancesTab = "Instances of " + heap.getClassInfo(itemClass()).getShortName();
    EventObjectsLink instances = waitForSelectedTab(instancesTab, EventObjectsLink.class);
    TreeTable<?> objects = onEdt(() -> all(TreeTable.class, (Container) all(JTabbedPane.class, instances).get(0).getSelectedComponent()).get(0));
    assertEquals(3, onEdt(objects::getRowCount));

    // Selecting again also waits until the table is the focus owner once more, after the message
    // dialog had the focus.
    selectRow(objects, Item.class.getName());
    runFromPopup(objects, "Contained Objects");
    // Item objects hold no reference arrays, collections or maps, so this action has nothing to
    // open.
    waitFor(() -> find(MultilineLabel.class, label -> label.isShowing()
        && label.getText().equals("Nothing to open: the selection contains no reference arrays, collections or maps")) != null);
    click(waitForButton("OK"));
    runFromPopup(objects, "Objects by Persistent ID...");
    // Persistent IDs do not exist in HPROF dumps, so the action answers with a message.
    waitFor(() -> find(MultilineLabel.class, label -> label.isShowing() && label.getText().endsWith("They are not available in a HPROF snapshot.")) != null);
    click(waitForButton("OK"));

    selectRow(objects, Item.class.getName());
    onEdt(() -> {
      // The key event goes straight to the table, and its Ctrl+P shortcut opens the path from the
      // GC roots to the selection.
      objects.dispatchEvent(new KeyEvent(objects, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_P,
          KeyEvent.CHAR_UNDEFINED));
      return null;
    });
    JComponent paths = waitForSelectedTab("GC Roots -> " + Item.class.getName(), JComponent.class);
    String root = onEdt(() -> {
      TreeTable<?> table = all(TreeTable.class, paths).get(0);
      // The last row is the root end of the path; the first row is the selected object.
      return table.getCellText(table.getRowCount() - 1, 0);
    });
    assertTrue(root.endsWith("[GC Roots]"), root);

    onEdt(() -> {
      // Ctrl+P left the path tab selected, so the instances tab must be shown again before its
      // table gets a popup.
      session.getTabs().setSelectedComponent(instances);
      return null;
    });
    selectRow(objects, Item.class.getName());
    runFromPopup(objects, "Selected Objects Class");
    EventObjectsLink classObjects = waitForSelectedTab("Classes", EventObjectsLink.class);
    ObjectBitSet shown = onEdt(classObjects::getShownObjects);
    // The new Classes tab shows a set holding one entry, equal to Item's class id.
    assertEquals(List.of(itemClass()), List.of(shown.first()));
    assertEquals(1, shown.count());
  }

  @Test
  void objectRangeRowGivesItsObjectsToTheHeapActions() throws Exception {
    EventObjectsLink memory = onEdt(() -> {
      // Session tab 0 is the Memory tab; an earlier test may have left another tab selected.
      session.getTabs().setSelectedIndex(0);
      return all(EventObjectsLink.class, session).get(0);
    });
    TreeTable<?> objects = onEdt(() -> {
      JTabbedPane views = all(JTabbedPane.class, memory).get(0);
      // View 1 lists the objects in ranges of a thousand.
      views.setSelectedIndex(1);
      return all(TreeTable.class, (Container) views.getComponentAt(1)).get(0);
    });
    int[] ids = onEdt(memory::getShownObjects).toArray();
    List<Integer> order = new ArrayList<>();
    for (int id : ids) order.add(id);
    // Sorted by retained size, largest first, which is the order the range rows follow.
    order.sort(Comparator.comparingLong((Integer id) -> heap.getRetainedSize(id)).reversed());
    ObjectBitSet expected = heap.newObjectSet();
    // subList(1000, 2000) holds the 1001st to 2000th objects of that order, the range of the
    // selected row. The snapshot needs at least 2000 shown objects, otherwise subList throws. Only
    // the class ids of those objects are collected, as the Classes tab shows classes.
    for (int id : order.subList(1000, 2000)) expected.mark(heap.getClassId(id));

    selectRow(objects, "Objects from 1001 to 2000");
    runFromPopup(objects, "Selected Objects Class");
    EventObjectsLink classes = waitForSelectedTab("Classes", EventObjectsLink.class);
    assertArrayEquals(expected.toArray(), onEdt(classes::getShownObjects).toArray());
  }

  @Test
  void pathsBetweenObjectsLeadFromTheInstancesOfOneClassToThoseOfAnother() throws Exception {
    TreeTable<?> classes = onEdt(() -> {
      session.getTabs().setSelectedIndex(0);
      JTabbedPane views = all(JTabbedPane.class, all(EventObjectsLink.class, session).get(0)).get(0);
      views.setSelectedIndex(0);
      return all(TreeTable.class, (Container) views.getComponentAt(0)).get(0);
    });
    selectRow(classes, Item.class.getName());
    runFromPopup(classes, "Paths between Objects...");
    AbstractButton findPaths = waitForButton("Find Paths");
    onEdt(() -> {
      // The dialog is found from its Find Paths button. Its second radio button is clicked, then
      // the first two text fields, in depth-first order, get the start and end class names that
      // the tab title below joins with " -> ".
      Container dialog = SwingUtilities.getAncestorOfClass(ModalDialog.class, findPaths);
      all(JRadioButton.class, dialog).get(1).doClick();
      List<JTextField> fields = all(JTextField.class, dialog);
      fields.get(0).setText(HashMap.class.getName());
      fields.get(1).setText(Item.class.getName());
      return null;
    });
    click(findPaths);
    JComponent paths = waitForSelectedTab(HashMap.class.getName() + " -> " + Item.class.getName(), JComponent.class);
    List<String> rows = onEdt(() -> {
      TreeTable<?> table = all(TreeTable.class, paths).get(0);
      List<String> texts = new ArrayList<>();
      for (int r = 0; r < table.getRowCount(); r++) texts.add(table.getCellText(r, 0));
      return texts;
    });
    // The first row is the end object; some row must be the HashMap's table field, which is the
    // way from Registry.BY_LABEL to an Item.
    assertTrue(rows.get(0).startsWith(Item.class.getName()), rows.toString());
    assertTrue(rows.stream().anyMatch(text -> text.startsWith("java.util.HashMap ") && text.endsWith(".table  [" + HashMap.class.getName() + "]")),
        rows.toString());
  }

  /**
   * Selects the first row whose column-0 text starts with prefix and waits until the table is the
   * permanent focus owner. requestFocusInWindow returns before focus arrives, and the popup and
   * key events that follow act on the focused table.
   */
  static void selectRow(TreeTable<?> table, String prefix) throws Exception {
    onEdt(() -> {
      for (int r = 0; r < table.getRowCount(); r++) {
        if (table.getCellText(r, 0).startsWith(prefix)) {
          table.setRowSelectionInterval(r, r);
          table.requestFocusInWindow();
          return null;
        }
      }
      throw new AssertionError("no row " + prefix);
    });
    waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() == table);
  }

  /**
   * Opens the context menu with a right-button press 5 pixels inside the selected row's first
   * cell; the true argument marks the event as a popup trigger. find does not poll, so the menu
   * item must be showing once the dispatch returns. It must also be enabled, and the click on it
   * is queued.
   */
  static void runFromPopup(TreeTable<?> table, String title) throws Exception {
    waitFor(table::isShowing);
    onEdt(() -> {
      Rectangle cell = table.getCellRect(table.getSelectedRow(), 0, true);
      table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
          cell.x + 5, cell.y + 5, 1, true, MouseEvent.BUTTON3));
      return null;
    });
    JMenuItem item = find(JMenuItem.class, menuItem -> menuItem.isShowing() && title.equals(menuItem.getText()));
    assertTrue(item != null && item.isEnabled(), title);
    click(item);
  }

  /**
   * Polls until the session's selected tab has this exact title, then returns its component cast
   * to type. onEdt throws checked exceptions, which a BooleanSupplier cannot, so they are rethrown
   * unchecked.
   */
  static <T extends Component> T waitForSelectedTab(String title, Class<T> type) throws Exception {
    AtomicReference<T> found = new AtomicReference<>();
    waitFor(() -> {
      try {
        found.set(onEdt(() -> {
          int index = session.getTabs().getSelectedIndex();
          return title.equals(session.getTabs().getTitleAt(index)) ? type.cast(session.getTabs().getComponentAt(index)) : null;
        }));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      return found.get() != null;
    });
    return found.get();
  }

  @Test
  void gcRootsViewListsTheRootsByKind() throws Exception {
    // A standalone GC roots view, not opened in the session, so the shared tabs are not touched.
    JComponent view = onEdt(() -> new GcRootsView(resources, heap).getComponent());
    List<String> kinds = onEdt(() -> {
      TreeTable<?> table = all(TreeTable.class, view).get(0);
      List<String> texts = new ArrayList<>();
      for (int r = 0; r < table.getRowCount(); r++) texts.add(table.getCellText(r, 0));
      return texts;
    });
    // Rows of the root kinds read as the kind's label followed by " (".
    assertTrue(kinds.stream().anyMatch(text -> text.startsWith(RootType.THREAD.getLabel() + " (")), kinds.toString());
    assertTrue(kinds.stream().anyMatch(text -> text.startsWith(RootType.STICKY_CLASS.getLabel() + " (")), kinds.toString());
  }

  @Test
  void instancesByClassChooserGivesTheClassInstances() throws Exception {
    AtomicReference<ClassChooser.ClassEntry> chosen = new AtomicReference<>();
    // Queued because the chooser is a dialog that the test thread must be free to answer; the
    // callback records the entry chosen on OK.
    SwingUtilities.invokeLater(() -> ClassChooser.show(heap, resources.getSettings(), Item.class.getName(), "Instances by Class",
        "Include instances of subclasses{I}", true, false, (panel, entry) -> chosen.set(entry), resources.getIcons(), resources.getSettings()));
    click(waitForButton("OK"));
    waitFor(() -> chosen.get() != null);
    assertEquals(itemClass(), chosen.get().classId);
    try (ObjectBitSet instances = SetOps.selectInstances(heap.getAllObjectsSet(), false, chosen.get().classId)) {
      // The chosen class id selects exactly the three dumped items.
      assertEquals(3, instances.count());
    }
  }

  @Test
  void fieldValueSearchFindsTheObjectWhoseFieldHoldsAValueInTheRange() {
    // Serial 1002 matches the closed range 1002 to 1002. Weight 1.002 lies in 1.0015 to 1.0025,
    // while the other items' weights 1.001 and 1.003 fall outside it. Each search must find only
    // item 1002, so no other object may hold a matching value in a field with the same name.
    assertEquals(List.of(instance(1002)), search("serial", new FieldValueDialog.ValueRange(1002L, 1002L)));
    assertEquals(List.of(instance(1002)), search("weight", new FieldValueDialog.ValueRange(1.0015, 1.0025)));
  }

  /**
   * Searches all objects for a field by name whose value falls in range and returns the matching
   * ids in the found set's order. The empty visit override ignores the current and total counts
   * the search reports. The found set is closed after its ids are copied.
   */
  static List<Integer> search(String field, FieldValueDialog.ValueRange range) {
    try (ObjectBitSet found = new FieldValueSearch() {
      @Override
      protected void visit(int current, int total) {
      }
    }.search(heap.getAllObjectsSet(), field, range)) {
      List<Integer> ids = new ArrayList<>();
      for (int id : found.toArray()) ids.add(id);
      return ids;
    }
  }

  @Test
  void referencePathFromGcRootsReachesTheObject() throws Exception {
    int item = instance(1003);
    // The target set holds only item 1003; a new set is built on each computeSet call.
    ObjectSetSource target = new ObjectSetSource() {
      @Override
      public ObjectBitSet computeSet(HeapSnapshot heap) {
        ObjectBitSet set = heap.newObjectSet();
        set.mark(item);
        return set;
      }

      @Override
      public String getName() {
        return "the item";
      }
    };
    RootSetSource roots = new RootSetSource(RootType.GC_ROOTS) {
      @Override
      public String getName() {
        return "GC Roots";
      }
    };
    List<String> path = onEdt(() -> {
      // The path view is built without a session tab, and its rows are read from its first table.
      TreeTable<?> table = all(TreeTable.class, new PathView(resources, heap, roots, target, null, null).getComponent()).get(0);
      List<String> texts = new ArrayList<>();
      for (int r = 0; r < table.getRowCount(); r++) texts.add(table.getCellText(r, 0));
      return texts;
    });
    assertTrue(path.get(0).startsWith(Item.class.getName()), path.toString());
    assertTrue(path.get(path.size() - 1).endsWith("[GC Roots]"), path.toString());
    // Registry.ITEMS is an ArrayList, so the path leads through its elementData array.
    assertTrue(path.stream().anyMatch(text -> text.startsWith("java.util.ArrayList ") && text.endsWith(".elementData")), path.toString());
  }

  @Test
  void hashMapEntriesGiveKeyAndValueOfTheSameEntry() {
    int registry = heap.getClassIdByName(Registry.class.getName());
    // The map's id is read as a reference from the class at 5 plus the static field's index, the
    // same indexing used for BYTES below.
    int map = heap.getReference(registry, 5 + heap.getClassInfo(registry).findStaticFieldIndex("BY_LABEL"));
    int pairs = 0;
    // Each next() returns an entry's value and nextKey() the key of that same entry; BY_LABEL maps
    // each label to its item, so the item's label must equal the key string.
    for (MapEntryIterator it = ((MapType) heap.getClassOf(map).getContainerType()).entries(heap, map); it.hasNext(); pairs++) {
      int item = it.next();
      String label = heap.readStringValue(HeapLookups.findFieldInObject(heap, item, "label"), true);
      assertEquals(label, heap.readStringValue(it.nextKey(), true));
    }
    // One pair per item put into BY_LABEL.
    assertEquals(3, pairs);
  }

  @Test
  void stringValueExportsToUtf8Text() throws Exception {
    int label = HeapLookups.findFieldInObject(heap, instance(1001), "label");
    // A string offers a single format, UTF-8 text.
    assertEquals(List.of(ExportValueAction.ExportFormat.TEXT_TO_UTF8), List.of(ExportValueAction.listFormats(heap, label)));
    File out = export(label, ExportValueAction.ExportFormat.TEXT_TO_UTF8, "label.txt");
    // Item 1001's label, decoded from the file as UTF-8.
    assertEquals("item \u00e9\u4e2d 1", Files.readString(out.toPath(), StandardCharsets.UTF_8));
  }

  @Test
  void byteArrayExportsToBinaryFileWithItsBytes() throws Exception {
    int registry = heap.getClassIdByName(Registry.class.getName());
    int bytes = heap.getReference(registry, 5 + heap.getClassInfo(registry).findStaticFieldIndex("BYTES"));
    // A byte array offers two formats, in this order.
    assertEquals(List.of(ExportValueAction.ExportFormat.BYTES_TO_BINARY_FILE, ExportValueAction.ExportFormat.VALUES_AS_TEXT),
        List.of(ExportValueAction.listFormats(heap, bytes)));
    File out = export(bytes, ExportValueAction.ExportFormat.BYTES_TO_BINARY_FILE, "bytes.bin");
    assertArrayEquals(Registry.BYTES, Files.readAllBytes(out.toPath()));
  }

  /**
   * Exports one object through the file chooser and the closing dialog. exportObject is queued
   * because it opens the chooser, which the test then fills in and approves. After that it presses
   * Close and waits until the file exists.
   */
  static File export(int id, ExportValueAction.ExportFormat format, String name) throws Exception {
    File out = dir.resolve(name).toFile();
    SwingUtilities.invokeLater(() -> ExportValueAction.exportObject(resources, heap, id, format));
    JFileChooser chooser = waitFor(JFileChooser.class);
    onEdt(() -> {
      chooser.setSelectedFile(out);
      chooser.approveSelection();
      return null;
    });
    click(waitForButton("Close"));
    waitFor(out::isFile);
    return out;
  }

  /**
   * Polls for a showing button with exactly this text in any window.
   */
  static AbstractButton waitForButton(String text) throws Exception {
    AtomicReference<AbstractButton> found = new AtomicReference<>();
    waitFor(() -> {
      found.set(find(AbstractButton.class, button -> button.isShowing() && text.equals(button.getText())));
      return found.get() != null;
    });
    return found.get();
  }

  /**
   * Polls for the first showing component of the type in any window.
   */
  static <T extends Component> T waitFor(Class<T> type) throws Exception {
    AtomicReference<T> found = new AtomicReference<>();
    waitFor(() -> {
      found.set(find(type, Component::isShowing));
      return found.get() != null;
    });
    return found.get();
  }

  /**
   * Returns the first component of the type that passes the test, searching each window
   * depth-first in Window.getWindows() order, or null when none does. Runs on the event thread
   * because it reads Swing component state.
   */
  static <T extends Component> T find(Class<T> type, java.util.function.Predicate<T> test) {
    try {
      return onEdt(() -> {
        for (Window window : Window.getWindows()) {
          for (T c : all(type, window)) {
            if (test.test(c)) return c;
          }
        }
        return null;
      });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Queued, so a modal dialog opened by the click does not block the test thread. It returns
   * before the click happens, so callers wait for its effect.
   */
  static void click(AbstractButton button) {
    SwingUtilities.invokeLater(button::doClick);
  }

  /**
   * Collects matching descendants of root in depth-first pre-order, not root itself. Tests pick
   * components by their index in this order, such as get(0) or get(1).
   */
  static <T> List<T> all(Class<T> type, Container root) {
    List<T> result = new ArrayList<>();
    for (Component c : root.getComponents()) {
      if (type.isInstance(c)) result.add(type.cast(c));
      if (c instanceof Container container) result.addAll(all(type, container));
    }
    return result;
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // At most 1200 checks 50 ms apart, about 60 seconds; the final assertion checks the condition
    // once more.
    for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }
}
