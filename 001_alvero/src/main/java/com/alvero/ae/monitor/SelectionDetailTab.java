/*
 * Detail tab that builds the lower pane from the FinalizerInfo selected in the upper table. It
 * applies only when the component context carries that key. createView hands the value to the
 * supplied factory. Both checks assert they run on the event dispatch thread.
 */
package com.alvero.ae.monitor;

import com.alvero.contract.Assertions;
import com.alvero.annotations.EventDispatchThread;
import com.alvero.annotations.NotNull;
import com.alvero.method.FinalizerInfo;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.tabs.DetailTab;

import java.util.function.Function;

import javax.swing.JComponent;

public final class SelectionDetailTab extends DetailTab {

  /**
   * Builds the lower view from the selected FinalizerInfo, such as a wait tree filtered by that
   * owner.
   */
  @NotNull
  private final Function<FinalizerInfo, JComponent> detailFactory;

  public SelectionDetailTab(
      @NotNull String title,
      @NotNull String description,
      @NotNull Function<FinalizerInfo, JComponent> detailFactory) {
    super(title);
    this.detailFactory = detailFactory;
    setDescription(description);
  }

  @Override
  @EventDispatchThread
  public boolean isApplicable(@NotNull ComponentContext context) {
    Assertions.checkEdt();
    return context.hasData(ContextKeys.finalizerInfoKey);
  }

  @Override
  @EventDispatchThread
  @NotNull
  public JComponent createView(@NotNull ComponentContext context) {
    Assertions.checkEdt();
    return detailFactory.apply(context.requireData(ContextKeys.finalizerInfoKey));
  }

  @Override
  @NotNull
  public String getEmptyMessage() {
    // Text for the tab when there is no view to show for the current selection.
    return "Nothing to show for the selection in the upper table";
  }
}
