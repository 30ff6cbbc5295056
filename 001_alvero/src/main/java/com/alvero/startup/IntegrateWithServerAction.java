/*
 * Builds a dialog with a server choice, labels for the supported versions and script location, and
 * a field for agent options. After OK it asks for the script file with the chosen script's title
 * and filter. It then gives the options to that StartupScript and has it patch the file. Each
 * outcome ends in a message box: success, no matching line, or the error. Each cancel along the
 * way ends the action with nothing written.
 */
package com.alvero.startup;

import com.alvero.annotations.NotNull;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.ComponentUtils;
import com.alvero.help.TypedComboBox;
import com.alvero.ui.DialogPanel;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.util.MessageDialogs;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Tools | Integrate with Server: choose the server and the agent options, pick its start script,
 * and write the copy that starts the server with the profiler agent.
 */
public final class IntegrateWithServerAction extends ActionItem {
    public IntegrateWithServerAction() {
        setTitle("Integrate with Server...{I}");
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
        // Offers three server kinds in this order.
        TypedComboBox<StartupScript> servers = ClipboardUtil.createComboBox(new StartupScript[]{
                new TomcatStartupScript(), new TomEEStartupScript(), new WebLogicStartupScript()});
        JLabel versions = new JLabel();
        JLabel location = new JLabel();
        // Fills both labels from the selected script; with no selection they keep their text.
        Runnable showDetails = () -> {
            StartupScript script = servers.getSelectedValue();
            if (script != null) {
                versions.setText("Versions " + script.getServerType().formatVersionRange(true));
                location.setText(script.getTitleLine() + ": " + script.location);
            }
        };
        servers.addActionListener(e -> showDetails.run());
        // Run once so the labels show the initial selection before any change.
        showDetails.run();

        JPanel panel = new JPanel(new BorderLayout(0, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(servers, BorderLayout.NORTH);
        panel.add(versions, BorderLayout.CENTER);
        JTextField options = ClipboardUtil.createTextField(40);
        JPanel optionsPanel = new JPanel(new BorderLayout(0, 5));
        optionsPanel.add(location, BorderLayout.NORTH);
        optionsPanel.add(ComponentUtils.createLabel("Comma-separated list of agent options:", options), BorderLayout.CENTER);
        optionsPanel.add(options, BorderLayout.SOUTH);
        panel.add(optionsPanel, BorderLayout.SOUTH);
        DialogPanel dialog = new DialogPanel();
        dialog.add(panel, BorderLayout.CENTER);
        // Closing the dialog without OK ends here with nothing written.
        if (!dialog.showDialog("Integrate with Server").isConfirmed()) {
            return;
        }
        // Throws if no server is selected.
        StartupScript script = Objects.requireNonNull(servers.getSelectedValue());

        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(script.getTitleLine());
        chooser.setFileFilter(script.getFileFilter());
        // Cancelling the file chooser also ends with nothing written.
        if (chooser.showOpenDialog(context.getComponent()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        try {
            // Inside the try so that a failure while parsing the options is reported as "Cannot
            // patch" like a failure while writing.
            script.setAgentOptions(new AgentOptions(options.getText()));
            // False means the script found no line to add the options to.
            if (script.patchFile(file)) {
                MessageDialogs.showInformation(script.getSuccessMessage(file), "Integrate with Server");
            }
            else {
                MessageDialogs.showError("No line to add the agent options to was found in " + file);
            }
        }
        catch (Exception e) {
            MessageDialogs.showError("Cannot patch " + file + ": " + e.getMessage());
        }
    }
}
