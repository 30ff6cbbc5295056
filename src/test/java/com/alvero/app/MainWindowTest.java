/*
 * Drives the real main window through its menus and in-window dialogs. `openWindow` builds one
 * shared `AppResources` with a settings file in a new temp directory, shows its main window and
 * waits until it is showing, and `closeWindow` disposes it after all tests. Showing a dialog does
 * not return until the dialog closes, so each test starts it with `invokeLater` and polls with
 * `waitForPanel` for the `ModalPanel` in the window's layered pane. It then clicks that panel's
 * buttons later on the event thread. Every test acts on the same window, so each one closes the
 * dialogs it opens before it ends. The helpers walk component trees depth-first to collect
 * buttons, texts and the first component of a type.
 */
package com.alvero.app;

import com.alvero.actions.AboutAction;
import com.alvero.ae.ah.c.IconLoader;
import com.alvero.help.HelpTopic;
import com.alvero.help.IconRegistry;
import com.alvero.help.ModalPanel;
import com.alvero.help.SettingEntry;
import com.alvero.help.TabbedPane;
import com.alvero.overlay.ModalResult;
import com.alvero.settings.Settings;
import com.alvero.startup.IntegrateWithServerAction;
import com.alvero.ui.DialogPanel;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.util.MessageDialogs;
import com.alvero.util.SnapshotException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.alvero.SwingTests.onEdt;
import static com.alvero.SwingTests.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The main window under a real display (Xvfb): its menus, About, the in-window dialogs and the
 * Help Bar.
 */
class MainWindowTest {
    /**
     * Set once in `openWindow` and read by every test and helper, so all tests share one window,
     * its tab pane and its layered pane.
     */
    private static AppResources resources;

    @BeforeAll
    static void openWindow() throws Exception {
        // Only the path is made here, inside a fresh temp directory, so the settings a test run
        // reads and writes start empty and are not shared with other runs.
        File settings = new File(Files.createTempDirectory("alvero-settings").toFile(), "settings.properties");
        // Built on the event thread because constructing it creates Swing components.
        resources = onEdt(() -> new AppResources(new Settings(settings), new IconRegistry(new IconLoader())));
        onEdt(() -> {
            resources.getMainWindow().setVisible(true);
            return null;
        });
        // Showing the window completes asynchronously, so no test may look up components or focus
        // until it is actually on screen.
        waitFor(() -> resources.getMainWindow().isShowing());
    }

    @AfterAll
    static void closeWindow() throws Exception {
        onEdt(() -> {
            resources.getMainWindow().dispose();
            return null;
        });
    }

    @Test
    void windowHasTheHelpMenuWithItsActions() throws Exception {
        List<String> items = onEdt(() -> {
            JMenuBar menuBar = resources.getMainWindow().getJMenuBar();
            JMenu help = null;
            // Every menu is scanned and the last one titled Help is kept; if none matches, `help`
            // stays null and the next step fails the test with a NullPointerException.
            for (int i = 0; i < menuBar.getMenuCount(); i++) {
                if (menuBar.getMenu(i).getText().equals("Help")) help = menuBar.getMenu(i);
            }
            // The menu is selected while its items are read and deselected afterwards, leaving the
            // menu bar as it was for later tests.
            help.setSelected(true);
            List<String> texts = new ArrayList<>();
            for (Component c : help.getMenuComponents()) {
                // Separators and any other non-button children are skipped, so only item texts are
                // compared, in menu order.
                if (c instanceof AbstractButton b) texts.add(b.getText());
            }
            help.setSelected(false);
            return texts;
        });
        assertEquals(List.of("About Examplesoft Studio", "Visit Examplesoft Web Site", "(Internal) View Memory Usage"), items);
    }

