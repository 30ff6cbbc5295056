/*
 * Exposes the help bar's visibility as one BooleanSetting and passes observer registration through
 * to the shared Settings.
 */
package com.alvero.settings;

import com.alvero.annotations.NotNull;

/**
 * Whether the Help Bar shows.
 */
public final class HelpSettings {
    @NotNull
    private final Settings settings;
    @NotNull
    private final BooleanSetting helpBarVisible;

    public HelpSettings(@NotNull Settings settings) {
        this.settings = settings;
        // Visible while the key is unset.
        helpBarVisible = new BooleanSetting(settings, "help-bar.visible", true);
    }

    public boolean isHelpBarVisible() {
        return helpBarVisible.get();
    }

    public void setHelpBarVisible(boolean visible) {
        helpBarVisible.set(visible);
    }

    public void addObserver(@NotNull SettingsObserver observer) {
        // Registers on the shared Settings, so the observer hears of every setting's change, not
        // only the help bar's.
        settings.addObserver(observer);
    }

    public void removeObserver(@NotNull SettingsObserver observer) {
        settings.removeObserver(observer);
    }
}
