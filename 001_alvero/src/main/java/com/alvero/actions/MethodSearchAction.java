/*
 * Lets the user find a method by name and then shows its merged callees. perform asks for a
 * pattern and hands it to the SearchProvider given at construction. It passes the chosen
 * MethodInfo to MergedCalleesAction.open, which takes the session tab and the tracking mode from
 * the same context.
 */
package com.alvero.actions;

import com.alvero.ae.calltree.CallNodeRenderer;
import com.alvero.annotations.NotNull;
import com.alvero.help.IconRegistry;
import com.alvero.method.MethodInfo;
import com.alvero.ui.SearchProvider;
import com.alvero.ui.context.ComponentContext;
import com.alvero.util.MessageDialogs;

import java.util.List;

import javax.swing.JOptionPane;

/**
 * Asks for a method name and opens the merged callees of the method found, letting the user pick
 * one when several match.
 */
public abstract class MethodSearchAction extends CpuOrAllocationAction {
  @NotNull private final SearchProvider provider;

  protected MethodSearchAction(@NotNull IconRegistry iconRegistry, @NotNull SearchProvider provider) {
    this.provider = provider;
    setIcon(iconRegistry.callTreeDrawerIcon);
  }

  @Override
  public final void perform(@NotNull ComponentContext context) {
    String pattern = JOptionPane.showInputDialog(context.getComponent(), "Method name (Class.method or a part of it):",
      "Method by Name", JOptionPane.QUESTION_MESSAGE);
    // Cancel yields null, and a blank entry is treated like cancel, so neither one searches.
    if (pattern == null || pattern.isBlank()) {
      return;
    }
    List<MethodInfo> found = provider.findMethods(context, pattern);
    if (found.isEmpty()) {
      MessageDialogs.showInformation("No method matches \"" + pattern.trim() + "\"", "Method by Name");
      return;
    }
    MethodInfo method = found.get(0);
    // With a single match the chooser is skipped. With several, each label is the package, a dot,
    // then the method text capped at 300 by appendMethodText; a class in the default package gets
    // no leading dot.
    if (found.size() > 1) {
      String[] names = new String[found.size()];
      for (int i = 0; i < names.length; i++) {
        String packageName = found.get(i).getDeclaringClass().getPackageName();
        StringBuilder name = new StringBuilder(packageName.isEmpty() ? "" : packageName + ".");
        CallNodeRenderer.appendMethodText(name, found.get(i), false, 300);
        names[i] = name.toString();
      }
      Object chosen = JOptionPane.showInputDialog(context.getComponent(), "Methods found:", "Method by Name",
        JOptionPane.PLAIN_MESSAGE, null, names, names[0]);
      if (chosen == null) {
        return;
      }
      // The choice is mapped back by the first label equal to it, so if two matches render to the
      // same text, either choice opens the earlier one.
      method = found.get(List.of(names).indexOf(chosen));
    }
    MergedCalleesAction.open(context, method);
  }
}
