/*
 * A profiling session is built once from a near-empty JFR recording. Hand-made method frames and
 * event tables are added to it, and it is wrapped in the shared snapshot that every test reads.
 * The inspections are run directly through InspectionSet, and once through the Inspections tab of
 * the main window, and each is compared with the rows expected from the records. The static
 * counters give each added table and record its own id.
 */
package com.alvero.problems;

import com.alvero.actions.SnapshotLoader;
import com.alvero.ae.ah.c.IconLoader;
import com.alvero.app.AppResources;
import com.alvero.app.AppWindow;
import com.alvero.core.Environment;
import com.alvero.help.IconRegistry;
import com.alvero.inspection.InspectionSet;
import com.alvero.method.AppModel;
import com.alvero.method.EventTable;
import com.alvero.method.LoadWarnings;
import com.alvero.method.MethodRecord;
import com.alvero.method.MethodTable;
import com.alvero.method.ProfilingSession;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.method.snapshot.writer.SnapshotFileWriter;
import com.alvero.protocol.generated.SnapshotHeaderProto;
import com.alvero.settings.Settings;
import com.alvero.snapshot.Snapshot;
import com.alvero.ui.FilterManager;
import com.alvero.ui.inspections.InspectionsView;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import jdk.jfr.Recording;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.alvero.SwingTests.onEdt;
import static com.alvero.SwingTests.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Event tables added to an opened snapshot's session as the loader adds them: files 1-4 and
 * connections 10-11, each with one resource id shared by its records. One test writes that
 * session to a snapshot of the project's own format and inspects it from the main window (under Xvfb).
 */
class InspectionsTest {
    @TempDir
    static Path dir;
    private static AppModel model;
    private static ProfilingSession session;
    private static Snapshot snapshot;
    private static int nextTableId = 1000;
    private static int nextRecordId = 1_000_000;

    @BeforeAll
    static void openSnapshot() throws Exception {
        // Only the JVM information event is enabled, so the recording stays small; the findings
        // come from the tables added below.
        Path recorded = dir.resolve("snapshot.jfr");
        try (Recording recording = new Recording()) {
            recording.enable("jdk.JVMInformation");
            recording.start();
            recording.stop();
            recording.dump(recorded);
        }
        model = new AppModel(new FilterManager(), recorded.toFile(), new LoadWarnings(), SnapshotLoadOptions.defaults());
        session = model.getSession();
        // openStack is the single frame app.Files.open(). finalizer is a two-frame stack with
        // Resource.finalize innermost under runFinalizer.
        int openStack = stack("app.Files.open");
        int finalizer = stack("java.lang.ref.Finalizer.runFinalizer", "app.Resource.finalize");
        // Each column is a name followed by the integer passed to addColumn. The values given to
        // add() follow that column order, and the first value is always the resource id.
        EventTable file = table("File", "resource_object_id", 0, "Path", 2, "Class", 4);
        EventTable open = table("File.Open", "resource_object_id", 0, "exception_str", 2, "frame", 0);
        EventTable read = table("File.Read", "resource_object_id", 0);
        EventTable close = table("File.Close", "resource_object_id", 0, "frame", 0);
        String stream = "System.IO.FileStream";
        // Files 1-4 differ as follows: 1 is read and closed from the finalizer, 2 fails to open,
        // is never read and is closed normally, 3 is a standard stream that is read but never
        // closed, and 4 is read but never closed.
        add(file, 1, text("/data/a.txt"), text(stream));
        add(file, 2, text("/data/b.txt"), text(stream));
        add(file, 3, text("<System.out>"), text(stream));
        add(file, 4, text("/data/c.txt"), text(stream));
        add(open, 1, 0, openStack);
        add(open, 2, text("java.io.FileNotFoundException"), openStack);
        add(open, 3, 0, openStack);
        add(open, 4, 0, openStack);
        add(read, 1);
        add(read, 3);
        add(read, 4);
        add(close, 1, finalizer);
        add(close, 2, openStack);

        EventTable sql = table("SQL", "resource_object_id", 0, "Connection String", 2, "Class", 4);
        EventTable command = table("SQL.Command", "resource_object_id", 0, "Query", 2, "frame", 0);
        EventTable sqlClose = table("SQL.Close", "resource_object_id", 0, "frame", 0);
        // Connection 10 is closed from the finalizer stack and connection 11 from openStack.
        add(sql, 10, text("jdbc:h2:shop"), text("org.h2.jdbc.JdbcConnection"));
        add(sql, 11, text("jdbc:h2:audit"), text("org.h2.jdbc.JdbcConnection"));
        add(sqlClose, 10, finalizer);
        add(sqlClose, 11, openStack);
        // Connection 10 runs two queries that differ only in a literal. Connection 11 runs the
        // same text twice.
        add(command, 10, text("SELECT * FROM orders WHERE id = 1"), openStack);
        add(command, 10, text("SELECT * FROM orders WHERE id = 2"), openStack);
        add(command, 11, text("select * from log where id = 3"), openStack);
        add(command, 11, text("select * from log where id = 3"), openStack);
        snapshot = new Snapshot(session);
    }