    @Test
    void aboutShowsItsDialogInTheWindow() throws Exception {
        // Posted with `invokeLater` rather than `onEdt`, because `showAboutDialog` blocks until
        // the dialog is closed and a blocking call would hang the test.
        SwingUtilities.invokeLater(() -> new AboutAction(resources.getIcons()).showAboutDialog());
        ModalPanel panel = waitForPanel();
        List<String> texts = onEdt(() -> labels(panel));
        assertTrue(texts.contains("About Examplesoft Studio"), texts.toString());
        assertTrue(texts.contains("Examplesoft Studio"), texts.toString());
        // Only the prefix is checked, so the assertion does not depend on the version number
        // itself.
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Version ")), texts.toString());
        clickButton(panel, "OK");
        // Waits for the panel to go away so later tests do not find this dialog in the layered
        // pane.
        waitFor(() -> !panel.isShowing());
    }

    @Test
    void dialogReturnsTheButtonPressedAndEscCancels() throws Exception {
        AtomicReference<Integer> chosen = new AtomicReference<>();
        // `show` returns the index of the pressed button but blocks until then, so its result is
        // stored in an `AtomicReference` and read by polling.
        SwingUtilities.invokeLater(() -> chosen.set(MessageDialogs.show("Go on?", "Question", new String[]{"Yes", "No"}, 0)));
        clickButton(waitForPanel(), "No");
        waitFor(() -> chosen.get() != null);
        // "No" is at index 1 of the options array, so pressing it must return 1.
        assertEquals(1, chosen.get());

        AtomicReference<ModalResult> result = new AtomicReference<>();
        SwingUtilities.invokeLater(() -> result.set(new DialogPanel().showDialog("Options")));
        waitForPanel();
        // Waits until keyboard focus is inside a `ModalPanel`; an Escape sent before that would go
        // to a component outside the dialog.
        waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != null
            && SwingUtilities.getAncestorOfClass(ModalPanel.class, KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()) != null);
        onEdt(() -> {
            Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            // The Escape press is redispatched to the current focus owner through the focus
            // manager, so the dialog has to react to it from wherever focus sits.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(focused,
                new KeyEvent(focused, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        waitFor(() -> result.get() != null);
        assertFalse(result.get().isConfirmed());
    }

    @Test
    void okWithInvalidInputShowsTheErrorAndKeepsTheDialogOpen() throws Exception {
        AtomicReference<ModalResult> result = new AtomicReference<>();
        // `onOk` always throws, so pressing OK takes the path where input is rejected.
        SwingUtilities.invokeLater(() -> result.set(new DialogPanel() {
            @Override
            public void onOk() {
                throw new SnapshotException("File name cannot be empty");
            }
        }.showDialog("Rename")));
        ModalPanel dialog = waitForPanel();
        clickButton(dialog, "OK");
        ModalPanel error = waitForPanel();
        // The exception's message must appear as text in the error panel.
        assertTrue(texts(error).contains("File name cannot be empty"), texts(error).toString());
        clickButton(error, "OK");
        waitFor(() -> !error.isShowing());
        // After the error is dismissed the original dialog is still showing, so a thrown `onOk`
        // does not close it.
        assertTrue(dialog.isShowing());
        clickButton(dialog, "Cancel");
        waitFor(() -> result.get() != null);
        // Leaving through Cancel yields a result that is not confirmed.
        assertFalse(result.get().isConfirmed());
    }

    @Test
    void closingTheTopDialogFocusesTheOneBelowWhenItsFocusOwnerIsGone() throws Exception {
        SwingUtilities.invokeLater(() -> MessageDialogs.show("Go on?", "Question", new String[]{"Yes", "No"}, 0));
        ModalPanel lower = waitForPanel();
        waitFor(() -> focusedPanel() == lower);
        // Remembers the component inside the lower dialog that held focus.
        Component focused = onEdt(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
        SwingUtilities.invokeLater(() -> MessageDialogs.show("Sure?", "Question", new String[]{"OK"}, 0));
        ModalPanel upper = waitForPanel();
        waitFor(() -> focusedPanel() == upper);
        onEdt(() -> {
            // Hiding that component means the lower dialog cannot give focus back to it when the
            // upper dialog closes.
            focused.setVisible(false);
            return null;
        });
        clickButton(upper, "OK");
        // Focus must still land somewhere inside the lower dialog once the upper one is gone.
        waitFor(() -> focusedPanel() == lower);
        onEdt(() -> {
            // Cancels the lower dialog directly through its modal, so no dialog is left open for
            // later tests.
            lower.getModal().cancel();
            return null;
        });
    }

    @Test
    void helpBarListsTheEntriesOfShownPanelsTopToBottomAndTheTabsCloseButtonClosesIt() throws Exception {
        // `upper` sits at the bottom of a 300-pixel-high holder and `lower` sits at the top of the
        // holder below it, so on screen `upper` is above `lower`.
        JPanel session = onEdt(() -> {
            JPanel upperHolder = new JPanel(new BorderLayout());
            upperHolder.setPreferredSize(new Dimension(400, 300));
            JPanel upper = new JPanel();
            upper.setPreferredSize(new Dimension(400, 40));
            upperHolder.add(upper, BorderLayout.SOUTH);
            JPanel lowerHolder = new JPanel(new BorderLayout());
            JPanel lower = new JPanel();
            lower.setPreferredSize(new Dimension(400, 40));
            lowerHolder.add(lower, BorderLayout.NORTH);
            // The bindings are registered lower first, so the expected order below can only come
            // from screen position, not from registration order.
            ContextRegistry.addBinding(lower, new SettingEntry(new HelpTopic("cpu"), "CPU profiling"));
            ContextRegistry.addBinding(upper, new SettingEntry(new HelpTopic("snapshots"), "Snapshots"));
            JPanel content = new JPanel();
            content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
            content.add(upperHolder);
            content.add(lowerHolder);
            resources.getMainWindow().getTabs().addTab("Session", content);
            return content;
        });
        // The help bar is taken as whatever the app content pane's `BorderLayout` holds in its
        // SOUTH region.
        Container helpBar = onEdt(() -> (Container) ((BorderLayout) resources.getMainWindow().getAppContentPane().getLayout())
            .getLayoutComponent(BorderLayout.SOUTH));
        // Polled because the bar's entries may update after the new tab is shown; "Snapshots"
        // (upper) must come before "CPU profiling" (lower).
        waitFor(() -> texts(helpBar).equals(List.of("Snapshots", "CPU profiling")));
        int closed = onEdt(() -> {
            TabbedPane tabs = resources.getMainWindow().getTabs();
            // The first button found in the tab's own tab component is clicked; once the tab is
            // removed, `indexOfComponent` returns -1.
            find(AbstractButton.class, (Container) tabs.getTabComponentAt(tabs.indexOfComponent(session))).doClick();
            return tabs.indexOfComponent(session);
        });
        assertEquals(-1, closed, "the tab's \u00d7 closes it");
    }

    @Test
    void integrateWithServerStartsTheServerWithTheOptionsTyped() throws Exception {
        File script = new File(Files.createTempDirectory("alvero-server").toFile(), "startup.sh");
        // A small startup script is written to a temp directory; the action is expected to write a
        // second script beside it.
        Files.writeString(script.toPath(), "EXECUTABLE=catalina.sh\nexec \"$PRGDIR\"/\"$EXECUTABLE\" start \"$@\"\n");
        // `perform` opens a dialog and blocks until it closes, so it is posted with `invokeLater`.
        SwingUtilities.invokeLater(() -> new IntegrateWithServerAction().perform(new ComponentContext(resources.getMainWindow().getTabs())));
        ModalPanel dialog = waitForPanel();
        onEdt(() -> {
            // The first text field in the dialog receives the options string that must reappear in
            // the generated script.
            find(JTextField.class, dialog).setText("port=10002,sampling");
            return null;
        });
        clickButton(dialog, "OK");
        AtomicReference<JFileChooser> chooser = new AtomicReference<>();
        // The file chooser may sit in any window, so every showing window is searched on each poll
        // until one contains a `JFileChooser`.
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                JFileChooser found = window.isShowing() ? find(JFileChooser.class, window) : null;
                if (found != null) chooser.set(found);
            }
            return chooser.get() != null;
        });
        onEdt(() -> {
            // Selecting and approving the temp script takes the place of a user picking it in the
            // chooser.
            chooser.get().setSelectedFile(script);
            chooser.get().approveSelection();
            return null;
        });
        ModalPanel done = waitForPanel();
        assertTrue(texts(done).toString().contains("has been successfully created"), texts(done).toString());
        // The generated `startup_with_yjp.sh` beside the script must carry the typed options,
        // followed by an app_name option and the existing `$JAVA_OPTS`.
        assertTrue(Files.readString(new File(script.getParent(), "startup_with_yjp.sh").toPath()).contains("=port=10002,sampling,app_name=Tomcat $JAVA_OPTS\""));
        clickButton(done, "OK");
        waitFor(() -> !done.isShowing());
    }

