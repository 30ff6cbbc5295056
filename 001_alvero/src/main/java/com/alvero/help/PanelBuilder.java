package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lays components out in a grid of a fixed number of columns, filling each row from the left and
 * wrapping to the next one. Cells can be adjusted until the panel is built.
 */
public final class PanelBuilder {
  private final int columns;
  private final int gap;
  @NotNull
  private final ArrayList<@Nullable Cell> cells = new ArrayList<>();

  public PanelBuilder() {
    this(1);
  }

  public PanelBuilder(int columns) {
    this(columns, 0);
  }

  /**
   * @param gap horizontal space between neighbouring cells of a row
   */
  public PanelBuilder(int columns, int gap) {
    this.columns = columns;
    this.gap = gap;
  }

  /**
   * The component in the next cell.
   */
  @NotNull
  public Cell add(@NotNull JComponent component) {
    return addCell(new Cell(component, false));
  }

  /**
   * The component on a row of its own, stretched across all columns.
   */
  @NotNull
  public Cell addRow(@NotNull JComponent component) {
    Cell cell = addCell(new Cell(component, true));
    cell.constraints.fill = GridBagConstraints.HORIZONTAL;
    cell.constraints.weightx = 1;
    return cell;
  }

  /**
   * The component in the next cell, stretched over the free width and height; a caller that wants
   * the width only sets its fill.
   */
  @NotNull
  public Cell addStretched(@NotNull JComponent component) {
    return addFilled(component);
  }

  /**
   * The component in the next cell, taking the free width and height.
   */
  @NotNull
  public Cell addFilled(@NotNull JComponent component) {
    Cell cell = add(component);
    cell.constraints.fill = GridBagConstraints.BOTH;
    cell.constraints.weightx = 1;
    cell.constraints.weighty = 1;
    return cell;
  }

  /**
   * The text, which may have several lines, on a row of its own.
   */
  @NotNull
  public Cell addText(@NotNull String text) {
    return addCell(new Cell(ComponentUtils.createMultilineLabel(text), true));
  }

  /**
   * A label with the text in the next cell.
   */
  @NotNull
  public Cell addCaption(@NotNull String text) {
    return add(new JLabel(text));
  }

  /**
   * An empty cell that takes the free width of the row.
   */
  @NotNull
  public Cell addGlue() {
    Cell cell = add(createEmpty());
    cell.constraints.weightx = 1;
    return cell;
  }

  /**
   * An empty row that takes the free height, keeping the rows above at the top.
   */
  @NotNull
  public Cell addFiller() {
    Cell cell = addCell(new Cell(createEmpty(), true));
    cell.constraints.fill = GridBagConstraints.BOTH;
    cell.constraints.weighty = 1;
    return cell;
  }

  /**
   * An empty row one text line high.
   */
  @NotNull
  public Cell addSpacer() {
    return addCell(new Cell(new JLabel(" "), true));
  }

  /**
   * The next cell starts a row.
   */
  public void newLine() {
    cells.add(null);
  }

  @NotNull
  public JPanel build() {
    JPanel panel = new JPanel();
    buildInto(panel);
    return panel;
  }

  /**
   * Gives the target a grid layout and adds the cells to it.
   */
  public void buildInto(@NotNull JComponent target) {
    target.setLayout(new GridBagLayout());
    int x = 0;
    int y = 0;
    for (Cell cell : cells) {
      if (cell == null || cell.wholeRow) {
        if (x > 0) {
          x = 0;
          y++;
        }
        if (cell == null) {
          continue;
        }
      }
      int span = cell.wholeRow ? columns : Math.min(cell.columns, columns);
      if (x + span > columns) {
        x = 0;
        y++;
      }
      GridBagConstraints constraints = (GridBagConstraints) cell.constraints.clone();
      constraints.gridx = x;
      constraints.gridy = y;
      constraints.gridwidth = span;
      if (x > 0) {
        constraints.insets.left += gap;
      }
      target.add(cell.component, constraints);
      x += span;
      if (x >= columns) {
        x = 0;
        y++;
      }
    }
  }

  @NotNull
  private Cell addCell(@NotNull Cell cell) {
    cells.add(cell);
    return cell;
  }

  @NotNull
  private static JComponent createEmpty() {
    JPanel empty = new JPanel();
    empty.setOpaque(false);
    return empty;
  }

  /**
   * One added component and how it sits in its cell.
   */
  public static final class Cell {
    @NotNull
    public final Insets insets = new Insets(0, 0, 0, 0);
    @NotNull
    private final JComponent component;
    private final boolean wholeRow;
    @NotNull
    private final GridBagConstraints constraints = new GridBagConstraints();
    private int columns = 1;

    private Cell(@NotNull JComponent component, boolean wholeRow) {
      this.component = component;
      this.wholeRow = wholeRow;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.insets = insets;
    }

    /**
     * Space above the component.
     */
    @NotNull
    public Cell setGap(int gap) {
      insets.top = gap;
      return this;
    }

    /**
     * Space below the component.
     */
    @NotNull
    public Cell setBottomGap(int gap) {
      insets.bottom = gap;
      return this;
    }

    /**
     * Space on the left of the component.
     */
    @NotNull
    public Cell setIndent(int indent) {
      insets.left = indent;
      return this;
    }

    /**
     * The same space on all sides of the component.
     */
    @NotNull
    public Cell setPadding(int padding) {
      insets.set(padding, padding, padding, padding);
      return this;
    }

    /**
     * How many columns the cell spans.
     */
    @NotNull
    public Cell setColumns(int columns) {
      this.columns = columns;
      return this;
    }

    @NotNull
    public Cell fill(@NotNull FillMode fill) {
      constraints.fill = fill.value;
      return this;
    }
  }
}
