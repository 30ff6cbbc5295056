/*
 * Chained holder of a page's title and icon. create starts with an empty title and no icon, and
 * each setter returns the same builder. The getters return the last values set.
 */
package com.alvero.ui.page;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import javax.swing.Icon;

/**
 * The title and icon of a page of a profiling view.
 */
public final class PageBuilder {
  @NotNull private String title = "";
  @Nullable private Icon icon;

  @NotNull
  public static PageBuilder create() {
    return new PageBuilder();
  }

  @NotNull
  public PageBuilder title(@NotNull String title) {
    this.title = title;
    return this;
  }

  /**
   * Passing null removes the icon.
   */
  @NotNull
  public PageBuilder icon(@Nullable Icon icon) {
    this.icon = icon;
    return this;
  }

  @NotNull
  public String getTitle() {
    return title;
  }

  @Nullable
  public Icon getIcon() {
    return icon;
  }
}
