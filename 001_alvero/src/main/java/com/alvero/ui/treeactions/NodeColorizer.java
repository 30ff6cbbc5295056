package com.alvero.ui.treeactions;

import com.alvero.ae.calltree.CallNodeRenderer;
import com.alvero.ae.calltree.CallTreeModel;
import com.alvero.ae.calltree.TreeRowData;
import com.alvero.annotations.NotNull;
import com.alvero.help.IconRegistry;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.MethodInfo;
import com.alvero.method.NodeId;
import com.alvero.ui.flamegraph.FlameGraphNode;

import java.awt.Color;

/**
 * The text and color of a call-tree row's bar: filtered methods gray, the others in warm colors by
 * class, the selection's colors for threads and the root.
 */
public final class NodeColorizer {
  @NotNull private final CallTreeModel model;

  public NodeColorizer(@NotNull CallTreeModel model, @NotNull IconRegistry icons) {
    this.model = model;
  }

  @NotNull
  public Color getColor(@NotNull FlameGraphNode node) {
    MethodInfo method = methodOf(model, node.getValue());
    if (method == null) {
      return IconRegistry.highlightColors;
    }
    if (method.isEnabled()) {
      return new Color(0xC8CDD4);
    }
    int hash = method.getDeclaringClass().getClassName().hashCode();
    return Color.getHSBColor(0.02f + (hash & 0xFF) / 255f * 0.12f, 0.55f, 0.95f);
  }

  @NotNull
  public String getText(@NotNull FlameGraphNode node) {
    return textOf(model, node.getValue());
  }

  /**
   * The method of the row, or the thread's name, or "<All threads>" for the root; none for the
   * marker of a method's own time, which is no method.
   */
  @NotNull
  static String textOf(@NotNull CallTreeModel model, @NotNull Object value) {
    MethodInfo method = methodOf(model, value);
    if (method != null && method.own) {
      return "";
    }
    if (method != null) {
      StringBuilder text = new StringBuilder();
      CallNodeRenderer.appendMethodText(text, method, false, 200);
      return text.toString();
    }
    if (value instanceof TreeRowData row && row.data instanceof FinalizerInfo thread) {
      return thread.getName();
    }
    return "<All threads>";
  }

  private static MethodInfo methodOf(@NotNull CallTreeModel model, @NotNull Object value) {
    if (value instanceof TreeRowData row && row.data instanceof NodeId id && !id.isRoot()) {
      return model.getModel().getSession().findFrameInfo(id.getId());
    }
    return null;
  }
}
