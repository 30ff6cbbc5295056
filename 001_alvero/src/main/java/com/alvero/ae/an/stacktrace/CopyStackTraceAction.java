/*
 * Copies the stack trace of the single thread node in the context to the clipboard. update enables
 * the action only when the context holds a node under threadNodeKey. perform then requires that
 * node, writes it alone through a new ThreadDumpWriter and copies the resulting text.
 */
package com.alvero.ae.an.stacktrace;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.help.ClipboardUtil;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ae.threaddump.ThreadDumpWriter;

public final class CopyStackTraceAction extends ActionItem {
  @NotNull
  private final AppResources context;

  public CopyStackTraceAction(@NotNull AppResources context) {
    this.context = context;
    setTitle("Copy stack trace");
    setDescription("Copy selected stack trace to clipboard");
  }

  @Override
  public void perform(@NotNull ComponentContext ctx) {
    ThreadDumpWriter threadDumpWriter = new ThreadDumpWriter(context.getIcons());
    threadDumpWriter.appendThread(ctx.requireData(ContextKeys.threadNodeKey));
    ClipboardUtil.copyText(threadDumpWriter.getText());
  }

  @Override
  public void update(@NotNull ComponentContext ctx) {
    setEnabled(ctx.hasData(ContextKeys.threadNodeKey));
  }
}
