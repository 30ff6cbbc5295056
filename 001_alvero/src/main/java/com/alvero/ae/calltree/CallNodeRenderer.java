/*
 * Draws each call-tree cell as a line of icons, styled text and links, and handles activation of
 * those links. render dispatches on the row data: thread roots, method nodes, recursive call
 * sites, recorded events and the no-allocation bucket each get their own layout, and any other
 * data raises IllegalIndexException. In direct-call mode, method rows consult the CallTreeModel
 * given to setFilter to grey out collapsed rows or to show a count of hidden filtered calls, and
 * activateNode uses the same model to expand them. The enabled flags and the text style are set
 * from outside and change what later render calls append.
 */
package com.alvero.ae.calltree;

import com.alvero.help.CellRenderer;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.tree.ChangeEvent;
import com.alvero.help.Spacing;
import com.alvero.help.IconRegistry;
import com.alvero.help.CallTreeOptions;
import com.alvero.help.Colors;
import com.alvero.ui.FinalizerRenderer;
import com.alvero.ui.HyperlinkHandler;
import com.alvero.ui.alloc.NoAllocationInfo;
import com.alvero.util.Properties;
import com.alvero.util.TextUtils;
import com.alvero.util.IllegalIndexException;
import com.alvero.util.Comparisons;
import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.method.MethodInfo;
import com.alvero.method.WeightCalculator;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.Measure;
import com.alvero.method.NodeId;
import com.alvero.method.AppModel;
import com.alvero.method.NavigationTarget;
import com.alvero.method.ProfilingSession;
import com.alvero.method.event.EventDetails;
import com.alvero.method.event.EventNode;
import com.alvero.types.ClassRef;
import com.alvero.ui.format.CountFormat;
import com.alvero.ae.grouping.GroupingAction;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.probes.ProbeConstants;

import javax.swing.Icon;

public final class CallNodeRenderer extends CellRenderer {
  public static final String ELLIPSIS_TEXT = "<...>";
  public static final String EXPAND_FILTERED_CALLS_TEXT = "Expand filtered calls";
  public static final String UNDO_EXPAND_FILTERED_CALLS_TEXT = "Undo \"Expand Filtered Calls\"";

  /**
   * Example: 1 gives "<1 call>" and 3 gives "<3 calls>".
   */
  @NotNull public static String callCountLabel(final int directCallCount) {
    return "<" + directCallCount + (directCallCount == 1 ? " call>" : " calls>");
  }

  @NotNull private final AppResources context;
  @NotNull private final IconRegistry icons;
  @NotNull private final AppModel snapshotProvider;
  @NotNull private final RenderMode mode;
  /**
   * Weights used for hot-spot icons; when this is null, pickIcon never returns an icon.
   */
  @Nullable2 private final WeightCalculator stats;
  @NotNull private final CallTreeOptions tracingMode;

  /**
   * render in direct-call mode with expansion enabled, and activateNode for any method row, both
   * call Assertions.fail when this is null.
   */
  @Nullable2 private CallTreeModel filter;
  private boolean expandEnabled = true;
  private boolean collapseEnabled = true;
  private boolean countEnabled = true;
  private boolean labelsEnabled = true;

  @NotNull private Colors textStyle = Colors.NORMAL;

  public enum RenderMode {
    DIRECT_CALL,
    BACK_CALL,
    METHOD_LIST,
    METHOD_LIST_CALL_COUNTING
  }

  public CallNodeRenderer(@NotNull AppResources context,
                          @NotNull AppModel snapshotProvider,
                          @NotNull RenderMode mode,
                          @Nullable2 WeightCalculator stats,
                          @NotNull CallTreeOptions tracingMode) {
    this.context = context;
    icons = context.getIcons();
    this.snapshotProvider = snapshotProvider;
    this.mode = mode;
    this.stats = stats;
    this.tracingMode = tracingMode;
  }

  public CallNodeRenderer(@NotNull AppResources context,
                          @NotNull AppModel snapshotProvider,
                          @NotNull RenderMode mode,
                          @NotNull CallTreeOptions tracingMode) {
    this(context, snapshotProvider, mode, null, tracingMode);
  }

  public void setFilter(@Nullable2 CallTreeModel filter) {
    this.filter = filter;
  }

