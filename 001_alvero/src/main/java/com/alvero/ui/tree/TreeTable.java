/*
 * Shows a TreeModelBase as a flat JTable whose rows are the expanded part of the tree, in
 * depth-first order. rebuild walks the model's filtered and sorted nodes and records a Row of node
 * and depth for each node whose ancestors are all expanded; RowsModel hands that list to JTable,
 * and toggle splices rows in or out without a full rebuild. Expansion lives in expandedKeys and
 * the selection is carried across rebuilds, both by TreeModelBase.getKey. Cells are painted by
 * filling the column's DataProvider through a ChangeEvent and returning its StyledCell, with a
 * HandleBorder giving model column 0 its indent and expand icon. Sort order, column visibility and
 * widths can be kept in Settings as a string such as "2:1|1:400,0:80,1:120".
 */
package com.alvero.ui.tree;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.export.ColumnFactory;
import com.alvero.help.table.Sorter;
import com.alvero.settings.Settings;
import com.alvero.ui.StyledCell;
import com.alvero.ui.table.DataProvider;
import com.alvero.ui.table.ItemQuery;
import com.alvero.util.logging.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A table whose first column shows the nodes of a TreeModelBase as a tree. Expanded nodes and the
 * selection are remembered by node key, so they survive reload. Clicking a column header sorts the
 * rows by that column; a click on a link in a cell calls the column's provider.
 */
public class TreeTable<T> extends JTable {
  /**
   * Width of one indent level; a row's expand handle sits in the last HANDLE_WIDTH pixels of its
   * indent.
   */
  private static final int HANDLE_WIDTH = 16;

  @NotNull private TreeModelBase<T> treeModel;
  @NotNull private ColumnList<T> columns;
  /**
   * Indexed by model column and holds hidden columns too; the column model holds only the visible
   * ones.
   */
  @NotNull private TableColumn[] tableColumns = new TableColumn[0];
  @NotNull private ColumnFactory columnFactory;
  /**
   * The flattened visible tree; RowsModel reports exactly this list, so JTable row indices index
   * straight into it.
   */
  @NotNull private final ArrayList<Row<T>> rows = new ArrayList<>();
  /**
   * Keys rather than nodes, so expansion survives a reload in which the model hands out new node
   * objects.
   */
  @NotNull private final HashSet<Object> expandedKeys = new HashSet<>();
  @NotNull private final ArrayList<Runnable> selectionListeners = new ArrayList<>();
  @NotNull private final RowsModel rowsModel = new RowsModel();
  @NotNull private final StyledCell plainCell = new StyledCell();
  /**
   * The one renderer shared by every column that has no renderer of its own.
   */
  @NotNull private final TableCellRenderer cellPainter = this::paintCell;
  /**
   * The cell that the latest fill produced; paintCell reads it right after calling fill.
   */
  @NotNull private StyledCell lastCell = plainCell;
  @NotNull private final TreeModelBase.Listener modelListener = new TreeModelBase.Listener() {
    @Override
    public void treeReloaded() {
      rebuild();
    }

    @Override
    public void nodeChanged(@NotNull Object node) {
      for (int i = 0; i < rows.size(); i++) {
        // Compared by identity, and every row holding the node is repainted, not only the first.
        if (rows.get(i).node == node) {
          rowsModel.fireTableRowsUpdated(i, i);
        }
      }
    }
  };
  /**
   * When it returns true the activation is consumed; otherwise Enter or a double click toggles the
   * row.
   */
  @Nullable private Predicate<? super TreeTable<T>> activateAction;
  @Nullable private String emptyText;
  @Nullable private Icon expandedIcon = UIManager.getIcon("Tree.expandedIcon");
  @Nullable private Icon collapsedIcon = UIManager.getIcon("Tree.collapsedIcon");
  @NotNull private TreeTableMode mode = TreeTableMode.DEFAULT;
  private boolean rootVisible = true;
  private boolean selectFirst;
  private boolean sortable = true;
  /**
   * Set while rebuild restores the selection, so the selection listener stays quiet and rebuild
   * notifies selection listeners just once at its end.
   */
  private boolean rebuilding;
  @Nullable private Settings settings;
  @Nullable private String settingsKey;

  private static final class Row<T> {
    @NotNull final T node;
    final int depth;

    Row(@NotNull T node, int depth) {
      this.node = node;
      this.depth = depth;
    }
  }

