/*
 * Collects a field name and a value range from history combo boxes. On OK it parses the texts into
 * a ValueRange, which callers then read from the public fields. Until OK succeeds those fields
 * hold an empty name and a range that is not valid. ValueRange.parse turns text into a Boolean,
 * Character, Long or Double. Every comparison converts the bounds to double, so false and true
 * count as 0 and 1 and a character counts as its code. contains tests a raw value from a snapshot
 * against the bounds.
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
 * Asks for a primitive field's name and a value or a range of values: a number, true or false, or a
 * character in single quotes.
 */
public final class FieldValueDialog extends DialogPanel {
    @NotNull
    private final HistoryComboBox nameBox;
    @NotNull
    private final HistoryComboBox lowBox;
    @NotNull
    private final HistoryComboBox highBox;
    @Nullable
    private final JCheckBox restrictBox;
    @NotNull
    public ValueRange valueRange = new ValueRange(null, null);
    @NotNull
    public String fieldName = "";

    /**
     * @param restrictOffered whether the search may be restricted to the selected objects
     * @param fieldName       the field name it starts with, null for the last one entered
     */
    public FieldValueDialog(boolean restrictOffered, @Nullable String fieldName, @NotNull Settings settings) {
        History history = new History(settings);
        nameBox = new HistoryComboBox(history.get("field-value.name"), fieldName);
        lowBox = new HistoryComboBox(history.get("field-value.low"), null);
        highBox = new HistoryComboBox(history.get("field-value.high"), "");
        // The checkbox exists only when restriction is offered, and it starts checked.
        restrictBox = restrictOffered ? new JCheckBox("Search in selected objects only", true) : null;

        PanelBuilder panel = new PanelBuilder(2);
        panel.add(new JLabel("Field name:"));
        panel.addStretched(nameBox);
        panel.add(new JLabel("Value:"));
        panel.addStretched(lowBox);
        panel.add(new JLabel("Up to value (optional):"));
        panel.addStretched(highBox);
        if (restrictBox != null) panel.addRow(restrictBox);
        add(panel.build(), BorderLayout.CENTER);
        setFocusComponent(nameBox);
        getOkAction().setTitle("Find");
    }

    public boolean isRestrictToSelection() {
        // Without the checkbox the answer is always false.
        return restrictBox != null && restrictBox.isSelected();
    }

    @Override
    public void onOk() {
        String name = nameBox.getText();
        if (name.isEmpty()) throw new SnapshotException("Enter the field name");
        Object low = ValueRange.parse(lowBox.getText());
        String highText = highBox.getText();
        // An empty upper text gives a single-value range: "5" with "" becomes 5..5.
        Object high = highText.isEmpty() ? low : ValueRange.parse(highText);
        ValueRange range = new ValueRange(low, high);
        // Bounds of mixed types are compared as doubles. 10 to 3 is rejected, while 'a' (97) to
        // 100 passes.
        if (!range.isValid()) throw new SnapshotException("The first value must not be greater than the second one");
        // The results are assigned only after every check has passed, so a rejected entry leaves
        // the earlier values untouched.
        fieldName = name;
        valueRange = range;
        super.onOk();
    }

    /**
     * Values from lowValue to highValue, both included: Long, Double, Boolean or Character.
     */
    public static final class ValueRange {
        @Nullable
        public final Object lowValue;
        @Nullable
        public final Object highValue;

        public ValueRange(@Nullable Object lowValue, @Nullable Object highValue) {
            this.lowValue = lowValue;
            this.highValue = highValue;
        }

        public boolean isValid() {
            // Either bound is null only in the initial range, so that range is never valid.
            return lowValue != null && highValue != null && toDouble(lowValue) <= toDouble(highValue);
        }

        /**
         * Whether a value read from a snapshot lies in the range; float and double values come as
         * their raw bits.
         */
        public boolean contains(char type, long bits) {
            if (lowValue == null || highValue == null) return false;
            // For 'F' the low 32 bits are the float's bits, and for 'D' all 64 bits are the
            // double's. Any other type uses the long itself as the number, so a stored 1 matches a
            // range from true to true.
            double value = type == 'F' ? Float.intBitsToFloat((int) bits) : type == 'D' ? Double.longBitsToDouble(bits) : bits;
            return toDouble(lowValue) <= value && value <= toDouble(highValue);
        }

        @NotNull
        static Object parse(@NotNull String text) {
            // Only lower-case true and false become booleans. "True" falls through to number
            // parsing and is rejected.
            if (text.equals("true") || text.equals("false")) return Boolean.valueOf(text);
            // Exactly one character must sit between the quotes: "'x'" gives 'x'. Texts like "''"
            // or "'ab'" fall through and fail as numbers.
            if (text.length() == 3 && text.charAt(0) == '\'' && text.charAt(2) == '\'') return text.charAt(1);
            try {
                // Long is tried first so that whole numbers stay exact. "1.5" or "1e3" fail here
                // and become a Double.
                return Long.valueOf(text);
            } catch (NumberFormatException e) {
                try {
                    return Double.valueOf(text);
                } catch (NumberFormatException e2) {
                    throw new SnapshotException("Invalid value: " + text + "\nEnter a number, true, false or a character in single quotes");
                }
            }
        }

        private static double toDouble(@NotNull Object value) {
            if (value instanceof Boolean flag) return flag ? 1 : 0;
            if (value instanceof Character c) return c;
            return ((Number) value).doubleValue();
        }
    }
}