  @Override
  protected void render(@NotNull ChangeEvent e) {
    // Every cell value is cast to TreeNode2 first, so a value of any other type fails here with a
    // ClassCastException.
    TreeNode2 value = (TreeNode2)e.value;
    if (value instanceof TreeRowData) {
      TreeRowData row = (TreeRowData)value;
      Object data = row.data;
        if (data instanceof FinalizerInfo) {
          FinalizerRenderer.render(((FinalizerInfo)data), this, icons);
          return;
        }
        
        if (data instanceof NodeId) {
          NodeId node = (NodeId)data;
          // The root node stands for all threads and gets a fixed label with no icons.
          if (node.isRoot()) {
            appendText("<All threads>");
            return;
          }
          FinalizerInfo finalizerInfo = row.owner;
          boolean paintAsGreyed = false;
          int methodId = node.getMethodId();
          ProfilingSession session = snapshotProvider.getSession();
          MethodInfo methodInfo = session.getFrameMethod(methodId);
          boolean own = methodInfo.own;
          // Only direct-call rows with expansion enabled show the collapsed state: a marked row is
          // greyed in its label, and otherwise a positive count of hidden filtered calls is shown
          // first as "<n calls>", with an expand link in interactive views.
          if (expandEnabled) {
            if (mode == RenderMode.DIRECT_CALL) {
              CallTreeModel filter = this.filter;
              if (filter == null) {
                Assertions.fail();
              }
              paintAsGreyed = CallMarks.isMarkedOn(filter, row);

              if (!paintAsGreyed) {
                int count = CallMarks.countMarks(filter, row);
                if (count > 0) {
                  appendStyled(callCountLabel(count), Colors.GRAYED);
                  if (e.interactive) appendLink(EXPAND_FILTERED_CALLS_TEXT);
                  appendGap(Spacing.SMALL);
                }
              }
            }
          }
          Icon hotSpotIcon = pickIcon(finalizerInfo, methodId);
          if (hotSpotIcon != null) {
            appendIcon(hotSpotIcon);
            appendGap(Spacing.SMALL);
          }

          // The location printed comes from the parent frame's method together with this row's
          // line number; for own rows it is shown even when counts are off, and the blue border
          // icon comes first when labels are on.
          if (countEnabled || own) {
            if (own && labelsEnabled) {
              appendIcon(IconRegistry.blueBorderIcon);
              appendGap(Spacing.SMALL);
            }
            MethodInfo methodInfoEx = session.findFrameInfo(session.getFrameTable().parentOf(methodId));
            if (methodInfoEx != null) {
              methodInfoEx.printLocationWithSeparators(this, session.getLineNumber(methodId), textStyle, null, Spacing.SMALL);
            }
          }
          // Own rows show only the location, never the method label.
          if (!own) {
            renderMethodLabel(methodInfo, paintAsGreyed, e.interactive);
          }

          return;
        }

        if (data instanceof SourcePoint) {
          SourcePoint cycle = (SourcePoint)data;
          renderCall(cycle.method, cycle.line, e.interactive);
          // An expanded call site is one where the method calls itself.
          if (cycle.expanded) {
            appendText(" (The method calls itself recursively)");
          }
          return;
        }

        if (data instanceof EventNode) {
          EventNode event = (EventNode)data;
          EventDetails details = event.details();
          appendIcon(details.icon(icons));
          appendGap(Spacing.SMALL);
          
          appendStyled(details.getTitle(), Colors.NORMAL);
          appendGap(Spacing.SMALL);
          appendStyled(TextUtils.forDisplay(event.label), Colors.GRAYED);
          // Durations are divided by 1,000,000 to give the milliseconds shown, and the average
          // branch runs only when count is at least 2, so it cannot divide by zero; for example,
          // count 4 and totalDuration 10,000,000 give an average of 2 ms after integer division.
          if (e.interactive) {
            appendLink(
              event.count < 2 ? "Open event"
              : "Open the longest (" + CountFormat.format(event.maxDuration / 1000000) + "ms) of " + CountFormat.format(event.count) + " events"
                + " (average " + CountFormat.format(event.totalDuration / event.count / 1000000) + " ms)"
            );
          }
          return;
        }

        if (data instanceof NoAllocationInfo) {
          appendText("<Objects without allocation information>");
          return;
        }
        throw new IllegalIndexException(data);
    }

    if (value instanceof DescribedText) {
      appendText(((DescribedText)value).getValue());
    } else if (value instanceof MethodInfo) {
      renderCall((MethodInfo)value, 0, e.interactive);
    } else {
      Comparisons.unsupported();
    }
  }

  private void renderCall(@NotNull MethodInfo method, int line, boolean expandRequested) {
    renderMethodLabel(method, false, expandRequested);
    method.printLocationWithSeparators(this, line, textStyle, Spacing.SMALL, null);
  }