  public TreeTable(@NotNull TreeModelBase<T> model, @NotNull ColumnList<T> columns,
                   @Nullable Sorter<? super T> filter, @NotNull ColumnFactory columnFactory) {
    this.treeModel = model;
    this.columns = columns;
    this.columnFactory = columnFactory;
    if (filter != null) {
      model.setFilter(filter);
    }
    // Without this, the structure change fired by createColumns would make JTable replace the
    // hand-built columns with default ones.
    setAutoCreateColumnsFromModel(false);
    // rowsModel must be installed before createColumns, which fires a structure change on it.
    setModel(rowsModel);
    setFillsViewportHeight(true);
    // At least 18 pixels; a font 15 pixels high gives 19.
    setRowHeight(Math.max(18, getFontMetrics(getFont()).getHeight() + 4));
    createColumns();
    model.addListener(modelListener);
    installListeners();
    // The model listener is attached before the first rebuild, so a reload from then on rebuilds
    // the rows.
    rebuild();
  }

  @NotNull
  public TreeModelBase<T> getTreeModel() {
    return treeModel;
  }

  @NotNull
  public ColumnList<T> getColumns() {
    return columns;
  }

  /**
   * Shows another model (and its columns); expansion and selection keys carry over.
   */
  public void setModel(@NotNull TreeModelBase<T> model, @NotNull ColumnList<T> columns) {
    // Selection is captured before createColumns, whose structure change makes JTable clear the
    // selection.
    int[] selected = getSelectedRows();
    int lead = getSelectionModel().getLeadSelectionIndex();
    treeModel.removeListener(modelListener);
    treeModel = model;
    this.columns = columns;
    model.addListener(modelListener);
    createColumns();
    ListSelectionModel selection = getSelectionModel();
    selection.setValueIsAdjusting(true);
    // The old row indices still match the unchanged rows list, so rebuild turns them into keys and
    // reselects rows of the new model with equal keys.
    for (int row : selected) {
      selection.addSelectionInterval(row, row);
    }
    // Added last so the old lead row becomes the lead again.
    if (lead >= 0 && lead < rows.size() && selection.isSelectedIndex(lead)) {
      selection.addSelectionInterval(lead, lead);
    }
    rebuild();
  }

  /**
   * The model when it is a query, else null.
   */
  @Nullable
  public ItemQuery getQuery() {
    return treeModel instanceof ItemQuery query ? query : null;
  }

  public void reload() {
    treeModel.reload();
  }

  public void setFilter(@Nullable Sorter<? super T> filter) {
    treeModel.setFilter(filter);
    // The model applies its filter only when nodes are read, so the rows must be rebuilt to drop
    // or bring back filtered nodes.
    rebuild();
  }

  @NotNull
  public ColumnBuilder<T> getColumn(int index) {
    return columns.getColumn(index);
  }

  public void setColumnVisible(int index, boolean visible) {
    // The flag is set first, so the count below reflects the new state and the loop over earlier
    // columns leaves this one out.
    columns.getColumn(index).visible = visible;
    TableColumnModel columnModel = getColumnModel();
    TableColumn column = tableColumns[index];
    // Current view position of the column, or -1 when it is hidden.
    int position = -1;
    for (int i = 0; i < columnModel.getColumnCount(); i++) {
      if (columnModel.getColumn(i) == column) {
        position = i;
      }
    }
    if (visible && position < 0) {
      columnModel.addColumn(column);
      // New position is the number of visible columns before it in model order; with 0 and 3 shown
      // and 2 being shown, target is 1, between them.
      int target = 0;
      for (int i = 0; i < index; i++) {
        if (columns.getColumn(i).visible) {
          target++;
        }
      }
      // Appended then moved; Math.min keeps the target in range when the columns have been
      // reordered by the user.
      columnModel.moveColumn(columnModel.getColumnCount() - 1, Math.min(target, columnModel.getColumnCount() - 1));
    } else if (!visible && position >= 0) {
      columnModel.removeColumn(column);
    }
    saveState();
  }

  @NotNull
  public ColumnFactory getColumnFactory() {
    return columnFactory;
  }

  public void setColumnFactory(@NotNull ColumnFactory columnFactory) {
    this.columnFactory = columnFactory;
  }

  /**
   * Whether top-level rows get an expand handle; without it the table reads as a flat list.
   */
  public void setRootVisible(boolean rootVisible) {
    this.rootVisible = rootVisible;
    repaint();
  }

