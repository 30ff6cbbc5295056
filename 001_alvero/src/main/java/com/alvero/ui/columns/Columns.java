/*
 * Builds the column definitions that method-row tables share: a name column sorted and labelled by
 * the method's full name, plain object-count and byte-size columns, and two right-aligned percent
 * columns. Each factory call returns a new ColumnBuilder, so a caller can set more on it before
 * use.
 */
package com.alvero.ui.columns;

import com.alvero.ae.calltree.SourcePoint;
import com.alvero.annotations.NotNull;
import com.alvero.help.CellRenderer;
import com.alvero.help.IconRegistry;
import com.alvero.ui.tree.ChangeEvent;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.ui.tree.ColumnKind;

import java.util.Comparator;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The columns of method rows: the method, and counts and sizes with their share in percent.
 */
public final class Columns {
    private Columns() {
    }

    @NotNull
    public static <T extends SourcePoint> ColumnBuilder<T> nameColumn(@NotNull IconRegistry icons) {
        // Rows are sorted by the same full-name text that the cell shows, so they appear in
        // alphabetical order.
        return new ColumnBuilder<T>("Method", Comparator.comparing((T row) -> row.method.getFullName()), new CellRenderer<T>() {
            @Override
            protected void render(@NotNull ChangeEvent<? extends T> event) {
                // Enabled methods get the non-filtered icon and all others get the filtered one.
                // The icon is appended before the name.
                appendIcon(event.value.method.isEnabled() ? icons.nonFilteredMethodIcon : icons.filteredMethodIcon);
                appendText(event.value.method.getFullName());
            }
        });
    }

    @NotNull
    public static <T> ColumnBuilder<T> countPercentColumn() {
        return percentColumn("Share of objects");
    }

    @NotNull
    public static <T> ColumnBuilder<T> sizePercentColumn() {
        return percentColumn("Share of size");
    }

    @NotNull
    public static <T> ColumnBuilder<T> countColumn() {
        return ColumnBuilder.<T>create("Objects").description("Number of objects allocated");
    }

    @NotNull
    public static <T> ColumnBuilder<T> sizeColumn() {
        return ColumnBuilder.<T>create("Size").description("Bytes allocated");
    }

    /**
     * Values in thousandths shown as percent.
     */
    @NotNull
    private static <T> ColumnBuilder<T> percentColumn(@NotNull String description) {
        // The cell value is read as thousandths of the whole. A Long of 1234 is divided by 10.0
        // and shown as "123.4 %". Any other value, including null, leaves the cell empty. The
        // width is fixed at 80.
        return ColumnBuilder.<T>create("%").description(description).withWidth(80).renderer(new DefaultTableCellRenderer() {
            @Override
            protected void setValue(Object value) {
                setHorizontalAlignment(SwingConstants.RIGHT);
                setText(value instanceof Long share ? String.format("%.1f %%", share / 10.0) : "");
            }
        });
    }
}
