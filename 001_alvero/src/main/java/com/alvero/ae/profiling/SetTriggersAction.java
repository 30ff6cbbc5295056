/*
 * Sends a new set of triggers to the agent of a connected application. perform takes the live
 * session from the agent registry's connected models, asking the user to choose only when there
 * are several. It takes a trigger description from TriggersPanel, parses it and serializes it
 * again, and has an AgentTaskRunner call setTriggers with the result.
 */
package com.alvero.ae.profiling;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.help.SettingKeys;
import com.alvero.method.AppModel;
import com.alvero.probes.triggers.Serialization;
import com.alvero.session.ProfilerSession;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.util.MessageDialogs;

import java.util.List;
import java.util.Objects;

import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Tools > Set Triggers...: the triggers described in TriggersPanel replace those of a connected
 * application's agent.
 */
public final class SetTriggersAction extends ActionItem {
  @NotNull private final AppResources resources;

  public SetTriggersAction(@NotNull AppResources resources) {
    this.resources = resources;
    setTitle("Set Triggers...");
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    List<? extends AppModel> connected = resources.getAgentRegistry().getConnectedAgents();
    if (connected.isEmpty()) {
      MessageDialogs.showInformation("No profiled application is connected.", "Set Triggers");
      return;
    }
    // requireNonNull fails fast if a connected model has no live session. The labels follow the
    // order of connected, so a list index selects the same model below.
    JList<String> list = new JList<>(connected.stream()
        .map(model -> Objects.requireNonNull(model.getLiveSession()))
        .map(session -> session.getAgentInfo().getAppName() + " (" + session.getEndpoint().getAddress().host + ":" + session.getPort() + ")").toArray(String[]::new));
    list.setSelectedIndex(0);
    // With one connected application the chooser is skipped and the preselected index 0 is used.
    if (connected.size() > 1 && (MessageDialogs.show(new JScrollPane(list), "Set Triggers", new String[]{"Next", "Cancel"}, 0, null,
        SettingKeys.TRIGGERS, false) != 0 || list.getSelectedIndex() < 0)) {
      return;
    }
    ProfilerSession session = Objects.requireNonNull(connected.get(list.getSelectedIndex()).getLiveSession());
    TriggersPanel panel = new TriggersPanel();
    if (panel.showDialog("Triggers of " + session.getAgentInfo().getAppName()).isConfirmed()) {
      // The panel text is not sent as typed; the string passed to setTriggers is what
      // serializeListeners makes of the parsed listeners.
      String triggers = Serialization.serializeListeners(Serialization.parseListeners(panel.getTriggersDescription(), null));
      // The request is made through an AgentTaskRunner bound to the chosen session.
      new AgentTaskRunner(session).runWithAgent(() -> session.setTriggers(triggers, false));
    }
  }
}