  /**
   * Read once when the class loads, with true as the default; when it is on and a root is known,
   * shares are measured against that root's own total rather than the global one.
   */
  private static final boolean PER_THREAD_MAX_FLAG = Properties.getBoolean("yjp.per.thread.max", true);

  // Hot spot icon for methods taking at least 3% of the root's measure
  @Nullable2 private Icon pickIcon(@Nullable2 FinalizerInfo root, int methodId) {
    if (methodId == -1 || stats == null) {
      return null;
    }
    Measure totalMeasure = stats.measure;
    long rootMeasure;
    if (PER_THREAD_MAX_FLAG && root != null) {
      rootMeasure = totalMeasure.getValueForNode(root, 0);
    } else {
      rootMeasure = totalMeasure.getValue(0);
    }
    // A zero or negative root total yields no icon, which also avoids dividing by zero.
    if (rootMeasure <= 0) {
      return null;
    }
    long subsystemMeasure = totalMeasure.getValue(methodId);
    // Values below the measure's threshold never get an icon, whatever their share.
    if (subsystemMeasure < totalMeasure.getThreshold()) {
      return null;
    }
    if ((float)subsystemMeasure / rootMeasure < 0.03F) {
      return null;
    }
    // Example: with a root total of 1000, a method total of 50 passes the 3% test at 5%; an own
    // weight of 2 is 4% of 50, below 5%, and gives the caller-of-hot-spot icon, while a weight of
    // 10 gives the large hot-spot icon.
    long methodMeasure = stats.weightOf(methodId);
    if ((float)methodMeasure / subsystemMeasure < 0.05F) {
      return icons.callerOfHotSpotLabel;
    } else {
      return icons.hotSpotLabelLarge;
    }
  }

  private void renderMethodLabel(@NotNull MethodInfo method, boolean highlight, boolean expandRequested) {
    // isEnabled picks the empty icon variants and the filtered-method tooltip; the render mode
    // picks the icon family.
    boolean isOpposite = method.isEnabled();
    Icon icon;
    switch (mode) {
      case DIRECT_CALL:
        icon = isOpposite ? icons.callDiagEmpty : icons.callDiagFilled;
        break;
      case BACK_CALL:
        icon = isOpposite ? icons.callDiagEmptyFramed : icons.callDiagFilledFramed;
        break;
      case METHOD_LIST:
      case METHOD_LIST_CALL_COUNTING:
        icon = icons.getCallArrowIcon(isOpposite);
        break;
      default:
        throw new IllegalIndexException(mode);
    }
    // The call-counting list shows a bare icon with no tooltip and never shows the ellipsis.
    if (mode == RenderMode.METHOD_LIST_CALL_COUNTING) {
      if (labelsEnabled) {
        appendIcon(icon);
      }
    } else {
      String tooltip;
      if (isOpposite) {
        tooltip = "Filtered method - see \"Settings | Filters...\"";
      } else {
        tooltip = "Non-filtered method - see \"Settings | Filters...\"";
      }
      if (labelsEnabled) {
        appendIcon(icons.labeledIcon(icon, tooltip));
      }
      // highlight carries the greyed state from render, so the ellipsis and its expand link appear
      // only on collapsed rows, and only when collapse display is on.
      if (highlight && collapseEnabled) {
        appendStyled(ELLIPSIS_TEXT, Colors.GRAYED);
        if (expandRequested) appendLink(EXPAND_FILTERED_CALLS_TEXT);
      }
    }

    if (method.isExcludedByAdaptiveTracing() && tracingMode == CallTreeOptions.MARK_ADAPTIVE_TRACING) {
      appendGap(Spacing.TINY);
      appendIcon(icons.excludedByAdaptiveTracingLabel);
    }

    // A gap is added only when something was already appended to this cell, so a bare name starts
    // flush.
    if (getItemCount() > 0) {
      appendGap(Spacing.SMALL);
    }

    if (!method.special) {
      int mask = method.getMask();
      // The wall-time tag appears only for methods that have wall time set but not the
      // always-wall-time bit.
      if (MethodInfo.WALL_TIME.isSet(mask)) {
        if (!MethodInfo.ALWAYS_WALL_TIME.isSet(mask)) {
          appendText("[Wall Time] ");
        }
      }
    }
    appendMethodName(this, method, false);
  }

