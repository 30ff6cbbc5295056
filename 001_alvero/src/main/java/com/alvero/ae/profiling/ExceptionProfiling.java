/*
 * Toggles exception profiling, with no settings to choose. perform sends off if exception
 * profiling is running and on otherwise. update shows the matching stop or start icon, and the
 * popup panel only switches its title between start and stop. All three read the same state flag
 * from the connect panel or context.
 */
package com.alvero.ae.profiling;

import com.alvero.help.SettingKeys;
import com.alvero.help.IconRegistry;
import com.alvero.ui.context.ComponentContext;
import com.alvero.annotations.NotNull;
import com.alvero.protocol.generated.ExceptionProfilingMode;

final class ExceptionProfiling extends AbstractPopupItem {
    public ExceptionProfiling(@NotNull final ConnectPanel mce) {
        super(mce);
    }

    @Override
    public void perform(@NotNull final ComponentContext context) {
        final ExceptionProfilingMode mode;
        // The mode is chosen from the state at the moment of the click, so the item works as a
        // toggle.
        if (connectPanel.getState().isExceptionProfiling()) {
            mode = ExceptionProfilingMode.EXCEPTION_MODE_OFF;
        } else {
            mode = ExceptionProfilingMode.EXCEPTION_MODE_ON;
        }

        runAction(() -> session.setExceptionProfiling(mode));
    }

    @Override
    public void update(@NotNull final ComponentContext context) {
        super.update(context);
        final IconRegistry registry = getIcons();
        if (connectPanel.getState().isExceptionProfiling()) {
            setIcon(registry.toolbarExceptionStopIcon);
        } else {
            setIcon(registry.toolbarExceptionStartIcon);
        }
    }

    @NotNull
    public ExceptionProfilingPanel newPanel() {
        return new ExceptionProfilingPanel(connectPanel);
    }

    static final class ExceptionProfilingPanel extends ControlPanel {
        @NotNull
        private final LabeledComponent panel;

        public ExceptionProfilingPanel(@NotNull final ConnectPanel connectPanel) {
            super(connectPanel);
            // No help panel is passed, so only the title is shown, and populate sets it.
            panel = new LabeledComponent(getSettings(), "", null, SettingKeys.EXCEPTION_PROFILING);
            add(panel);
        }

        @Override
        protected void populate() {
            if (context.getState().isExceptionProfiling()) {
                panel.setTitle("Stop exception profiling");
            } else {
                panel.setTitle("Start exception profiling");
            }
        }
    }

    @Override
    public @NotNull ControlPanel createPopup() {
        return newPanel();
    }
}
