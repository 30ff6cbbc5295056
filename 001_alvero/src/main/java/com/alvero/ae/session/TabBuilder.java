/*
 * Fluent builder that creates a view from a supplier and adds it to a TabbedPane as a tab. Each
 * setter stores one setting and returns the builder. attachTo reads the sub-tab index of the
 * selected tab when keepSelection is set, creates the view, and inserts it with placeTab or
 * addTab. It then colours the title blue if highlighted and moves the new view's sub-tab holder to
 * the saved index. setViewFactory must be called before attachTo.
 */
package com.alvero.ae.session;

import com.alvero.help.ComponentUtils;
import com.alvero.ui.SubTabHolder;
import com.alvero.help.TabbedPane;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.util.Objects;
import java.util.function.Supplier;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JComponent;

public final class TabBuilder<ViewType extends JComponent> {
   @Nullable private Supplier<ViewType> viewFactory;
   @Nullable private Icon icon;
   @NotNull private String title = "";
   private boolean keepSelection ;
   /**
    * Defaults to true, so tabs go through placeTab unless a caller turns this off, as
    * SessionStatusPanel does.
    */
   private boolean customInsert = true;
   private boolean highlighted;

   @NotNull
   public static <T extends JComponent> TabBuilder<T> create() {
      return new TabBuilder<>();
   }

   private TabBuilder() {
   }

   @NotNull
   public TabBuilder<ViewType> setViewFactory(@NotNull Supplier<ViewType> factory) {
      this.viewFactory = factory;
      return this;
   }

   @NotNull
   public TabBuilder<ViewType> setIcon(@Nullable Icon icon) {
      this.icon = icon;
      return this;
   }

   @NotNull
   public TabBuilder<ViewType> setTitle(@NotNull String title) {
      this.title = title;
      return this;
   }

   @NotNull
   public TabBuilder<ViewType> setKeepSelection(boolean keep) {
      this.keepSelection = keep;
      return this;
   }

   /**
    * A highlighted tab has its title in the highlight colour.
    */
   @NotNull
   public TabBuilder<ViewType> setHighlighted(boolean highlighted) {
      this.highlighted = highlighted;
      return this;
   }

   @NotNull
   public TabBuilder<ViewType> setCustomInsert(boolean customInsert) {
      this.customInsert = customInsert;
      return this;
   }

   @NotNull
   public ViewType attachTo(@NotNull TabbedPane tabs) {
      // carry the sub-tab selection of the current view over to the new one
      int selection = -1;
      // Read before the new view exists, so the index comes from the tab that was selected before
      // this call.
      JComponent current = (JComponent)tabs.getSelectedComponent();
      if (this.keepSelection && current != null) {
         SubTabHolder controller = ComponentUtils.findAncestor(SubTabHolder.class, current);
         if (controller != null) {
            selection = controller.getSelectedSubTab();
         }
      }

      // Throws NullPointerException if no factory was set; the factory runs on every attachTo, so
      // attaching twice makes two views.
      ViewType view = Objects.requireNonNull(this.viewFactory).get();
      if (this.customInsert) {
         tabs.placeTab(this.title, this.icon, view);
      } else {
         tabs.addTab(this.title, this.icon, view);
      }
      if (this.highlighted) {
         // indexOfComponent finds the new tab wherever placeTab put it.
         tabs.setForegroundAt(tabs.indexOfComponent(view), Color.BLUE);
      }

      // Still -1 when keepSelection is off, no tab was selected, or the old view had no
      // SubTabHolder ancestor.
      if (selection != -1) {
         SubTabHolder controller = ComponentUtils.findAncestor(SubTabHolder.class, view);
         if (controller != null) {
            controller.selectSubTab(selection);
         }
      }

      return view;
   }
}
