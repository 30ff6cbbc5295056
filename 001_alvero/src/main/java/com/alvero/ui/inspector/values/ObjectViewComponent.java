/*
 * Shows one heap object's value with a control to export it. setObject stores the heap and id,
 * fills the title and text through readValue, and enables Export only when ExportValueAction lists
 * formats for the object. Export opens a popup built from the same format list, and each item
 * exports the object. A SnapshotException from an export is shown in an error dialog. Id 0 clears
 * the view.
 */
package com.alvero.ui.inspector.values;

import com.alvero.actions.ExportValueAction;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.ui.views.objects.ValueFormatter;
import com.alvero.util.MessageDialogs;
import com.alvero.util.SnapshotException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The value of one object: the text of a string or the elements of a primitive array, with the
 * export of the value to a file.
 */
public final class ObjectViewComponent extends JPanel {
    /**
     * Caps how many array elements are turned into text.
     */
    private static final int SHOWN_ELEMENTS = 1000;

    @NotNull
    private final AppResources resources;
    @NotNull
    private final JLabel title = new JLabel(" ");
    @NotNull
    private final JTextArea value = new JTextArea(5, 40);
    @NotNull
    private final JButton exportButton = new JButton("Export Value...");
    @Nullable
    private HeapSnapshot heap;
    private int objectId;

    public ObjectViewComponent(@NotNull AppResources resources) {
        super(new BorderLayout());
        this.resources = resources;
        value.setEditable(false);
        value.setLineWrap(true);
        exportButton.setEnabled(false);
        exportButton.addActionListener(e -> showExportMenu());
        JPanel header = new JPanel(new BorderLayout());
        header.add(title, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttons.add(exportButton);
        header.add(buttons, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);
        add(new JScrollPane(value), BorderLayout.CENTER);
    }

    /**
     * Shows the value of the object; id 0 shows none.
     */
    public void setObject(@NotNull HeapSnapshot heap, int id) {
        // The heap and id are stored even for id 0, so showExportMenu sees the cleared state and
        // returns.
        this.heap = heap;
        this.objectId = id;
        if (id == 0) {
            title.setText(" ");
            value.setText("");
            exportButton.setEnabled(false);
            return;
        }
        title.setText("Value of " + heap.getInstanceName(id));
        value.setText(readValue(heap, id));
        value.setCaretPosition(0);
        // Export is enabled only when at least one format exists for this object.
        exportButton.setEnabled(ExportValueAction.listFormats(heap, id).length > 0);
    }

    @NotNull
    private static String readValue(@NotNull HeapSnapshot heap, int id) {
        // Objects with text and no class info take this path; a null string shows as empty.
        if (!heap.hasClassInfo(id) && heap.hasText(id)) {
            String text = heap.readStringValue(id, false);
            return text != null ? text : "";
        }
        if (heap.isPrimitiveArray(id)) {
            char type = heap.getClassOf(id).getElementType();
            int length = heap.getArrayLength(id, 0);
            StringBuilder text = new StringBuilder();
            // Visits only the first min(length, SHOWN_ELEMENTS) elements, with no separator before
            // index 0. A length of 2500 gives elements 0 to 999 joined by ", " and then ", ...". A
            // length of 0 gives an empty string.
            heap.forEachValue(id, (element, index) -> {
                if (index > 0) text.append(", ");
                text.append(ValueFormatter.format(type, element, true));
            }, 0, Math.min(length, SHOWN_ELEMENTS));
            if (length > SHOWN_ELEMENTS) text.append(", ...");
            return text.toString();
        }
        // Any other kind of object shows no value text.
        return "";
    }

    private void showExportMenu() {
        // The heap and id are copied into locals, so each menu item exports the object shown when
        // the menu opened, even if setObject runs before the item is clicked.
        HeapSnapshot heap = this.heap;
        if (heap == null || objectId == 0) return;
        int id = objectId;
        JPopupMenu menu = new JPopupMenu();
        for (ExportValueAction.ExportFormat format : ExportValueAction.listFormats(heap, id)) {
            JMenuItem item = new JMenuItem(format.description);
            item.addActionListener(e -> {
                try {
                    ExportValueAction.exportObject(resources, heap, id, format);
                } catch (SnapshotException ex) {
                    MessageDialogs.showError(ex.getMessage());
                }
            });
            menu.add(item);
        }
        // Opens the menu directly below the button.
        menu.show(exportButton, 0, exportButton.getHeight());
    }
}
