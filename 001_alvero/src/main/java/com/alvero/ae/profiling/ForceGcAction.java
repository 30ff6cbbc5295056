/*
 * Toolbar popup item that asks the profiled application, through the session, to run garbage
 * collection. Its popup shows only a short explanation.
 */
package com.alvero.ae.profiling;

import com.alvero.annotations.NotNull;
import com.alvero.ui.InfoPanel;
import com.alvero.help.SettingKeys;
import com.alvero.ui.context.ComponentContext;

final class ForceGcAction extends AbstractPopupItem {

    public ForceGcAction(@NotNull ConnectPanel connectPanel) {
        super(connectPanel);
        setIcon(getIcons().toolbarGcIcon);
    }

    @Override
    public void perform(@NotNull ComponentContext ctx) {
        // forceGc runs through the inherited runAction wrapper, the same way
        // AdvanceGenerationAction runs its session call.
        runAction(session::forceGc);
    }

    @NotNull
    public ForceGcOptions createOptions() {
        return new ForceGcOptions(connectPanel);
    }

    @Override
    @NotNull
    public ControlPanel createPopup() {
        return createOptions();
    }

    static final class ForceGcOptions extends ControlPanel {
        public ForceGcOptions(@NotNull ConnectPanel connectPanel) {
            super(connectPanel);
            InfoPanel panel = new InfoPanel();
            LabeledComponent titledPanel = new LabeledComponent(getSettings(), "Force garbage collection", panel, SettingKeys.EXCESSIVE_GC);

            String description = "Run garbage collector in the profiled application.";
            panel.addText(description);

            add(titledPanel);
        }

        /**
         * Nothing to fill in here, since the text is fixed when the panel is constructed.
         */
        @Override
        protected void populate() {
        }
    }
}
