/*
 * Toolbar popup item for trigger actions. perform fetches a feature status and the current trigger
 * string through AgentTaskRunner, turns the status into display text, and shows both in a
 * TriggerSettingsPanel dialog; on confirmation the edited triggers are serialized and sent back to
 * the session. The popup itself is a TriggerActionsPage, which only shows a labeled help text
 * listing the supported event kinds.
 */
package com.alvero.ae.profiling;

import com.alvero.help.SettingKeys;
import com.alvero.ui.InfoPanel;
import com.alvero.ui.context.ComponentContext;
import com.alvero.status.FeatureStatus;
import com.alvero.util.Properties;
import com.alvero.util.TextUtils;
import com.alvero.util.IllegalIndexException;
import com.alvero.annotations.NotNull;
import com.alvero.probes.triggers.Serialization;

final class TriggerActionsPanel extends AbstractPopupItem {
  public TriggerActionsPanel(@NotNull ConnectPanel connectPanel) {
    super(connectPanel);
    setIcon(getIcons().toolbarTriggersIcon);
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    String statusString;
    // requireResult runs the session call through the runner and returns its value; a new runner
    // is created for each of the two calls.
    FeatureStatus status = new AgentTaskRunner(session).requireResult((progress, runner) -> session.getOomSnapshotStatus());
    // Each FeatureStatus maps to display text; any other value throws IllegalIndexException, so
    // statusString is always set past the switch.
    switch (status) {
      case ON:
        statusString = "On (absolutely no overhead)";
        break;
      case OFF:
        statusString = "Off";
        break;
      case UNSUPPORTED:
        // The JVM name picks between two messages: a name containing IBM or OpenJ9 gets the
        // message naming the supported JVMs, any other name the generic one.
        String vmName = TextUtils.nullToEmpty(connectPanel.getAppModel().getSession().getProperties().getProperty(Properties.JAVA_VM_NAME));
        if (vmName.contains("IBM") || vmName.contains("OpenJ9")) {
          statusString = "This feature is not available in IBM JVM; it requires Oracle JDK or OpenJDK HotSpot";
        } else {
          statusString = "Not available in this JVM";
        }
        break;
      case UNKNOWN:
        statusString = "Status yet unknown (initialization delayed)";
        break;
      default:
        throw new IllegalIndexException(status);
    }
    // Triggers arrive as one string and are handed to the dialog as is, together with the
    // session's snapshot name format.
    String triggers = new AgentTaskRunner(session).requireResult((progress, runner) -> session.getTriggers());
    TriggerSettingsPanel panel = new TriggerSettingsPanel(
        statusString,
        triggers,
        session.getSnapshotSettings().getSnapshotNameFormat(),
        connectPanel.getMainFrame().getMainWindow());
    // Only a confirmed dialog sends anything; the edited list is serialized back to a string and
    // passed to setTriggers with false inside runAction.
    if (panel.showDialog("Trigger Actions on Event").isConfirmed()) {
      runAction(() -> session.setTriggers(Serialization.serializeListeners(panel.getTriggers()), false));
    }
  }

  @NotNull
  public TriggerActionsPage createActionsPage() {
    return new TriggerActionsPage(connectPanel);
  }

  @NotNull
  @Override
  public ControlPanel createPopup() {
    // The popup is the same page createActionsPage returns.
    return createActionsPage();
  }

  static final class TriggerActionsPage extends ControlPanel {
    public TriggerActionsPage(@NotNull ConnectPanel connectPanel) {
      super(connectPanel);

      final InfoPanel helpText = new InfoPanel();

      LabeledComponent l = new LabeledComponent(getSettings(), "Trigger actions on event", helpText, SettingKeys.TRIGGERS);
      helpText.addText("Configure actions to be automatically performed on:");
      helpText.addVerticalSpace(0.2);
      helpText.addText("  \u2022  Execution of particular method\n  \u2022  Timer\n  \u2022  High CPU usage\n  \u2022  High memory usage\n  \u2022  Out of memory exception\n  \u2022  JVM start\n  \u2022  JVM exit");

      add(l);
    }

    /**
     * Empty: the page only shows fixed help text and has no values to load.
     */
    @Override
    protected void populate() {
    }
  }
}
