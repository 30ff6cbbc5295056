package com.alvero.ui.detail;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.tabs.DetailTab;

import java.util.function.Supplier;

import javax.swing.JComponent;

/**
 * A detail tab under its own title whose work another detail tab does; that tab is made when it is
 * first needed.
 */
public class NamedTab extends DetailTab {
  @NotNull private final Supplier<? extends DetailTab> factory;
  @Nullable private DetailTab tab;

  public NamedTab(@NotNull String title, @NotNull Supplier<? extends DetailTab> factory) {
    super(title);
    this.factory = factory;
  }

  @NotNull
  private DetailTab getTab() {
    if (tab == null) {
      tab = factory.get();
    }
    return tab;
  }

  @Override
  @NotNull
  public String getEmptyMessage() {
    return getTab().getEmptyMessage();
  }

  @Override
  public boolean isApplicable(@NotNull ComponentContext context) {
    return getTab().isApplicable(context);
  }

  @Override
  @NotNull
  public JComponent createView(@NotNull ComponentContext context) {
    return getTab().createView(context);
  }
}
