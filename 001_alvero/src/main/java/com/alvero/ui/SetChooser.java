/*
 * A dialog panel in which the text typed into the field narrows the store's sets through the
 * SetFilter. Every edit runs update, which copies the text into the filter, refills the list and
 * selects its first row. A double click or OK goes to onOk, which keeps the selected set.
 * getSelectedSet reads it once show returns.
 */
package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.filters.SetFilter;
import com.alvero.help.PanelBuilder;
import com.alvero.model.heap.sets.PredefinedSet;
import com.alvero.overlay.ModalResult;
import com.alvero.util.SnapshotException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Lets the user choose one of the predefined sets, narrowing the list by a part of its name.
 */
public final class SetChooser extends DialogPanel {
    @NotNull
    private final SetFilter filter;
    @NotNull
    private final SetStore store;
    @NotNull
    private final JTextField filterField = new JTextField(30);
    @NotNull
    private final JList<PredefinedSet> list = new JList<>();
    @Nullable
    private PredefinedSet selectedSet;

    /**
     * @param selected the set chosen at first, null for the first one listed
     */
    public SetChooser(@Nullable PredefinedSet selected, @NotNull SetFilter filter, @NotNull SetStore store) {
        this.filter = filter;
        this.store = store;
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The renderer builds a fresh opaque label for each cell, so the list's selection colors
        // show as the row background.
        list.setCellRenderer((jList, set, index, isSelected, focused) -> {
            JLabel label = new JLabel(set.getName());
            label.setOpaque(true);
            label.setBackground(isSelected ? jList.getSelectionBackground() : jList.getBackground());
            label.setForeground(isSelected ? jList.getSelectionForeground() : jList.getForeground());
            return label;
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click confirms just as the OK button does, including the check that a
                // set is chosen.
                if (e.getClickCount() == 2) onOk();
            }
        });
        // The text is set before the listener is added, so this call does not run update. The
        // explicit update below fills the list once.
        filterField.setText(filter.getText());
        // All three kinds of document change refilter the list, so it follows every keystroke and
        // deletion.
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                update();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                update();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                update();
            }
        });
        update();
        // This runs after update has selected the first row, so a given set overrides that
        // default.
        if (selected != null) list.setSelectedValue(selected, true);

        PanelBuilder panel = new PanelBuilder(1);
        panel.addRow(new JLabel("Set name:"));
        panel.addRow(filterField);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(400, 200));
        panel.addFilled(scroll);
        add(panel.build(), BorderLayout.CENTER);
        setFocusComponent(filterField);
        getOkAction().setTitle("Open");
    }

    private void update() {
        // The shared filter keeps the latest text, so the caller's SetFilter still holds what was
        // typed after the dialog closes.
        filter.setText(filterField.getText());
        list.setListData(store.getSets().stream().filter(filter::accept).toArray(PredefinedSet[]::new));
        // When nothing matches, no row is selected and OK then fails in onOk.
        if (list.getModel().getSize() > 0) list.setSelectedIndex(0);
    }

    @NotNull
    public ModalResult show(@NotNull String title) {
        return showDialog(title);
    }

    /**
     * Null until onOk has succeeded.
     */
    @Nullable
    public PredefinedSet getSelectedSet() {
        return selectedSet;
    }

    @Override
    public void onOk() {
        PredefinedSet set = list.getSelectedValue();
        // Without a selection the dialog stays open: the exception is thrown before selectedSet is
        // set or super.onOk runs.
        if (set == null) throw new SnapshotException("Choose a set");
        selectedSet = set;
        super.onOk();
    }
}
