/*
 * A base for table and tree views that publishes the selection to the ContextRegistry as a method
 * ref, method info, source point, finalizer info and frame node. Each supplier calls back into
 * this object at lookup time, so the selection is read when asked for. Subclasses supply data by
 * overriding the three hooks, which return null here, so a bare instance publishes only nulls.
 */
package com.alvero.ae.calltree;

import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.FrameNode;
import com.alvero.method.MethodInfo;
import com.alvero.method.MethodRef;

import java.util.function.Supplier;

import javax.swing.JComponent;

public abstract class TreeViewBase<ViewType extends JComponent> {

  @NotNull protected final ViewType view;

  public TreeViewBase(@NotNull ViewType table) {
    this.view = table;
    // Called from the constructor, so a subclass override of registerListeners runs before the
    // subclass's own fields are initialized.
    registerListeners();
  }

  protected void registerListeners() {
    ContextRegistry.putSupplier(view, ContextKeys.methodRefKey, this::getSelectedMethod);
    ContextRegistry.putSupplier(view, ContextKeys.methodInfoKey, this::getValue);
    ContextRegistry.putSupplier(view, ContextKeys.sourcePointKey, this::getFallbackNode);
    ContextRegistry.putSupplier(view, ContextKeys.finalizerInfoKey, this::getSampleInfo);
    ContextRegistry.putSupplier(view, ContextKeys.frameNodeKey, this::getSelectedFrame);
  }

  @Nullable protected MethodInfo getPrimaryValue() { return null; }

  @Nullable protected SourcePoint getOverrideNode() { return null; }

  @Nullable protected TreeRowData getSelectedNode() { return null; }

  /**
   * Yields null when there is no row or the row's data is not a MethodRef.
   */
  @Nullable public static MethodRef extractMethod(@NotNull Supplier<TreeRowData> nodeSupplier) {
    TreeRowData data = nodeSupplier.get();
    return data == null ? null : data.data instanceof MethodRef ? (MethodRef)data.data : null;
  }

  @Nullable public MethodRef getSelectedMethod() {
    return extractMethod(this::getSelectedNode);
  }

  /**
   * The primary value wins; otherwise the method of the fallback source point is used, or null.
   */
  @Nullable public MethodInfo getValue() {
    MethodInfo primaryValue = getPrimaryValue();
    if (primaryValue != null) {
      return primaryValue;
    }
    SourcePoint fallbackNode = getFallbackNode();
    return fallbackNode != null ? fallbackNode.method : null;
  }

  /**
   * An override node takes precedence; otherwise the selected row is used, but only when its data
   * is a SourcePoint.
   */
  @Nullable public SourcePoint getFallbackNode() {
    SourcePoint overrideNode = getOverrideNode();
    if (overrideNode != null) {
      return overrideNode;
    }
    TreeRowData selected = getSelectedNode();
    if (selected == null) {
      return null;
    }
    return selected.data instanceof SourcePoint ? (SourcePoint)selected.data : null;
  }

  /**
   * The frame of the selected row, when the row stands for one.
   */
  @Nullable public FrameNode getSelectedFrame() {
    TreeRowData selected = getSelectedNode();
    return selected != null && selected.data instanceof FrameNode frame ? frame : null;
  }

  /**
   * Returns the owner of the selected row, which may itself be null.
   */
  @Nullable public FinalizerInfo getSampleInfo() {
    TreeRowData selected = getSelectedNode();
    if (selected == null) {
      return null;
    }
    return selected.owner;
  }
}
