/*
 * Kinds of message, each tied to a MessageDialogs icon method; getIcon calls that supplier on
 * every use instead of storing an icon.
 */
package com.alvero.help.dialogs;

import com.alvero.annotations.NotNull;
import com.alvero.util.MessageDialogs;

import java.util.function.Supplier;

import javax.swing.Icon;

public enum MessageType {
  INFORMATION(MessageDialogs::informationIcon),
  WARNING(MessageDialogs::warningIcon),
  ERROR(MessageDialogs::errorIcon);

  @NotNull private final Supplier<Icon> icon;

  MessageType(@NotNull Supplier<Icon> icon) {
    this.icon = icon;
  }

  @NotNull
  public Icon getIcon() {
    return icon.get();
  }
}
