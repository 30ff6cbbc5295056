/*
 * A detail tab that is offered only when the context holds a selected class. It builds its view by
 * passing that class to the factory given at construction, and it does so again on every
 * createView call.
 */
package com.alvero.ui.detail;

import com.alvero.annotations.NotNull;
import com.alvero.types.ClassRef;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.tabs.DetailTab;

import java.util.function.Function;

import javax.swing.JComponent;

/**
 * A detail tab for the class selected in the upper table.
 */
public final class FilteredTab extends DetailTab {
  @NotNull private final Function<ClassRef, JComponent> detailFactory;

  public FilteredTab(@NotNull String title, @NotNull String description, @NotNull Function<ClassRef, JComponent> detailFactory) {
    super(title);
    this.detailFactory = detailFactory;
    setDescription(description);
  }

  @Override
  public boolean isApplicable(@NotNull ComponentContext context) {
    // createView calls requireData for the class, which depends on this check having passed first.
    return context.hasData(ContextKeys.classKey);
  }

  @Override
  @NotNull
  public JComponent createView(@NotNull ComponentContext context) {
    return detailFactory.apply(context.requireData(ContextKeys.classKey));
  }
}
