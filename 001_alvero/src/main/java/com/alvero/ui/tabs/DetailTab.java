package com.alvero.ui.tabs;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.context.ComponentContext;

import javax.swing.JComponent;

/**
 * A tab under a view that shows details of the view's selection: it applies to some selections
 * and builds its content from the selection's context.
 */
public abstract class DetailTab {
  @NotNull private final String title;
  @Nullable private String description;

  protected DetailTab(@NotNull String title) {
    this.title = title;
  }

  @NotNull
  public String getTitle() {
    return title;
  }

  @Nullable
  public String getDescription() {
    return description;
  }

  public void setDescription(@Nullable String description) {
    this.description = description;
  }

  /**
   * Shown instead of the content while the tab does not apply.
   */
  @NotNull
  public String getEmptyMessage() {
    return "Select a row in the upper table";
  }

  public abstract boolean isApplicable(@NotNull ComponentContext context);

  /**
   * Whether the tab is shown at all.
   */
  public boolean isAvailable() {
    return true;
  }

  /**
   * Whether the view, once made, stays while the tab applies and is given each later selection
   * through publishSelection instead of being made again.
   */
  public boolean isAlwaysVisible() {
    return false;
  }

  public void publishSelection(@NotNull ComponentContext context) {
  }

  @NotNull
  public abstract JComponent createView(@NotNull ComponentContext context);
}
