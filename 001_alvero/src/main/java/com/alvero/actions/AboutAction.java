/*
 * Builds and shows the About dialog when the action runs. An AboutBuilder collects a header with
 * the application icon, a title and details. A one-slot PanelBuilder wraps that content, and a
 * DefaultDialogBuilder shows the panel with its default buttons.
 */
package com.alvero.actions;

import com.alvero.ui.action.ActionItem;
import com.alvero.ui.DefaultDialogBuilder;
import com.alvero.ui.DialogBuilder;
import com.alvero.help.IconRegistry;
import com.alvero.help.PanelBuilder;
import com.alvero.about.AboutBuilder;
import com.alvero.annotations.NotNull;
import com.alvero.ui.context.ComponentContext;

/**
 * Shows the About dialog
 */
public final class AboutAction extends ActionItem {
    @NotNull
    private final IconRegistry window;

    public AboutAction(@NotNull IconRegistry window) {
        this.window = window;
        setTitle("About Examplesoft Studio{A}");
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
        showAboutDialog();
    }

    public void showAboutDialog() {
        AboutBuilder builder = new AboutBuilder();
        PanelBuilder panelContentsBuilder = new PanelBuilder(1);

        builder.addHeader(window.appIcon, "Examplesoft Studio");
        builder.addTitle();
        builder.addDetails();

        panelContentsBuilder.add(builder.build());
        DialogBuilder dialogBuilder = new DefaultDialogBuilder();
        dialogBuilder.setButtons(dialogBuilder.getDefaultButtons());
        dialogBuilder.add(panelContentsBuilder.build());
        // The dialog caption is the action title set in the constructor.
        dialogBuilder.show(getTitle());
    }
}
