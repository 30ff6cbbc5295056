package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.settings.SettingKey;

import javax.swing.JComboBox;

/**
 * An editable combo box that offers the values entered in it before.
 */
public final class HistoryComboBox extends JComboBox<String> {
    @NotNull
    private final SettingKey key;

    /**
     * @param text the text it starts with, null for the last one entered
     */
    public HistoryComboBox(@NotNull SettingKey key, @Nullable String text) {
        super(key.getValues().toArray(new String[0]));
        this.key = key;
        setEditable(true);
        if (text != null) getEditor().setItem(text);
    }

    /**
     * The text entered, which is remembered for the next time.
     */
    @NotNull
    public String getText() {
        Object item = getEditor().getItem();
        String text = item != null ? item.toString().trim() : "";
        key.add(text);
        return text;
    }
}