    /**
     * Interns s as a value string of the session and returns its id, which is the form the text
     * columns hold.
     */
    private static int text(String s) {
        return session.getValueStringId(s);
    }

    /**
     * Columns come as alternating String and Integer arguments, so an odd count or a wrong type
     * fails with an exception.
     */
    private static EventTable table(String name, Object... columns) {
        EventTable table = new EventTable(session.getEventStore(), nextTableId++, name);
        for (int i = 0; i < columns.length; i += 2) table.addColumn((String) columns[i], (Integer) columns[i + 1]);
        return table;
    }

    /**
     * Adds one record with the next record id; values must match the table's columns in number and
     * order.
     */
    private static void add(EventTable table, int... values) {
        session.getEventStore().add(table.id, nextRecordId++, values);
    }

    /**
     * A stack of methods, outermost first; its innermost frame.
     */
    private static int stack(String... methods) {
        MethodTable table = session.getMethodTable();
        int frame = 0;
        for (String method : methods) {
            // Splits at the last dot: "app.Files.open" gives class app.Files and method open. The
            // signature "()" and return type void are then added for every method.
            int dot = method.lastIndexOf('.');
            int id = table.getMaxIndex();
            table.addMethodRecord(id, new MethodRecord(session.getStringId(method.substring(dot + 1)), session.getStringId("()"),
                    session.getStringId(method.substring(0, dot)), session.getValueStringId("void"), 0, 0));
            // Each method is chained under the frame before it, starting from frame 0, so the
            // frame left after the loop is the innermost one.
            frame = session.getFrameTable().findOrAddChild(frame, session.getFrameStore().pack(0, id, 0));
        }
        return frame;
    }

    /**
     * The inspection's findings, each as the texts of its columns joined by "|".
     */
    private static List<String> run(String title) {
        // A new InspectionSet is built on every call and reads the shared snapshot through the
        // supplier.
        for (ProblemInspection inspection : InspectionSet.createAll(new Environment(), () -> snapshot).getInspections()) {
            if (!inspection.getTitle().equals(title)) continue;
            FindingColumns columns = inspection.createColumns();
            List<String> rows = new ArrayList<>();
            for (ProblemInspection.Finding finding : inspection.findProblems()) {
                List<String> cells = new ArrayList<>();
                for (int i = 0; i < columns.getColumnCount(); i++) cells.add(columns.getValue(finding, i));
                rows.add(String.join("|", cells));
            }
            return rows;
        }
        // An unknown title fails the test, with the title as the message.
        throw new AssertionError(title);
    }

    @Test
    void filesClosedInFinalizer() {
        // Only file 1 is closed from the finalizer stack. The row ends with the method of the
        // frame the file was opened from.
        assertEquals(List.of("/data/a.txt|System.IO.FileStream|app.Files.open()"), run("Files closed in finalizer"));
    }

    @Test
    void filesFailedToOpen() {
        // Only file 2's open record carries an exception text.
        assertEquals(List.of("/data/b.txt|java.io.FileNotFoundException|System.IO.FileStream|app.Files.open()"), run("Files failed to open"));
    }

    @Test
    void notClosedFilesLeaveOutStandardStreams() {
        // Files 3 and 4 are both read and never closed, but only file 4 is reported, because file
        // 3 is the standard stream.
        assertEquals(List.of("/data/c.txt|System.IO.FileStream|app.Files.open()"), run("Not closed files"));
    }

    @Test
    void filesOpenedButNotUsed() {
        // Only file 2 has no read record, even though it also failed to open.
        assertEquals(List.of("/data/b.txt|System.IO.FileStream|app.Files.open()"), run("Files opened but not used"));
    }

    @Test
    void connectionsClosedInFinalizer() {
        // Connection 10 is the one closed from the finalizer stack; the last column of its row is
        // empty.
        assertEquals(List.of("jdbc:h2:shop|org.h2.jdbc.JdbcConnection|"), run("Connections closed in finalizer"));
    }

