/*
 * Reads an optional lower and upper persistent ID from history combo boxes. On OK it stores them
 * in the public bounds, where null leaves that side open. A checkbox, when offered, limits the
 * search to the selected objects.
 */
package com.alvero.ui.dialogs;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.PanelBuilder;
import com.alvero.settings.History;
import com.alvero.settings.Settings;
import com.alvero.ui.DialogPanel;
import com.alvero.ui.HistoryComboBox;
import com.alvero.util.SnapshotException;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Asks for a range of persistent object IDs; an empty bound leaves that side open.
 */
public final class PersistentIdDialog extends DialogPanel {
    @NotNull
    private final HistoryComboBox lowerBox;
    @NotNull
    private final HistoryComboBox upperBox;
    @Nullable
    private final JCheckBox restrictBox;
    @Nullable
    public Long lowerBound;
    @Nullable
    public Long upperBound;

    public PersistentIdDialog(boolean restrictOffered, @NotNull Settings settings) {
        History history = new History(settings);
        lowerBox = new HistoryComboBox(history.get("persistent-id.from"), null);
        upperBox = new HistoryComboBox(history.get("persistent-id.to"), null);
        // The checkbox exists only when restriction is offered, and it starts checked.
        restrictBox = restrictOffered ? new JCheckBox("Search in selected objects only", true) : null;
        PanelBuilder panel = new PanelBuilder(2);
        panel.add(new JLabel("From ID:"));
        panel.addStretched(lowerBox);
        panel.add(new JLabel("To ID:"));
        panel.addStretched(upperBox);
        if (restrictBox != null) panel.addRow(restrictBox);
        add(panel.build(), BorderLayout.CENTER);
        setFocusComponent(lowerBox);
        getOkAction().setTitle("Find");
    }

    public boolean isRestrictToSelection() {
        return restrictBox != null && restrictBox.isSelected();
    }

    @Override
    public void onOk() {
        // Both texts are parsed before anything is assigned. Invalid text throws, so the previous
        // bounds stay as they were.
        Long lower = parse(lowerBox.getText());
        Long upper = parse(upperBox.getText());
        // Bounds are compared only when both are given. 7 and 3 fail, 7 with an empty upper bound
        // passes as open above, and equal bounds are allowed.
        if (lower != null && upper != null && lower > upper) throw new SnapshotException("The first ID must not be greater than the second one");
        lowerBound = lower;
        upperBound = upper;
        super.onOk();
    }

    @Nullable
    private static Long parse(@NotNull String text) {
        // Empty text means no bound. Text is not trimmed, so " 5" fails Long.valueOf and is
        // reported as invalid.
        if (text.isEmpty()) return null;
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            throw new SnapshotException("Invalid ID: " + text);
        }
    }
}
