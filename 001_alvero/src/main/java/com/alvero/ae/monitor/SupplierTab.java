package com.alvero.ae.monitor;

import com.alvero.annotations.NotNull;
import com.alvero.ui.detail.NamedTab;
import com.alvero.ui.tabs.DetailTab;

import java.util.function.Supplier;

/**
 * A detail tab under the title of the tab the supplier makes.
 */
final class SupplierTab extends NamedTab {
  SupplierTab(@NotNull Supplier<? extends DetailTab> factory) {
    this(factory.get());
  }

  private SupplierTab(@NotNull DetailTab tab) {
    super(tab.getTitle(), () -> tab);
  }
}
