/*
 * Shows the extension panel in a dialog and, once the user confirms, runs the install task the
 * panel builds; a SnapshotException from that task becomes an error message rather than leaving
 * perform.
 */
package com.alvero.clr.vsinstall;

import com.alvero.annotations.NotNull;
import com.alvero.ui.DialogPanel;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.util.MessageDialogs;
import com.alvero.util.SnapshotException;

import java.awt.BorderLayout;

/**
 * Tools | Visual Studio Extension: the installations found and the install.
 */
public final class InstallVsExtensionAction extends ActionItem {
    public InstallVsExtensionAction() {
        setTitle("Install Visual Studio Extension...{V}");
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
        VsExtensionPanel panel = new VsExtensionPanel();
        DialogPanel dialog = new DialogPanel();
        dialog.add(panel, BorderLayout.CENTER);
        // Cancelling returns before any install task is created, so nothing is installed.
        if (!dialog.showDialog("Visual Studio Extension").isConfirmed()) {
            return;
        }
        try {
            panel.createInstallTask().run();
        }
        catch (SnapshotException e) {
            MessageDialogs.showError(e.getMessage());
        }
    }
}
