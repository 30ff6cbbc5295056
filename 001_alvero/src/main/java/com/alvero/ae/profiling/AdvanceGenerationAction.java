/*
 * Toolbar popup item that tells the profiling session to advance the object generation number.
 * Each request carries a fixed reason text. createPopup supplies an options panel that only
 * explains the action. perform ignores the component context and runs the session call through the
 * inherited runAction.
 */
package com.alvero.ae.profiling;

import com.alvero.annotations.NotNull;
import com.alvero.ui.InfoPanel;
import com.alvero.help.SettingKeys;
import com.alvero.ui.context.ComponentContext;

final class AdvanceGenerationAction extends AbstractPopupItem {

    public AdvanceGenerationAction(@NotNull ConnectPanel connectPanel) {
        super(connectPanel);
        setIcon(getIcons().toolbarFlagIcon);
    }

    @Override
    public void perform(@NotNull ComponentContext ctx) {
        // The same reason string goes with every click, and nothing is read from the popup,
        // because the popup panel has no input controls.
        runAction(() -> session.advanceGeneration("Marked by user"));
    }

    @NotNull
    public AdvanceGenerationOptions createOptions() {
        return new AdvanceGenerationOptions(connectPanel);
    }

    @Override
    @NotNull
    public ControlPanel createPopup() {
        return createOptions();
    }

    static final class AdvanceGenerationOptions extends ControlPanel {
        public AdvanceGenerationOptions(@NotNull ConnectPanel connectPanel) {
            super(connectPanel);

            InfoPanel panel = new InfoPanel();
            LabeledComponent comp = new LabeledComponent(getSettings(), "Advance object generation number", panel, SettingKeys.GENERATIONS);

            String description = "Use to advance current object generation number.\nObjects created since that moment will belong to\nthe next generation.\n\nNote that generations are also automatically advanced\non capturing memory snapshots.";
            panel.addText(description);

            add(comp);
        }

        /**
         * Nothing to fill in here, since the panel's text is fixed when it is constructed.
         */
        @Override
        protected void populate() {
        }
    }
}
