/*
 * Form for choosing a snapshot file name. It holds a text field prefilled from the agent's name
 * pattern, a macro menu offered both as a button and as the field's popup menu, a button that
 * restores the default, and a link to the snapshot directory. getFileName gives callers whatever
 * the field holds when asked.
 */
package com.alvero.ae.profiling;

import com.alvero.actions.OpenSnapshotDirectoryAction;
import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.protocol.generated.GetAgentInfoResponse;
import com.alvero.session.ProfilerSession;
import com.alvero.help.ActionButton;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.ComponentUtils;
import com.alvero.ui.MacroActions;
import com.alvero.help.PanelBuilder;
import com.alvero.help.PopupMenus;
import com.alvero.ui.action.ActionGroup;
import com.alvero.util.FileUtils;

import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

final class SnapshotNamePanel extends JPanel {
  @NotNull private final ProfilerSession session;
  @NotNull private final JTextField fileNameField;

  public SnapshotNamePanel(@NotNull AppResources mainFrame, @NotNull ProfilerSession session) {
    super(new GridBagLayout());
    this.session = session;

    PanelBuilder builder = new PanelBuilder(5);
    fileNameField = ClipboardUtil.createTextField();
    fileNameField.setText(getDefaultFileName());
    ActionGroup group = MacroActions.createGroup(fileNameField, false);
    PopupMenus.install(fileNameField, group);
    builder.addRow(ComponentUtils.createLabel("Snapshot file name:", fileNameField));
    builder.addStretched(fileNameField).setColumns(5).setPadding(5);
    builder.add(ClipboardUtil.createButton("Insert macro...", group)).setGap(10);
    // Recomputes the default on each click, so it reflects the agent info at that moment.
    builder
        .add(new ActionButton(
            "Revert to default",
            "Fill the field with the default name",
            e -> fileNameField.setText(getDefaultFileName())))
        .setGap(10);
    builder.newLine();
    builder.addCaption("See also: ");
    builder.add(ActionButton.create("Snapshot directory", new OpenSnapshotDirectoryAction(mainFrame)));
    builder.buildInto(this);
  }

  @NotNull
  String getDefaultFileName() {
    // Each "{app_name}" in the agent's pattern is replaced, since String.replace swaps every
    // occurrence, with the app name passed through FileUtils.sanitizeFileName; other text in the
    // pattern is kept as is.
    GetAgentInfoResponse info = session.getAgentInfo();
    String pattern = info.getSnapshotNameFormat();
    return pattern.replace("{app_name}", FileUtils.sanitizeFileName(info.getAppName()));
  }

  @NotNull
  String getFileName() {
    // Returns the current text, which may have been edited or emptied; no check is made here.
    return ComponentUtils.getText(fileNameField);
  }
}
