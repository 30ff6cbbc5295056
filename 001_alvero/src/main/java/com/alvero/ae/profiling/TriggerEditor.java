/*
 * Edits the trigger specification as plain text in a syntax-highlighting component, with two
 * button menus that insert template lines. getTriggers parses the current text and records, for
 * each parsed listener, its start offset in an identity map. selectTrigger and the syntax-error
 * callback both turn an offset into a selection of a whole line. Trigger templates are appended at
 * the end of the text, and action templates, indented by two spaces, go under the caret's line.
 */
package com.alvero.ae.profiling;

import com.alvero.ae.syntax.SyntaxHighlighter;
import com.alvero.annotations.NotNull;
import com.alvero.app.AppWindow;
import com.alvero.help.ClipboardUtil;
import com.alvero.probes.triggers.MethodListener;
import com.alvero.probes.triggers.Serialization;
import com.alvero.probes.triggers.TriggerAction;
import com.alvero.probes.triggers.TriggerListener;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.util.SnapshotException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

/**
 * The triggers as text in the syntax-highlighting editor, with menus that add a trigger or an
 * action from a template.
 */
final class TriggerEditor extends JPanel {
  @NotNull private final JTextComponent text;
  /**
   * Keyed by identity, so two listeners that compare equal still keep separate offsets. The parser
   * fills it in getTriggers, and it holds only for the text of that last parse.
   */
  @NotNull private final IdentityHashMap<TriggerListener<?>, Integer> offsets = new IdentityHashMap<>();

  TriggerEditor(@NotNull String spec, @NotNull String snapshotNameFormat, @NotNull AppWindow mainFrame) {
    super(new BorderLayout(0, 5));
    text = new SyntaxHighlighter().getTextComponent();
    text.setText(spec);
    JScrollPane scroll = new JScrollPane(text);
    scroll.setPreferredSize(new Dimension(640, 240));
    add(scroll, BorderLayout.CENTER);

    // The snapshot name format becomes a quoted attribute shared by both capture templates; a
    // format F gives the text ` name="F"` after the action name.
    String name = " name=\"" + snapshotNameFormat + "\"";
    ActionGroup triggers = new ActionGroup(
        template("Method invocation", "MethodListener methodPattern=\"com.example.Service : handle(*)\" instanceOf=\"\"", false),
        template("Timer", "TimerListener period=60", false),
        template("High CPU usage", "CPUUsageListener threshold=90 duration=10", false),
        template("High memory usage", "MemoryUsageListener threshold=90", false),
        template("Out of memory", "OutOfMemoryListener", false),
        template("JVM start", "JVMStartListener", false),
        template("JVM exit", "JVMExitListener", false));
    ActionGroup actions = new ActionGroup(
        template("Capture memory snapshot", "  CaptureMemorySnapshot" + name, true),
        template("Capture performance snapshot", "  CapturePerformanceSnapshot" + name, true),
        template("Start CPU sampling", "  StartCPUSampling", true),
        template("Start CPU tracing", "  StartCPUTracing", true),
        template("Stop CPU profiling", "  StopCPUProfiling", true),
        template("Start allocation profiling", "  StartAllocationProfiling", true),
        template("Stop allocation profiling", "  StopAllocationProfiling", true),
        template("Force garbage collection", "  ForceGC", true),
        template("Log message", "  Log message=\"Triggered\"", true));
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    buttons.add(ClipboardUtil.createButton("Add Trigger", triggers));
    buttons.add(ClipboardUtil.createButton("Add Action", actions));
    add(buttons, BorderLayout.NORTH);
  }

  /**
   * The triggers of the text.
   *
   * @throws SnapshotException where the text is not a trigger; the place is selected once the
   *     message is shown
   */
  @NotNull
  public ArrayList<TriggerListener<TriggerAction>> getTriggers() {
    // Cleared first so that no offset from an earlier parse can point into text that has changed
    // since.
    offsets.clear();
    try {
      return Serialization.parseListeners(text.getText(), offsets);
    } catch (Serialization.SyntaxError e) {
      // The error's offset is captured in a callback that selects the offending line once the
      // exception's message has been shown.
      throw new SnapshotException(e.getMessage(), e, () -> select(e.offset));
    }
  }

  /**
   * Selects the line of a trigger that the last getTriggers gave.
   */
  public void selectTrigger(@NotNull MethodListener trigger) {
    // A listener that did not come from the last getTriggers call is not found by the identity
    // lookup, so nothing is selected.
    Integer offset = offsets.get(trigger);
    if (offset != null) {
      select(offset);
    }
  }

  private void select(int offset) {
    String content = text.getText();
    // The selection runs from the offset to the next newline, or to the end of the text on the
    // last line; for "A\nB" with offset 2 only "B" is selected.
    int end = content.indexOf('\n', offset);
    text.requestFocusInWindow();
    text.select(offset, end < 0 ? content.length() : end);
  }

  /**
   * Adds a trigger at the end, or an action below the line of the caret.
   */
  @NotNull
  private ActionItem template(@NotNull String title, @NotNull String line, boolean action) {
    return new ActionItem() {
      {
        setTitle(title);
        needsContext = false;
      }

      @Override
      public void perform(@NotNull ComponentContext context) {
        String content = text.getText();
        // Trigger templates default to the end of the text.
        int at = content.length();
        if (action) {
          int lineEnd = content.indexOf('\n', text.getCaretPosition());
          // An action goes at the start of the line after the caret's line. For "T\nX" with the
          // caret at 0, lineEnd is 1 and at is 2, which is just before "X". When the caret's line
          // has no newline, the action goes at the end.
          at = lineEnd < 0 ? content.length() : lineEnd + 1;
        }
        // A newline is prefixed only when the insertion point follows a line that is not yet
        // ended, so the template always starts its own line. For content "T" with at = 1, the
        // inserted text is "\n" followed by the line and "\n".
        String insert = (at > 0 && content.charAt(at - 1) != '\n' ? "\n" : "") + line + "\n";
        text.setText(content.substring(0, at) + insert + content.substring(at));
        // at + insert.length() - 1 puts the caret at the end of the inserted line, just before its
        // trailing newline.
        text.setCaretPosition(at + insert.length() - 1);
        text.requestFocusInWindow();
      }
    };
  }
}
