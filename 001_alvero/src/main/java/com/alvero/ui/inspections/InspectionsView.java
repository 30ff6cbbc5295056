/*
 * Lists the inspections, runs the selected one on a background worker and shows its findings in a
 * sortable table. Without event tables, the panel holds only a message and the inspection list is
 * empty. Otherwise, choosing a title shows its summary and enables Run. run creates a new Snapshot
 * from the model's session, and the inspections read that field through the supplier given at
 * creation. Progress flows to the bar while the inspection runs, and done fills FindingsModel.
 * Selecting a table row shows each column of that finding in the details area. The progress bar is
 * visible only while a run is in progress.
 */
package com.alvero.ui.inspections;

import com.alvero.analysis.ProgressTracker;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.core.Environment;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.inspection.InspectionSet;
import com.alvero.method.AppModel;
import com.alvero.problems.FindingColumns;
import com.alvero.problems.ProblemInspection;
import com.alvero.snapshot.Snapshot;
import com.alvero.ui.MessageBuilder;
import com.alvero.util.logging.Log;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

/**
 * Lists the inspections of a snapshot's event tables, runs the chosen one and shows its findings.
 */
public final class InspectionsView extends JPanel {
  @NotNull private final AppModel model;
  @NotNull private final List<ProblemInspection> inspections;
  @NotNull private final JList<String> list = new JList<>();
  @NotNull private final JTextArea description = new JTextArea(4, 40);
  @NotNull private final JButton runButton = new JButton("Run");
  @NotNull private final JProgressBar progress = new JProgressBar(0, 100);
  @NotNull private final JLabel status = new JLabel(" ");
  @NotNull private final FindingsModel findings = new FindingsModel();
  @NotNull private final JTextArea details = new JTextArea(6, 40);
  /**
   * Stays null until the first run; each run replaces it before the worker starts.
   */
  @Nullable private Snapshot snapshot;

