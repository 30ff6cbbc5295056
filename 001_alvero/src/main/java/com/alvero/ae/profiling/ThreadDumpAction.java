/*
 * Popup item for a profiling connection that fetches the thread dump text from the agent and shows
 * it read-only in a modal dialog. perform runs the fetch through AgentTaskRunner on the session
 * that the base class holds, and only then builds the text area, the scroll container and the
 * dialog. The popup panel made by createPopup holds just a description and a labeled toggle for
 * the thread profiling setting.
 */
package com.alvero.ae.profiling;

import com.alvero.annotations.NotNull;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.SettingKeys;
import com.alvero.ui.DialogPanel;
import com.alvero.ui.InfoPanel;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.layout.ScrollContainer;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JTextArea;

/**
 * Popup item that shows the stacks and states of all threads of the profiled application.
 */
final class ThreadDumpAction extends AbstractPopupItem {
  public ThreadDumpAction(@NotNull ConnectPanel connectPanel) {
    super(connectPanel);
    setIcon(getIcons().threadTabIcon);
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    String dump = new AgentTaskRunner(session).execute((progress, runner) -> session.getThreadDump());
    // A null result ends the action with no dialog; AgentTaskRunner decides which failures lead to
    // it.
    if (dump == null) return;

    JTextArea text = ClipboardUtil.createTextArea(30, 100);
    text.setText(dump);
    text.setEditable(false);
    text.setTabSize(4);
    // The caret goes back to 0 after setText so the view opens at the first thread instead of at
    // the end of the text.
    text.setCaretPosition(0);
    ScrollContainer scroll = new ScrollContainer(text);
    scroll.setPreferredSize(new Dimension(900, 500));
    DialogPanel dialog = new DialogPanel();
    dialog.add(scroll, BorderLayout.CENTER);
    // OK is the only button because the dialog just displays text and has nothing to confirm or
    // cancel.
    dialog.setActions(dialog.getOkAction());
    dialog.setFocusComponent(text);
    dialog.showDialog("Thread Dump");
  }

  @Override
  @NotNull
  public ControlPanel createPopup() {
    return new ThreadDumpOptions(connectPanel);
  }

  static final class ThreadDumpOptions extends ControlPanel {
    ThreadDumpOptions(@NotNull ConnectPanel connectPanel) {
      super(connectPanel);
      InfoPanel panel = new InfoPanel();
      panel.addText("Show the stacks and states of all threads of the profiled application.");
      add(new LabeledComponent(getSettings(), "Thread dump", panel, SettingKeys.THREAD_PROFILING));
    }

    /**
     * Left empty because the options panel holds no values that need refreshing.
     */
    @Override
    protected void populate() {
    }
  }
}
