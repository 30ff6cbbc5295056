/*
 * Called by Settings after a changed value has been saved.
 */
package com.alvero.settings;

public interface SettingsObserver {
    void onSettingsChanged();
}