  public InspectionsView(@NotNull AppResources resources, @NotNull AppModel model, @Nullable HeapSnapshot heap, boolean hasEvents) {
    super(new BorderLayout());
    this.model = model;
    if (!hasEvents) {
      // Nothing else is built on this path: the list, buttons and table never join the panel.
      inspections = List.of();
      add(new MessageBuilder().appendText("Inspections need the event tables of a performance snapshot").toComponent());
      return;
    }
    // The lambda reads the field when called, so the inspections see the snapshot created by the
    // latest run.
    inspections = InspectionSet.createAll(new Environment(), () -> snapshot).getInspections();
    // List positions match indexes in inspections, which getSelected relies on.
    list.setListData(inspections.stream().map(ProblemInspection::getTitle).toArray(String[]::new));
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.addListSelectionListener(e -> {
      ProblemInspection inspection = getSelected();
      description.setText(inspection != null ? inspection.getSummary() : "");
      // The visible progress bar marks a run in progress, so changing the selection during a run
      // does not re-enable Run.
      runButton.setEnabled(inspection != null && !progress.isVisible());
    });
    description.setEditable(false);
    description.setLineWrap(true);
    description.setWrapStyleWord(true);
    details.setEditable(false);
    runButton.setEnabled(false);
    runButton.addActionListener(e -> run());
    progress.setVisible(false);

    JPanel controls = new JPanel(new BorderLayout(5, 0));
    controls.add(runButton, BorderLayout.WEST);
    controls.add(progress, BorderLayout.CENTER);
    controls.add(status, BorderLayout.EAST);
    JPanel top = new JPanel(new BorderLayout());
    top.add(new JScrollPane(description), BorderLayout.CENTER);
    top.add(controls, BorderLayout.SOUTH);

    JTable table = new JTable(findings);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getSelectionModel().addListSelectionListener(e -> {
      int row = table.getSelectedRow();
      // The row sorter may reorder rows, so the view row is converted to a model row. Without the
      // conversion, details would describe a different finding after sorting.
      details.setText(row < 0 ? "" : findings.describe(table.convertRowIndexToModel(row)));
      // Scrolls the details back to the top for each newly selected finding.
      details.setCaretPosition(0);
    });
    table.setAutoCreateRowSorter(true);
    JSplitPane results = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), new JScrollPane(details));
    results.setResizeWeight(0.7);
    JPanel right = new JPanel(new BorderLayout());
    right.add(top, BorderLayout.NORTH);
    right.add(results, BorderLayout.CENTER);
    add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), right), BorderLayout.CENTER);
  }

  @Nullable
  private ProblemInspection getSelected() {
    int index = list.getSelectedIndex();
    return index < 0 ? null : inspections.get(index);
  }

  /**
   * Runs the selected inspection in the background; its findings replace the table's rows.
   */
  void run() {
    ProblemInspection inspection = getSelected();
    if (inspection == null) return;
    runButton.setEnabled(false);
    progress.setValue(0);
    progress.setVisible(true);
    status.setText("Running " + inspection.getTitle() + "...");
    // A new Snapshot of the current session is taken for each run, before the worker can call the
    // inspection.
    snapshot = new Snapshot(model.getSession());
    new SwingWorker<ArrayList<ProblemInspection.Finding>, Void>() {
      @Override
      protected ArrayList<ProblemInspection.Finding> doInBackground() {
        ArrayList<ArrayList<ProblemInspection.Finding>> result = new ArrayList<>();
        // Progress callbacks arrive on the worker thread, so each one is posted to the event
        // thread before it touches the bar. The findings leave the lambda through a one-element
        // list because a lambda cannot assign a local variable.
        new ProgressTracker(percent -> SwingUtilities.invokeLater(() -> progress.setValue(percent)))
            .run(() -> result.add(inspection.findProblems()));
        return result.get(0);
      }

      @Override
      protected void done() {
        // done runs on the event thread, so the bar and button are reset here on success and on
        // failure alike.
        progress.setVisible(false);
        runButton.setEnabled(true);
        try {
          ArrayList<ProblemInspection.Finding> found = get();
          // The columns come from the inspection that ran, so columns and rows are replaced
          // together.
          findings.show(inspection.createColumns(), found);
          status.setText(found.size() + (found.size() == 1 ? " finding" : " findings"));
        } catch (InterruptedException | ExecutionException e) {
          Log.error(e);
          // For an ExecutionException, the cause is what the inspection threw; the table keeps the
          // previous findings.
          status.setText(inspection.getTitle() + " failed: " + e.getCause());
        }
      }
    }.execute();
  }

  /**
   * Its columns are those of the last inspection shown. Before the first show it has no columns
   * and no rows.
   */
  static final class FindingsModel extends AbstractTableModel {
    @Nullable private FindingColumns columns;
    @NotNull private List<ProblemInspection.Finding> rows = List.of();

    void show(@NotNull FindingColumns columns, @NotNull List<ProblemInspection.Finding> rows) {
      this.columns = columns;
      this.rows = rows;
      // The structure changes, not just the data, because each inspection may define different
      // columns.
      fireTableStructureChanged();
    }

    @Override
    public int getRowCount() {
      return rows.size();
    }

    @Override
    public int getColumnCount() {
      return columns == null ? 0 : columns.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
      return columns == null ? "" : columns.getTitle(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
      return columns == null ? null : columns.getValue(rows.get(row), column);
    }

    /**
     * Every column of the row, one "title: value" paragraph each.
     */
    @NotNull
    String describe(int row) {
      StringBuilder text = new StringBuilder();
      for (int column = 0; column < getColumnCount(); column++) {
        Object value = getValueAt(row, column);
        // A null value leaves the text after the colon empty: a column titled Name with no value
        // gives "Name: " and a newline.
        text.append(getColumnName(column)).append(": ").append(value != null ? value : "").append("\n");
      }
      return text.toString();
    }
  }
}
