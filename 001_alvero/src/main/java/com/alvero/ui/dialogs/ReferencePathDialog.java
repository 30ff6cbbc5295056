/*
 * Asks where reference paths start and end, using two grouped radio buttons to choose between GC
 * roots and the instances of a class. configure copies remembered entries from a PathSettings into
 * the fields, and onOk checks them. readResult then writes the entries back and turns them into
 * object sources: either a root source named "GC Roots" or an instance source looked up by class
 * name, plus an instance source for the target class. readResult does no checks of its own, so it
 * relies on onOk having passed.
 */
package com.alvero.ui.dialogs;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.g.allocation.RootType;
import com.alvero.help.PanelBuilder;
import com.alvero.lookup.ClassInstances;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.snapshot.allocation.sources.ObjectSetSource;
import com.alvero.snapshot.allocation.sources.RootSetSource;
import com.alvero.ui.DialogPanel;
import com.alvero.util.SnapshotException;

import java.awt.BorderLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Asks where reference paths start, at the GC roots or at the instances of a class, and the class
 * whose instances they lead to.
 */
public final class ReferencePathDialog extends DialogPanel {
    @NotNull
    private final JRadioButton fromRoots = new JRadioButton("From GC roots", true);
    @NotNull
    private final JRadioButton fromClass = new JRadioButton("From instances of class:");
    @NotNull
    private final JTextField fromClassField = new JTextField(40);
    @NotNull
    private final JTextField toClassField = new JTextField(40);

    public ReferencePathDialog() {
        // The ButtonGroup keeps only one of the two start choices selected.
        ButtonGroup from = new ButtonGroup();
        from.add(fromRoots);
        from.add(fromClass);
        PanelBuilder panel = new PanelBuilder(1);
        panel.addRow(fromRoots);
        panel.addRow(fromClass);
        panel.addRow(fromClassField);
        panel.addRow(new JLabel("To instances of class:"));
        panel.addRow(toClassField);
        add(panel.build(), BorderLayout.CENTER);
        setFocusComponent(toClassField);
        getOkAction().setTitle("Find Paths");
    }

    public void configure(@NotNull PathSettings settings) {
        fromRoots.setSelected(settings.fromGcRoots);
        // Both buttons are set so that the group ends in the state the settings hold, whichever
        // button was selected before.
        fromClass.setSelected(!settings.fromGcRoots);
        fromClassField.setText(settings.fromClass);
        toClassField.setText(settings.toClass);
    }

    @Override
    public void onOk() {
        // The start class is required only when starting from a class. Trimming means a field of
        // spaces counts as empty.
        if (fromClass.isSelected() && fromClassField.getText().trim().isEmpty()) throw new SnapshotException("Enter the class paths start from");
        if (toClassField.getText().trim().isEmpty()) throw new SnapshotException("Enter the class paths lead to");
        super.onOk();
    }

    public void readResult(@NotNull PathSettings settings) {
        settings.fromGcRoots = fromRoots.isSelected();
        // The start class is stored even when paths start at the roots, so the entry is still
        // there for the next search.
        settings.fromClass = fromClassField.getText().trim();
        settings.toClass = toClassField.getText().trim();
        // An anonymous subclass gives the root source a fixed display name.
        settings.rootSource = settings.fromGcRoots ? new RootSetSource(RootType.GC_ROOTS) {
            @NotNull
            @Override
            public String getName() {
                return "GC Roots";
            }
        } : new InstancesSource(settings.fromClass);
        settings.objectSource = new InstancesSource(settings.toClass);
    }

    private static final class InstancesSource extends ObjectSetSource {
        @NotNull
        private final String className;

        InstancesSource(@NotNull String className) {
            this.className = className;
        }

        @Override
        public ObjectBitSet computeSet(HeapSnapshot heap) {
            // Every computeSet call searches all objects of the given heap by class name again;
            // nothing is cached.
            return ClassInstances.findByName(heap.getAllObjectsSet(), className);
        }

        @NotNull
        @Override
        public String getName() {
            return className;
        }
    }
}