  public void setCollapsedIcon(@Nullable Icon icon) {
    collapsedIcon = icon;
    repaint();
  }

  public void setExpandedIcon(@Nullable Icon icon) {
    expandedIcon = icon;
    repaint();
  }

  public void setMode(@NotNull TreeTableMode mode) {
    this.mode = mode;
  }


  @Nullable
  public T getSelectedItem() {
    int row = getSelectedRow();
    // With several rows selected this is the first selected row's node.
    return row < 0 ? null : rows.get(row).node;
  }

  /**
   * The model's value of the selected node.
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public <V> V getSelectedValue() {
    T node = getSelectedItem();
    return node == null ? null : (V) treeModel.getNodeValue(node);
  }

  @Nullable
  public T getLeadItem() {
    int lead = getSelectionModel().getLeadSelectionIndex();
    // Null unless the lead row is itself selected; rebuild uses it to bring back the lead.
    return lead >= 0 && lead < rows.size() && isRowSelected(lead) ? rows.get(lead).node : null;
  }

  @NotNull
  public ArrayList<T> getSelectedItems() {
    ArrayList<T> items = new ArrayList<>();
    for (int row : getSelectedRows()) {
      items.add(rows.get(row).node);
    }
    return items;
  }

  /**
   * Selects node, expanding its parents, and scrolls to it.
   */
  public void select(@NotNull T node) {
    // reveal runs first so the node has a row; if it still has none, as when filtered out, indexOf
    // gives -1 and selectRow does nothing.
    reveal(node);
    selectRow(indexOf(node));
  }

  public void deselect(@NotNull T node) {
    int row = indexOf(node);
    if (row >= 0) {
      removeRowSelectionInterval(row, row);
    }
  }

  public void selectRow(int row) {
    if (row >= 0 && row < rows.size()) {
      // Out-of-range rows, -1 included, are ignored.
      setRowSelectionInterval(row, row);
      scrollRectToVisible(getCellRect(row, 0, true));
    }
  }

  /**
   * listener runs after each change of the selection, once per reload at most.
   */
  public void addSelectionListener(@NotNull Runnable listener) {
    selectionListeners.add(listener);
  }


  /**
   * Expands node and its descendants depth levels down.
   */
  public void expand(@NotNull T node, int depth) {
    reveal(node);
    // Depth counts the node's own level: 1 expands only node, 2 also its children, so
    // grandchildren show collapsed.
    markExpanded(node, Math.min(depth, TreeLimits.MAX_DEPTH));
    rebuild();
  }

  public void expandAll() {
    // Walks the whole tree through childrenOf, fetching and caching every node's children in the
    // model down to MAX_DEPTH levels.
    for (T node : treeModel.getNodes()) {
      markExpanded(node, TreeLimits.MAX_DEPTH);
    }
    rebuild();
  }

  public void collapseAll() {
    expandedKeys.clear();
    rebuild();
  }


  void setEmptyText(@Nullable String emptyText) {
    this.emptyText = emptyText;
  }

  void setActivateAction(@Nullable Predicate<? super TreeTable<T>> activateAction) {
    this.activateAction = activateAction;
  }

  void setSelectFirst(boolean selectFirst) {
    this.selectFirst = selectFirst;
    // Applies at once when nothing is selected yet; later rebuilds fall back to row 0 as well.
    if (selectFirst && getSelectedRow() < 0) {
      selectRow(0);
    }
  }

  void setSortable(boolean sortable) {
    this.sortable = sortable;
  }

  /**
   * Keeps the sort order, the visible columns and their widths in settings under key.
   */
  void persistIn(@NotNull Settings settings, @NotNull String key) {
    // State is restored before settings is assigned, so the saveState calls that setColumnVisible
    // makes during the restore return early.
    String state = settings.get("table." + key);
    if (state != null) {
      restoreState(state);
    }
    this.settings = settings;
    this.settingsKey = "table." + key;
  }

  private void restoreState(@NotNull String state) {
    // The -1 limit keeps empty trailing parts; part 0 is "index:descending", part 1 the
    // comma-separated "visible:width" of each model column.
    String[] parts = state.split("\\|", -1);
    String[] sort = parts[0].split(":");
    String[] widths = parts.length > 1 ? parts[1].split(",") : new String[0];
    try {
      int sortIndex = Integer.parseInt(sort[0]);
      // saveState writes -1 when no column sorts; the range check skips it and any index past the
      // current columns.
      if (sortIndex >= 0 && sortIndex < columns.getColumnCount()) {
        // Descending only when the second field is exactly "1".
        treeModel.setSorting(columns.getColumn(sortIndex), sort.length > 1 && sort[1].equals("1"));
      }
      for (int i = 0; i < widths.length && i < tableColumns.length; i++) {
        String[] column = widths[i].split(":");
        setColumnVisible(i, column[0].equals("1"));
        tableColumns[i].setPreferredWidth(Integer.parseInt(column[1]));
      }
    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
      Log.warn("Bad table state: " + state, e);
    }
    rebuild();
  }