  /**
   * Special methods print their name alone, and non-Java methods print themselves; Java methods
   * get the package in plain text, the short class name and the method name in bold, and then the
   * signature's display text.
   */
  public static void appendMethodName(HyperlinkHandler sink, MethodInfo method, boolean showInnerNamesForConstructors) {
    if (method.special) {
      sink.appendText(method.getName());
    } else if (method.isNonJava()) {
      method.printMethodName(sink);
    }
    else {
      ClassRef classInfo = method.getDeclaringClass();
      String packageName = classInfo.getPackageName();
      if (!packageName.isEmpty()) {
        sink.appendText(packageName).appendText(".");
      }
      sink.appendStyled(classInfo.getShortName(), Colors.BOLD);
      sink.appendText(".");
      String methodName = (showInnerNamesForConstructors ? method.getUnsuffixedName() : method.getName());
      int pos = -1;
      if (pos < 0) {
        sink.appendStyled(methodName, Colors.BOLD);
      }
      else {
        String prefix = methodName.substring(0, pos + 1);
        String suffix = methodName.substring(pos + 1);
        sink.appendText(prefix).appendStyled(suffix, Colors.BOLD);
      }
      sink.appendText(method.getSignature().getDisplayText());
    }
  }

  /**
   * Builds a plain-text form with no package, and appends the signature only if it fits; for
   * example, with 50 characters already in the builder, a 20-character signature and a limit of
   * 64, the text ends in "(...)" instead.
   */
  public static void appendMethodText(StringBuilder builder, MethodInfo method, boolean showInnerNamesForConstructors, int limit) {
    if (method.special) {
      builder.append(method.getName());
    }
    else {
      ClassRef classInfo = method.getDeclaringClass();
      builder.append(classInfo.getShortName());
      builder.append(".");
      String methodName = (showInnerNamesForConstructors ? method.getUnsuffixedName() : method.getName());
      int pos = -1;
      if (pos < 0) {
        builder.append(methodName);
      } else {
        String prefix = methodName.substring(0, pos + 1);
        String suffix = methodName.substring(pos + 1);
        builder.append(prefix).append(suffix);
      }
      String signature = method.getSignature().getDisplayText();
      if (builder.length() + signature.length() < limit) {
        builder.append(signature);
      } else {
        builder.append("(...)");
      }
    }
  }

  protected void activateNode(@NotNull TreeTable<?> treeTable, @NotNull TreeNode2 item) {
    if (item instanceof TreeRowData) {
      TreeRowData row = ((TreeRowData)item);
      Object data = row.data;

      if (data instanceof NodeId) {
        CallTreeModel filter = this.filter;
        if (filter == null) {
          Assertions.fail();
        }
        // Same precedence as in render: a collapsed row is expanded first, and filtered
        // calls are expanded only if the row is not collapsed.
        if (CallMarks.isMarkedOn(filter, row)) {
          CallMarks.markNodeAndClear(filter, row, treeTable);
        } else if (CallMarks.countMarks(filter, row) > 0) {
          CallMarks.unmarkSubtree(filter, row, treeTable);
        }
      } else if (data instanceof EventNode) {
        EventNode node = (EventNode)data;
        int rowId = node.rowId;
        // Rows whose id ProbeConstants says to ignore do not navigate; the others open the event
        // through a navigation target built on the snapshot provider.
        if (!ProbeConstants.shouldIgnoreRow(rowId)) {
          ComponentContext context = ContextRegistry.createContext(treeTable);
          GroupingAction.open(this.context, context, new NavigationTarget(snapshotProvider, rowId));
        }
      }
    }
  }

  /**
   * When off, direct-call rendering skips both the greying of collapsed rows and the hidden-call
   * counts.
   */
  public void setExpandEnabled(boolean expandEnabled) {
    this.expandEnabled = expandEnabled;
  }

  /**
   * Controls only the ellipsis and expand link on greyed rows.
   */
  public void setCollapseEnabled(boolean collapseEnabled) {
    this.collapseEnabled = collapseEnabled;
  }

  /**
   * When off, the parent location is printed only for own methods.
   */
  public void setCountEnabled(boolean countEnabled) {
    this.countEnabled = countEnabled;
  }

  /**
   * When off, the method icons, the own-method border icon and the counting-mode icon are left
   * out.
   */
  public void setLabelsEnabled(boolean labelsEnabled) {
    this.labelsEnabled = labelsEnabled;
  }

  /**
   * Style used for the location text printed after method names.
   */
  public void setTextStyle(@NotNull Colors textStyle) {
    this.textStyle = textStyle;
  }

  @Override
  protected void activate(@NotNull TreeTable table, @NotNull Object item) {
    activateNode(((TreeTable<?>)table), ((TreeNode2)item));
  }
}
