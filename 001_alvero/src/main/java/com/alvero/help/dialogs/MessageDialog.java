package com.alvero.help.dialogs;

import com.alvero.annotations.NotNull;

/**
 * A message to show with an OK button: its kind, title and HTML text.
 */
public final class MessageDialog {
  @NotNull private final MessageType type;
  @NotNull private String title = "";
  @NotNull private String messageHtml = "";

  public MessageDialog(@NotNull MessageType type) {
    this.type = type;
  }

  @NotNull
  public MessageType getType() {
    return type;
  }

  @NotNull
  public String getTitle() {
    return title;
  }

  public void setTitle(@NotNull String title) {
    this.title = title;
  }

  @NotNull
  public String getMessageHtml() {
    return messageHtml;
  }

  /**
   * The body of an HTML text, without the html tags.
   */
  public void setMessageHtml(@NotNull String messageHtml) {
    this.messageHtml = messageHtml;
  }
}
