/*
 * Wraps the dialog's HTML body in html tags and shows it with a single OK button and its type's
 * icon.
 */
package com.alvero.help.dialogs;

import com.alvero.annotations.NotNull;
import com.alvero.util.MessageDialogs;

/**
 * Shows message dialogs in the main window.
 */
public final class DialogHost {
  public void show(@NotNull MessageDialog dialog) {
    MessageDialogs.show("<html>" + dialog.getMessageHtml() + "</html>", dialog.getTitle(),
        new String[] {"OK"}, 0, dialog.getType().getIcon());
  }
}
