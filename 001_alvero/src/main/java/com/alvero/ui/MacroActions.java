package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.protocol.generated.GetAgentInfoResponse;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.util.FileUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JTextField;

/**
 * The macros of snapshot names, which the profiler replaces with their values when it names a
 * snapshot file, and the actions that put them into a name field.
 */
public final class MacroActions {
  private static final String[][] MACROS = {
      {"{app_name}", "Application name"},
      {"{datetime}", "Date and time"},
      {"{date}", "Date"},
      {"{time}", "Time"},
      {"{pid}", "Process ID"},
      {"{host}", "Host name"},
  };

  private MacroActions() {
  }

  /**
   * One action per macro: it puts the macro at the field's caret, or when replaceAll is set, in
   * place of the field's text.
   */
  @NotNull
  public static ActionGroup createGroup(@NotNull JTextField field, boolean replaceAll) {
    ActionGroup group = new ActionGroup();
    for (String[] macro : MACROS) {
      group.add(new ActionItem() {
        {
          setTitle(macro[0] + "  " + macro[1]);
          needsContext = false;
        }

        @Override
        public void perform(@NotNull ComponentContext context) {
          if (replaceAll) {
            field.setText(macro[0]);
          } else {
            field.replaceSelection(macro[0]);
          }
          field.requestFocusInWindow();
        }
      });
    }
    return group;
  }

  /**
   * The snapshot name with the macros replaced by the values of the agent's application now.
   */
  @NotNull
  public static String expand(@NotNull String name, @NotNull GetAgentInfoResponse info) {
    LocalDateTime now = LocalDateTime.now();
    String date = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    String time = now.format(DateTimeFormatter.ofPattern("HH-mm-ss"));
    return name.replace("{app_name}", FileUtils.sanitizeFileName(info.getAppName()))
        .replace("{datetime}", date + "-" + time)
        .replace("{date}", date)
        .replace("{time}", time)
        .replace("{pid}", Integer.toString(info.getPid()))
        .replace("{host}", FileUtils.sanitizeFileName(info.getHostId()));
  }
}
