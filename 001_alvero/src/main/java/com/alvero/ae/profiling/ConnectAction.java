package com.alvero.ae.profiling;

import com.alvero.agent.AgentLookup;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.client.transport.errors.AbortedException;
import com.alvero.help.Anchor;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.ComponentUtils;
import com.alvero.help.FillMode;
import com.alvero.help.GridConstraints;
import com.alvero.help.ProgressTask;
import com.alvero.help.SettingKeys;
import com.alvero.help.Spacing;
import com.alvero.method.AppModel;
import com.alvero.remote.PortEndpoint;
import com.alvero.session.ProfilerSession;
import com.alvero.ui.DialogPanel;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.util.HostPort;
import com.alvero.util.MessageDialogs;
import com.alvero.util.SnapshotException;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.function.Supplier;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * File > Connect...: connects to the profiling agent of a running application at host:port and,
 * past the licence check of AgentLookup, opens its live model.
 */
public final class ConnectAction extends ActionItem {
  @NotNull private final AppResources resources;

  public ConnectAction(@NotNull AppResources resources) {
    this.resources = resources;
    setTitle("Connect...{C}");
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    HostPortPanel panel = new HostPortPanel();
    if (panel.showDialog("Connect to Profiled Application").isConfirmed()) {
      HostPort hostPort = panel.getHostPort();
      open(resources, "Connecting to " + hostPort.spec + "...", () -> new ProfilerSession(new PortEndpoint(hostPort.host, hostPort.port)));
    }
  }

  /**
   * Connects with the progress shown and opens the agent's live model; a failure, the licence
   * check's refusal among them, is shown.
   */
  static void open(@NotNull AppResources resources, @NotNull String title, @NotNull Supplier<ProfilerSession> connect) {
    try {
      new ProgressTask(title, 0, monitor -> {
        monitor.setIndeterminate(true);
        open(resources, connect.get());
      });
    } catch (SnapshotException | AbortedException e) {
      MessageDialogs.showError(e.getMessage());
    }
  }

  /**
   * AgentLookup's model of the session's agent, registered as an open model unless it already is;
   * the session is closed when it is not used.
   */
  @NotNull
  public static AppModel open(@NotNull AppResources resources, @NotNull ProfilerSession session) {
    AppModel model;
    try {
      model = AgentLookup.obtainAgent(resources, session);
    } catch (RuntimeException e) {
      session.connection.releasePort(session.getPort());
      throw e;
    }
    if (model.getLiveSession() == session) {
      resources.getAgentRegistry().register(model);
    } else {
      session.connection.releasePort(session.getPort());
    }
    return model;
  }

  /**
   * Takes host:port; OK keeps the dialog open with HostPort's message while the text is wrong.
   */
  static final class HostPortPanel extends DialogPanel {
    @NotNull final JTextField hostPortInput = ClipboardUtil.createTextField(30);
    @Nullable private HostPort hostPort;

    HostPortPanel() {
      JPanel panel = new JPanel(new GridBagLayout());
      add(panel, "Center");
      panel.add(ComponentUtils.createLabel("Host and port of the profiled application (host:port):", hostPortInput),
          new GridConstraints(0, 0, 1, 1, 0, 0, Anchor.WEST, FillMode.NONE, new Insets(0, 0, Spacing.scaleLine(0.25D), 0)));
      panel.add(hostPortInput, new GridConstraints(0, 1, 1, 1, 1, 0, Anchor.WEST, FillMode.HORIZONTAL));
      setFocusComponent(hostPortInput);
      getOkAction().setTitle("Connect");
      setHelpTopic(SettingKeys.CONNECT);
    }

    @Override
    public void onOk() {
      HostPort input = new HostPort(ComponentUtils.getText(hostPortInput).trim());
      if (input.getErrorMessage() != null) {
        throw new SnapshotException(input.getErrorMessage());
      }
      hostPort = input;
      super.onOk();
    }

    @NotNull
    HostPort getHostPort() {
      if (hostPort == null) throw new IllegalStateException("Not confirmed");
      return hostPort;
    }
  }
}
