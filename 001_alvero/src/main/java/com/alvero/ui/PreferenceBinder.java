package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.settings.BooleanSetting;

import java.util.function.Consumer;

import javax.swing.JCheckBox;

/**
 * Keeps a check box and a setting the same.
 */
public final class PreferenceBinder {
    @NotNull
    public static JCheckBox bind(@NotNull JCheckBox checkBox, @NotNull BooleanSetting setting) {
        return bind(checkBox, setting, value -> {
        });
    }

    /**
     * The check box starts with the setting's value; a click stores the new value and passes it on.
     */
    @NotNull
    public static JCheckBox bind(@NotNull JCheckBox checkBox, @NotNull BooleanSetting setting, @NotNull Consumer<Boolean> onChange) {
        checkBox.setSelected(setting.get());
        checkBox.addActionListener(e -> {
            setting.set(checkBox.isSelected());
            onChange.accept(checkBox.isSelected());
        });
        return checkBox;
    }
}