    @Test
    void queriesThatCanBeParametrized() {
        // Connection 10's two queries share one shape, so a single row shows the first of them
        // with that shape. Connection 11 repeats identical text and is not reported.
        assertEquals(List.of("SELECT * FROM orders WHERE id = 1|select * from orders where id = @1|jdbc:h2:shop|app.Files.open()"),
                run("Queries can be parametrized"));
    }

    @Test
    void viewMenuInspectionsOfAnOwnFormatSnapshotFindsTheProblemsOfItsRows() throws Exception {
        // The session is written in the project's own format, so the window opens the file like
        // any other snapshot file.
        File file = SnapshotFileWriter.write(session, dir.resolve("resources").toString(), SnapshotHeaderProto.getDefaultInstance(), 1);
        AppResources resources = onEdt(() -> new AppResources(new Settings(dir.resolve("settings.properties").toFile()), new IconRegistry(new IconLoader())));
        AppWindow window = resources.getMainWindow();
        SwingUtilities.invokeAndWait(() -> window.setVisible(true));
        // invokeLater leaves the test thread free to poll while the snapshot loads on the event
        // thread.
        SwingUtilities.invokeLater(() -> SnapshotLoader.open(resources, file, null));
        waitFor(() -> window.getTabs().getTabCount() == 1 && window.getTabs().getComponentAt(0).isShowing());
        // The menu acts on the context of the focus owner, which an earlier test's window may hold.
        SwingUtilities.invokeAndWait(() -> window.getTabs().requestFocus());
        waitFor(() -> SwingUtilities.isDescendingFrom(KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner(), window));
        SwingUtilities.invokeAndWait(() -> {
            JMenu view = find(window.getJMenuBar(), JMenu.class, menu -> menu.getText().equals("View"));
            view.setSelected(true);
            // A JMenu's items are held in its popup menu, not among its own components, so the
            // search starts there.
            find(view.getPopupMenu(), JMenuItem.class, item -> item.getText().equals("Inspections")).doClick();
        });
        waitFor(() -> find(window, InspectionsView.class, InspectionsView::isShowing) != null);
        InspectionsView view = find(window, InspectionsView.class, InspectionsView::isShowing);
        // These are the same rows as the direct runs, now read from the view's table.
        assertEquals(List.of("/data/c.txt|System.IO.FileStream|app.Files.open()"), runInView(view, "Not closed files"));
        assertEquals(List.of("/data/b.txt|System.IO.FileStream|app.Files.open()"), runInView(view, "Files opened but not used"));
        assertEquals(List.of("SELECT * FROM orders WHERE id = 1|select * from orders where id = @1|jdbc:h2:shop|app.Files.open()"),
                runInView(view, "Queries can be parametrized"));
        // Disposing the window keeps it from holding the focus in later tests.
        SwingUtilities.invokeAndWait(window::dispose);
    }

    /**
     * Picks the inspection in the Inspections tab, runs it and returns its findings as {@link #run} does.
     */
    private static List<String> runInView(InspectionsView view, String title) throws Exception {
        // Each lookup takes the first match of a depth-first walk of the view.
        JList<?> list = find(view, JList.class, l -> true);
        JTable table = find(view, JTable.class, t -> true);
        JButton runButton = find(view, JButton.class, button -> button.getText().equals("Run"));
        SwingUtilities.invokeAndWait(() -> {
            // Selects the entry equal to the title. With no match, the selection stays as it was.
            for (int i = 0; i < list.getModel().getSize(); i++) {
                if (list.getModel().getElementAt(i).equals(title)) list.setSelectedIndex(i);
            }
            runButton.doClick();
        });
        // The test waits for the Run button to be enabled again before reading the results.
        waitFor(runButton::isEnabled);
        return onEdt(() -> {
            List<String> rows = new ArrayList<>();
            for (int row = 0; row < table.getRowCount(); row++) {
                List<String> cells = new ArrayList<>();
                // String.valueOf turns a null cell into "null" instead of failing.
                for (int column = 0; column < table.getColumnCount(); column++) cells.add(String.valueOf(table.getValueAt(row, column)));
                rows.add(String.join("|", cells));
            }
            return rows;
        });
    }

    /**
     * Searches depth-first, checking each component before its children. It returns the first
     * component that has the type and passes the condition, or null when none does.
     */
    private static <T> T find(Component component, Class<T> type, Predicate<T> condition) {
        if (type.isInstance(component) && condition.test(type.cast(component))) return type.cast(component);
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                T found = find(child, type, condition);
                if (found != null) return found;
            }
        }
        return null;
    }
}
