/*
 * Dialog body that asks for agent options before an attach. It has one text field labelled as a
 * comma-separated option list, and its OK button is retitled to Attach. The caller reads the
 * entered text back through getAgentOptions.
 */
package com.alvero.ae.profiling;

import com.alvero.annotations.NotNull;
import com.alvero.help.Anchor;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.ComponentUtils;
import com.alvero.ui.DialogPanel;
import com.alvero.help.FillMode;
import com.alvero.help.GridConstraints;
import com.alvero.help.SettingKeys;
import com.alvero.help.Spacing;
import com.alvero.util.TextUtils;

import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class AttachPanel extends DialogPanel {
    @NotNull
    private final JTextField argsInput;

    public AttachPanel() {
        JPanel settingsPanel = new JPanel(new GridBagLayout());
        add(settingsPanel, "Center");
        argsInput = ClipboardUtil.createTextField(40);
        // Focus starts in the text field, so the user can type options at once.
        setFocusComponent(argsInput);

        JLabel label = ComponentUtils.createLabel("Comma-separated list of agent options:", argsInput);
        settingsPanel.add(label, new GridConstraints(0, 0, 1, 1, 0.0D, 0.0D, Anchor.WEST, FillMode.NONE, new Insets(0, 0, Spacing.scaleLine(0.25D), 0)));
        settingsPanel.add(argsInput, new GridConstraints(0, 1, 2, 1, 1.0D, 0.0D, Anchor.WEST, FillMode.HORIZONTAL));

        getOkAction().setTitle("Attach");
        setHelpTopic(SettingKeys.STARTUP_OPTIONS);
    }

    public String getAgentOptions() {
        // The field text is passed through TextUtils.emptyToNull before it is returned. Nothing
        // here splits it on commas, so the whole list goes on as one string.
        return TextUtils.emptyToNull(ComponentUtils.getText(argsInput));
    }
}
