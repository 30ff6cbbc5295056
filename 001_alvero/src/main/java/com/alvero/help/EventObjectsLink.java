package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.method.AppModel;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.ui.format.CountFormat;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A set of objects of the model's memory snapshot: how many there are and each one's name.
 */
public final class EventObjectsLink extends JPanel {
  public EventObjectsLink(@NotNull AppResources resources, @NotNull AppModel model, @NotNull ObjectBitSet objects,
                          @NotNull String description) {
    super(new BorderLayout());
    HeapSnapshot snapshot = model.getHeapSnapshot();
    DefaultListModel<String> names = new DefaultListModel<>();
    int[] ids = objects.toArray();
    for (int id : ids) {
      names.addElement(snapshot.getInstanceName(id));
    }
    add(new JLabel(description + ": " + CountFormat.format(ids.length) + (ids.length == 1 ? " object" : " objects")),
        BorderLayout.NORTH);
    add(new JScrollPane(new JList<>(names)), BorderLayout.CENTER);
  }
}