    /**
     * Each poll searches the main window's layered pane on the event thread for the first
     * `ModalPanel` in depth-first order, and returns only once that panel is showing; checked
     * exceptions from `onEdt` are rethrown unchecked inside the condition.
     */
    private static ModalPanel waitForPanel() throws Exception {
        AtomicReference<ModalPanel> found = new AtomicReference<>();
        waitFor(() -> {
            try {
                found.set(onEdt(() -> find(ModalPanel.class, resources.getMainWindow().getLayeredPane())));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return found.get() != null && found.get().isShowing();
        });
        return found.get();
    }

    /**
     * Returns the `ModalPanel` enclosing the current focus owner, or null when focus is outside
     * any such panel or no component has focus.
     */
    private static ModalPanel focusedPanel() {
        Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        return (ModalPanel) SwingUtilities.getAncestorOfClass(ModalPanel.class, focused);
    }

    /**
     * Clicks later on the event thread: the click may open a dialog, which does not return.
     */
    private static void clickButton(Container root, String text) throws Exception {
        // The search runs on the event thread; the first button in depth-first order whose text
        // matches exactly is used, and a missing button fails the test with an `AssertionError`
        // naming the text.
        AbstractButton found = onEdt(() -> {
            for (AbstractButton button : all(AbstractButton.class, root)) {
                if (text.equals(button.getText())) return button;
            }
            throw new AssertionError("No button " + text);
        });
        SwingUtilities.invokeLater(found::doClick);
    }

    /**
     * Collects non-empty texts of labels, buttons and text components in depth-first order,
     * skipping the close glyph of tab close buttons; it reads Swing state, so it must run on the
     * event thread.
     */
    private static List<String> labels(Container root) {
        List<String> texts = new ArrayList<>();
        for (Component c : all(Component.class, root)) {
            String text = c instanceof JLabel label ? label.getText() : c instanceof AbstractButton button ? button.getText()
                : c instanceof JTextComponent textComponent ? textComponent.getText() : null;
            if (text != null && !text.isEmpty() && !text.equals("\u00d7")) texts.add(text);
        }
        return texts;
    }

    /**
     * Runs `labels` on the event thread so it can be called from test code and `waitFor`
     * conditions; any failure is rethrown unchecked.
     */
    private static List<String> texts(Container root) {
        try {
            return onEdt(() -> labels(root));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first match in depth-first order, or null when there is none.
     */
    private static <T> T find(Class<T> type, Container root) {
        List<T> found = all(type, root);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Recursive pre-order walk: a matching container is added before its descendants; `root`
     * itself is never included.
     */
    private static <T> List<T> all(Class<T> type, Container root) {
        List<T> result = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) result.add(type.cast(c));
            if (c instanceof Container container) result.addAll(all(type, container));
        }
        return result;
    }
}
