/*
 * Loads the profiling agent into a JVM on this machine and opens a session to it. perform lists
 * the local JVMs other than this one, lets the user pick one and set agent options in AttachPanel,
 * then hands attach to ConnectAction.open. open runs attach under a progress dialog and shows any
 * failure. attach loads the agent through the Attach API, then probes a port range for an agent
 * whose reported pid matches.
 */
package com.alvero.ae.profiling;

import com.alvero.agent.AgentArguments;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.help.SettingKeys;
import com.alvero.remote.Endpoint;
import com.alvero.remote.PortEndpoint;
import com.alvero.session.ProfilerSession;
import com.alvero.startup.AgentOptions;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.util.AgentSettings;
import com.alvero.util.MessageDialogs;
import com.alvero.util.SnapshotException;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * File > Attach...: loads the profiling agent (AgentSettings) into a running JVM of this machine,
 * chosen by pid, with the options AttachPanel takes, and connects to it as Connect does.
 */
public final class AttachAction extends ActionItem {
  @NotNull private final AppResources resources;

  public AttachAction(@NotNull AppResources resources) {
    this.resources = resources;
    setTitle("Attach...{A}");
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    // This process is removed from the list, so the profiler is never offered itself.
    String self = String.valueOf(ProcessHandle.current().pid());
    List<VirtualMachineDescriptor> jvms = VirtualMachine.list().stream().filter(jvm -> !jvm.id().equals(self)).toList();
    if (jvms.isEmpty()) {
      MessageDialogs.showInformation("No running Java application was found on this machine.", "Attach");
      return;
    }
    // The labels are built from jvms in its own order, so a list index picks the same entry of
    // jvms below.
    JList<String> list = new JList<>(jvms.stream().map(jvm -> jvm.id() + "  " + jvm.displayName()).toArray(String[]::new));
    list.setSelectedIndex(0);
    JScrollPane scroll = new JScrollPane(list);
    scroll.setPreferredSize(new Dimension(600, 200));
    // Anything other than Next, the option at index 0, or a missing selection ends the action.
    if (MessageDialogs.show(scroll, "Attach to Running JVM", new String[]{"Next", "Cancel"}, 0, null, SettingKeys.ATTACH, false) != 0
        || list.getSelectedIndex() < 0) {
      return;
    }
    String pid = jvms.get(list.getSelectedIndex()).id();
    AttachPanel panel = new AttachPanel();
    if (panel.showDialog("Attach to " + pid).isConfirmed()) {
      // attach runs inside the progress task that open starts, and its SnapshotException reaches
      // the user as an error message.
      ConnectAction.open(resources, "Attaching to " + pid + "...", () -> attach(pid, panel.getAgentOptions()));
    }
  }

  /**
   * Loads the agent into the JVM with the pid and connects to it: on the port its options name, or
   * on the one of 10001-10010 where an agent of that pid answers.
   */
  @NotNull
  public static ProfilerSession attach(@NotNull String pid, @Nullable String options) {
    try {
      VirtualMachine jvm = VirtualMachine.attach(pid);
      // The inner finally detaches even when loading fails. The outer catch turns any failure,
      // including a failure of attach itself, into a SnapshotException that names the pid.
      try {
        jvm.loadAgent(AgentArguments.agentPath(AgentSettings.getDefault()), options);
      } finally {
        jvm.detach();
      }
    } catch (Exception e) {
      throw new SnapshotException("Cannot load the profiler agent into the JVM " + pid + ": " + e.getMessage(), e);
    }
    // If no option names a port, the agent is searched for on this default range.
    String ports = "10001-10010";
    // Options are comma-separated and trimmed. If several name a port, the last one wins, so with
    // PORT_PREFIX followed by 10005 only that spec is tried.
    for (String option : (options != null ? options : "").split(",")) {
      if (option.trim().startsWith(AgentOptions.PORT_PREFIX)) {
        ports = option.trim().substring(AgentOptions.PORT_PREFIX.length());
      }
    }
    for (Endpoint.Address address : new Endpoint("localhost", ports).getAddresses()) {
      // A SnapshotException while connecting means nothing answered on that address, and the next
      // one is tried.
      try {
        ProfilerSession session = new ProfilerSession(new PortEndpoint(address.host, address.port));
        // An agent of another JVM that answers is not taken: its port is released and the search
        // goes on, because several agents may listen in the same range.
        if (String.valueOf(session.getAgentInfo().getPid()).equals(pid)) {
          return session;
        }
        session.connection.releasePort(address.port);
      } catch (SnapshotException e) {
        // no agent on this port
      }
    }
    // Reached when no address in the range gave an agent reporting this pid.
    throw new SnapshotException("The profiler agent loaded into the JVM " + pid + " does not answer on the ports " + ports);
  }
}