  private void saveState() {
    if (settings == null || settingsKey == null) {
      return;
    }
    StringBuilder state = new StringBuilder();
    ColumnBuilder<?> sortColumn = treeModel.getSortColumn();
    state.append(sortColumn != null ? columns.indexOf(sortColumn) : -1).append(':').append(treeModel.isDescending() ? 1 : 0);
    for (int i = 0; i < tableColumns.length; i++) {
      state.append(i == 0 ? '|' : ',').append(columns.getColumn(i).visible ? 1 : 0).append(':')
          .append(getWidth() > 0 ? tableColumns[i].getWidth() : tableColumns[i].getPreferredWidth());
    }
    settings.put(settingsKey, state.toString());
  }

  void installColumnChooser() {
    // Listens on both press and release because the platform decides which of them is the popup
    // trigger.
    getTableHeader().addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(@NotNull MouseEvent e) {
        showChooser(e);
      }

      @Override
      public void mouseReleased(@NotNull MouseEvent e) {
        showChooser(e);
      }
    });
  }

  private void showChooser(@NotNull MouseEvent e) {
    if (!e.isPopupTrigger()) {
      return;
    }
    JPopupMenu menu = new JPopupMenu();
    // Starts at 1, so the tree column cannot be hidden from the menu.
    for (int i = 1; i < columns.getColumnCount(); i++) {
      int index = i;
      JCheckBoxMenuItem item = new JCheckBoxMenuItem(columns.getColumn(i).title, columns.getColumn(i).visible);
      item.addActionListener(event -> setColumnVisible(index, item.isSelected()));
      menu.add(item);
    }
    menu.show(getTableHeader(), e.getX(), e.getY());
  }


  @Override
  public String getToolTipText(@NotNull MouseEvent e) {
    Point point = e.getPoint();
    int row = rowAtPoint(point);
    int column = columnAtPoint(point);
    if (row < 0 || column < 0) {
      return null;
    }
    // Columns are looked up by model index since the user may have moved them.
    int modelColumn = convertColumnIndexToModel(column);
    ColumnBuilder<T> builder = columns.getColumn(modelColumn);
    // Columns with their own Swing renderer get JTable's default tooltip handling.
    if (builder.provider == null || builder.renderer != null) {
      return super.getToolTipText(e);
    }
    Rectangle rect = getCellRect(row, column, false);
    // interactive lets the provider set a tooltip; the bounds lay the cell out so getLinkAt can
    // hit-test.
    ChangeEvent<T> event = fill(row, modelColumn, isRowSelected(row), true, rect);
    String link = builder.provider.getCell().getLinkAt(point.x - rect.x);
    // The link under the pointer wins; a null or empty link falls back to the provider's tooltip.
    return link != null && !link.isEmpty() ? link : event.tooltip;
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (rows.isEmpty() && emptyText != null) {
      FontMetrics fm = g.getFontMetrics(getFont());
      g.setColor(Color.GRAY);
      g.setFont(getFont());
      // Drawn only for an empty table, in the top-left corner below one font ascent.
      g.drawString(emptyText, 10, 5 + fm.getAscent());
    }
  }

  @Override
  @NotNull
  public Component prepareRenderer(@NotNull TableCellRenderer renderer, int row, int column) {
    // Applied after the renderer ran, so custom renderers in the tree column get the indent too.
    Component c = super.prepareRenderer(renderer, row, column);
    indent(c, row, convertColumnIndexToModel(column));
    return c;
  }

  @Override
  @NotNull
  public Component prepareEditor(@NotNull TableCellEditor editor, int row, int column) {
    // The editor of a tree-column cell keeps the same indent as the painted cell.
    Component c = super.prepareEditor(editor, row, column);
    indent(c, row, convertColumnIndexToModel(column));
    return c;
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    int modelColumn = convertColumnIndexToModel(column);
    // A cell is editable only when the column has an editor and the model allows it for that node.
    return columns.getColumn(modelColumn).editor != null && treeModel.canSelect(rows.get(row).node, modelColumn);
  }

  @Override
  public void setValueAt(@Nullable Object value, int row, int column) {
    // The table keeps no values; the edit goes straight to the model.
    treeModel.setNodeValue(rows.get(row).node, convertColumnIndexToModel(column), value);
  }

  /**
   * How deep the row's node lies in the tree: 0 for the model's top nodes.
   */
  public int getRowDepth(int row) {
    return rows.get(row).depth;
  }

  /**
   * The plain text of a cell, or the key its provider gives for it.
   */
  @NotNull
  public String getCellText(int row, int modelColumn) {
    DataProvider<? super T> provider = columns.getColumn(modelColumn).provider;
    if (provider == null) {
      return String.valueOf(rows.get(row).node);
    }
    // collectKeys asks the provider for a textKey; the cell is not interactive and not selected.
    ChangeEvent<T> event = new ChangeEvent<>(rows.get(row).node, false, false, true);
    provider.fill(event);
    // A key the provider sets wins over the text it rendered.
    return event.textKey != null ? event.textKey : provider.getCell().getText();
  }

  /**
   * The tree column's cells get an indent by depth, with the expand handle in it.
   */
  private void indent(@NotNull Component c, int row, int modelColumn) {
    if (!(c instanceof JComponent component)) {
      return;
    }
    // Renderer components may be shared between columns, so a HandleBorder left from the tree
    // column is removed elsewhere while other borders stay.
    if (modelColumn == 0) {
      Row<T> r = rows.get(row);
      component.setBorder(new HandleBorder(indentOf(r), handleOf(r)));
    } else if (component.getBorder() instanceof HandleBorder) {
      component.setBorder(null);
    }
  }

  /**
   * Only a left inset; the handle icon is centred in the last HANDLE_WIDTH slot of the indent.
   */
  private static final class HandleBorder implements Border {
    private final int indent;
    @Nullable private final Icon handle;

    HandleBorder(int indent, @Nullable Icon handle) {
      this.indent = indent;
      this.handle = handle;
    }

    @Override
    public void paintBorder(@NotNull Component c, @NotNull Graphics g, int x, int y, int width, int height) {
      if (handle != null) {
        // Indent 32 and a 9-pixel icon give x + 32 - 12, so the icon spans x+20 to x+29 inside the
        // slot from x+16 to x+32.
        handle.paintIcon(c, g, x + indent - (HANDLE_WIDTH + handle.getIconWidth()) / 2,
                         y + (height - handle.getIconHeight()) / 2);
      }
    }

    @Override
    @NotNull
    public Insets getBorderInsets(@NotNull Component c) {
      return new Insets(0, indent, 0, 0);
    }

    @Override
    public boolean isBorderOpaque() {
      return false;
    }
  }

  @NotNull
  private Component paintCell(@NotNull JTable table, @Nullable Object value, boolean selected, boolean focused,
                              int row, int column) {
    // JTable's value argument is ignored; fill builds the cell from the row's node.
    fill(row, convertColumnIndexToModel(column), selected, false, null);
    StyledCell cell = lastCell;
    // Colours are set on every call because the same cell object serves all rows.
    cell.setBackground(selected ? getSelectionBackground() : getBackground());
    cell.setSelected(selected, getSelectionForeground());
    return cell;
  }

  /**
   * Fills the cell of row and modelColumn; with bounds, lays it out there for hit tests.
   */
  @NotNull
  private ChangeEvent<T> fill(int row, int modelColumn, boolean selected, boolean interactive,
                              @Nullable Rectangle bounds) {
    Row<T> r = rows.get(row);
    ChangeEvent<T> event = new ChangeEvent<>(r.node, selected, interactive, false);
    // Providers hand back a reused cell, so each fill must be used before the next.
    DataProvider<? super T> provider = columns.getColumn(modelColumn).provider;
    StyledCell cell;
    if (provider != null) {
      provider.fill(event);
      cell = provider.getCell();
      cell.setRightAligned(provider.getAlignment() == DataProvider.Alignment.RIGHT);
    } else {
      cell = plainCell;
      // Cleared first, as plainCell keeps text from the previous cell it showed.
      cell.reset();
      cell.appendText(String.valueOf(r.node));
    }
    indent(cell, row, modelColumn);
    cell.setFont(getFont());
    cell.setForeground(getForeground());
    if (bounds != null) {
      // Placed at the origin, so hit tests take x relative to the cell's left edge.
      cell.setBounds(0, 0, bounds.width, bounds.height);
    }
    lastCell = cell;
    return event;
  }

  private int levelOf(@NotNull Row<T> row) {
    // With the root hidden, top rows get level -1 and their children level 0.
    return rootVisible ? row.depth : row.depth - 1;
  }

  private int indentOf(@NotNull Row<T> row) {
    // Depth 0 with root visible gives 16; with it hidden, max(0, 0) gives 0; depth 2 with root
    // visible gives 48.
    return Math.max(0, levelOf(row) + 1) * HANDLE_WIDTH;
  }

  @Nullable
  private Icon handleOf(@NotNull Row<T> row) {
    // No handle at level -1 or for a leaf; asking for children fetches and caches them in the
    // model.
    if (levelOf(row) < 0 || treeModel.childrenOf(row.node).length == 0) {
      return null;
    }
    return isExpanded(row.node) ? expandedIcon : collapsedIcon;
  }


  @NotNull
  private Object key(@NotNull T node) {
    return treeModel.getKey(node);
  }

  private boolean isExpanded(@NotNull T node) {
    return expandedKeys.contains(key(node));
  }

  private int indexOf(@NotNull T node) {
    Object key = key(node);
    for (int i = 0; i < rows.size(); i++) {
      T n = rows.get(i).node;
      // Identity is tried before key equality; the scan is linear in the row count.
      if (n == node || key(n).equals(key)) {
        return i;
      }
    }
    return -1;
  }

  private void reveal(@NotNull T node) {
    boolean changed = false;
    // Follows the model's parent map, which only knows parents of nodes fetched through
    // childrenOf.
    for (T parent = treeModel.getParent(node); parent != null; parent = treeModel.getParent(parent)) {
      changed |= expandedKeys.add(key(parent));
    }
    // Rebuilds only when an ancestor was newly expanded.
    if (changed) {
      rebuild();
    }
  }

  private void markExpanded(@NotNull T node, int depth) {
    if (depth <= 0) {
      return;
    }
    expandedKeys.add(key(node));
    for (T child : treeModel.childrenOf(node)) {
      markExpanded(child, depth - 1);
    }
  }

  private void collectRows(@NotNull T node, int depth, @NotNull ArrayList<Row<T>> into) {
    into.add(new Row<>(node, depth));
    // Rows stop at MAX_DEPTH even where deeper nodes are marked expanded.
    if (depth < TreeLimits.MAX_DEPTH && isExpanded(node)) {
      for (T child : treeModel.childrenOf(node)) {
        collectRows(child, depth + 1, into);
      }
    }
  }

  /**
   * Builds the rows again from the model, keeping the selection of rows with the same keys.
   */
  private void rebuild() {
    // Keys are read before rows are cleared, since selected indices refer to the old rows.
    HashSet<Object> selectedKeys = new HashSet<>();
    for (int row : getSelectedRows()) {
      selectedKeys.add(key(rows.get(row).node));
    }
    T lead = getLeadItem();
    rebuilding = true;
    try {
      rows.clear();
      for (T node : treeModel.getNodes()) {
        collectRows(node, 0, rows);
      }
      // JTable clears its selection on this event, which is why selection is re-added from the
      // saved keys afterwards.
      rowsModel.fireTableDataChanged();
      ListSelectionModel selection = getSelectionModel();
      // Adjusting batches the additions into one selection change.
      selection.setValueIsAdjusting(true);
      for (int i = 0; i < rows.size(); i++) {
        if (selectedKeys.contains(key(rows.get(i).node))) {
          selection.addSelectionInterval(i, i);
        }
      }
      int leadRow = lead != null ? indexOf(lead) : -1;
      if (leadRow >= 0) {
        selection.addSelectionInterval(leadRow, leadRow);
      }
      // Only when no saved key matched a new row.
      if (selectFirst && selection.isSelectionEmpty() && !rows.isEmpty()) {
        selection.setSelectionInterval(0, 0);
      }
      selection.setValueIsAdjusting(false);
    } finally {
      rebuilding = false;
    }
    fireSelectionChanged();
    // The header shows the sort icon, which may have changed.
    getTableHeader().repaint();
  }

  /**
   * Collapse removes the run of following rows deeper than this one: a row 3 at depth 1 followed
   * by depths 2, 2, 1 loses rows 4 and 5.
   */
  private void toggle(int row) {
    Row<T> r = rows.get(row);
    if (isExpanded(r.node)) {
      // Descendants keep their keys, so expanding again restores them as they were.
      expandedKeys.remove(key(r.node));
      int end = row + 1;
      while (end < rows.size() && rows.get(end).depth > r.depth) {
        end++;
      }
      if (end > row + 1) {
        rows.subList(row + 1, end).clear();
        rowsModel.fireTableRowsDeleted(row + 1, end - 1);
      }
    } else if (treeModel.childrenOf(r.node).length > 0) {
      expandedKeys.add(key(r.node));
      ArrayList<Row<T>> added = new ArrayList<>();
      for (T child : treeModel.childrenOf(r.node)) {
        // collectRows also adds descendants that were already expanded.
        collectRows(child, r.depth + 1, added);
      }
      rows.addAll(row + 1, added);
      rowsModel.fireTableRowsInserted(row + 1, row + added.size());
    }
    // Repaints the row so its handle icon switches.
    rowsModel.fireTableRowsUpdated(row, row);
  }

  private void activate() {
    if (activateAction != null && activateAction.test(this)) {
      return;
    }
    int row = getSelectedRow();
    if (row >= 0) {
      toggle(row);
    }
  }

  private void fireSelectionChanged() {
    for (Runnable listener : new ArrayList<>(selectionListeners)) {
      listener.run();
    }
  }


  private void createColumns() {
    TableColumnModel columnModel = getColumnModel();
    while (columnModel.getColumnCount() > 0) {
      columnModel.removeColumn(columnModel.getColumn(0));
    }
    tableColumns = new TableColumn[columns.getColumnCount()];
    for (int i = 0; i < tableColumns.length; i++) {
      ColumnBuilder<T> builder = columns.getColumn(i);
      TableColumn column = new TableColumn(i);
      column.setHeaderValue(builder.title);
      column.setCellRenderer(builder.renderer != null ? builder.renderer : cellPainter);
      column.setCellEditor(builder.editor);
      if (builder.width > 0) {
        column.setPreferredWidth(builder.width);
      } else if (builder.weight > 0) {
        column.setPreferredWidth(builder.weight * 1000);
      } else if (i == 0) {
        column.setPreferredWidth(400);
      }
      tableColumns[i] = column;
      if (builder.visible) {
        columnModel.addColumn(column);
      }
      if (builder.defaultSort && treeModel.getSortColumn() == null) {
        treeModel.setSorting(builder, i != 0);
      }
    }
    rowsModel.fireTableStructureChanged();
  }

  private void sortBy(int modelColumn) {
    ColumnBuilder<T> builder = columns.getColumn(modelColumn);
    if (!sortable || builder.comparator == null) {
      return;
    }
    // Clicking the sort column again flips the direction; a new column starts ascending for column
    // 0 and descending for the others.
    boolean descending = builder == treeModel.getSortColumn() ? !treeModel.isDescending() : modelColumn != 0;
    treeModel.setSorting(builder, descending);
    rebuild();
    saveState();
  }

  private void installListeners() {
    getSelectionModel().addListSelectionListener(e -> {
      // Changes made during rebuild are reported by rebuild itself.
      if (!e.getValueIsAdjusting() && !rebuilding) {
        fireSelectionChanged();
      }
    });
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(@NotNull MouseEvent e) {
        int row = rowAtPoint(e.getPoint());
        // Handle presses toggle on press; mouseClicked skips them so the same click does not also
        // follow a link or activate.
        if (row >= 0 && SwingUtilities.isLeftMouseButton(e) && onHandle(row, e.getX())) {
          toggle(row);
        }
      }

      @Override
      public void mouseClicked(@NotNull MouseEvent e) {
        int row = rowAtPoint(e.getPoint());
        int column = columnAtPoint(e.getPoint());
        if (row < 0 || column < 0 || !SwingUtilities.isLeftMouseButton(e) || onHandle(row, e.getX())) {
          return;
        }
        // A double click activates, a single click follows a link under the pointer.
        if (e.getClickCount() == 2) {
          activate();
        } else if (e.getClickCount() == 1) {
          followLink(row, column, e.getX());
        }
      }
    });
    bindKey(KeyEvent.VK_ENTER, "activateRow", this::activate);
    // Right only expands; Left collapses an expanded row, else moves to the parent.
    bindKey(KeyEvent.VK_RIGHT, "expandRow", () -> {
      int row = getSelectedRow();
      if (row >= 0 && !isExpanded(rows.get(row).node)) {
        toggle(row);
      }
    });
    bindKey(KeyEvent.VK_LEFT, "collapseRow", () -> {
      int row = getSelectedRow();
      if (row < 0) {
        return;
      }
      T node = rows.get(row).node;
      T parent = treeModel.getParent(node);
      if (isExpanded(node)) {
        toggle(row);
      } else if (parent != null) {
        select(parent);
      }
    });
    getTableHeader().addMouseListener(new MouseAdapter() {
      // Set on press when a resize started, so the click ending a drag-resize does not sort.
      private boolean resizing;

      @Override
      public void mousePressed(@NotNull MouseEvent e) {
        resizing = getTableHeader().getResizingColumn() != null;
      }

      @Override
      public void mouseClicked(@NotNull MouseEvent e) {
        int column = getTableHeader().columnAtPoint(e.getPoint());
        if (column >= 0 && SwingUtilities.isLeftMouseButton(e) && !resizing) {
          sortBy(convertColumnIndexToModel(column));
        }
      }

      @Override
      public void mouseReleased(@NotNull MouseEvent e) {
        if (resizing) {
          // Widths changed by dragging are stored once the drag ends.
          saveState();
        }
      }
    });
    TableCellRenderer headerRenderer = getTableHeader().getDefaultRenderer();
    // Wraps the look-and-feel header renderer, adding the sort icon and the column description as
    // tooltip.
    getTableHeader().setDefaultRenderer((table, value, selected, focused, row, column) -> {
      Component c = headerRenderer.getTableCellRendererComponent(table, value, selected, focused, row, column);
      if (c instanceof JLabel label && column >= 0) {
        ColumnBuilder<T> builder = columns.getColumn(convertColumnIndexToModel(column));
        boolean sorted = builder == treeModel.getSortColumn();
        label.setIcon(sorted ? UIManager.getIcon(treeModel.isDescending() ? "Table.descendingSortIcon" : "Table.ascendingSortIcon") : null);
        label.setToolTipText(builder.description);
      }
      return c;
    });
  }

  private void bindKey(int keyCode, @NotNull String name, @NotNull Runnable action) {
    // Bound while focus is anywhere inside the table, not only on the table itself.
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(keyCode, 0), name);
    getActionMap().put(name, new AbstractAction() {
      @Override
      public void actionPerformed(@NotNull ActionEvent e) {
        action.run();
      }
    });
  }

  private boolean onHandle(int row, int x) {
    // The handle lives in model column 0 wherever it is shown; hidden, no click hits a handle.
    int column = convertColumnIndexToView(0);
    if (column < 0) {
      return false;
    }
    Rectangle rect = getCellRect(row, column, false);
    Row<T> r = rows.get(row);
    int handleEnd = rect.x + indentOf(r);
    // At rect.x 0, depth 1 and root visible the indent is 32, so x from 16 up to 31 hits the
    // handle.
    return levelOf(r) >= 0 && x >= handleEnd - HANDLE_WIDTH && x < handleEnd;
  }

  private void followLink(int row, int column, int x) {
    int modelColumn = convertColumnIndexToModel(column);
    DataProvider<? super T> provider = columns.getColumn(modelColumn).provider;
    if (provider == null || columns.getColumn(modelColumn).renderer != null) {
      return;
    }
    Rectangle rect = getCellRect(row, column, false);
    // Lays the cell out at its real size so getLinkAt can map the click's x inside it.
    fill(row, modelColumn, isRowSelected(row), true, rect);
    if (provider.getCell().getLinkAt(x - rect.x) != null) {
      provider.fireActivate(this, rows.get(row).node);
    }
  }

  /**
   * Columns with their own renderer receive the provider's cell value as the value to paint;
   * without a provider they receive the node.
   */
  private final class RowsModel extends AbstractTableModel {
    @Override
    public int getRowCount() {
      return rows.size();
    }

    @Override
    public int getColumnCount() {
      return columns.getColumnCount();
    }

    @Override
    @NotNull
    public String getColumnName(int column) {
      return columns.getColumn(column).title;
    }

    @Override
    @Nullable
    public Object getValueAt(int row, int column) {
      T node = rows.get(row).node;
      DataProvider<? super T> provider = columns.getColumn(column).provider;
      return provider != null ? provider.getCellValue(node) : node;
    }
  }
}
