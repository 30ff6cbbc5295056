/*
 * Copies the stack traces of all thread nodes in the current context to the clipboard as one text.
 * update enables the action only when the context holds a non-empty thread node list. perform
 * requires that list, adds each node in list order to one ThreadDumpWriter, then copies the
 * writer's combined text.
 */
package com.alvero.ae.an.stacktrace;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.help.ClipboardUtil;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ae.threaddump.ThreadDumpWriter;

import java.util.List;

public final class CopyAllStackTracesAction extends ActionItem {

  @NotNull
  private final AppResources context;

  public CopyAllStackTracesAction(@NotNull AppResources context) {
    this.context = context;
    setTitle("Copy all stack traces");
    setDescription("Copy all stack traces to clipboard");
    setIcon(context.getIcons().copyAllIcon);
    setShortcut("control C");
  }

  @Override
  public void perform(@NotNull ComponentContext ctx) {
    // A new writer is created on each call, so text from an earlier copy never carries over into
    // this one.
    ThreadDumpWriter threadDumpWriter = new ThreadDumpWriter(context.getIcons());
    ctx.requireData(ContextKeys.threadNodesKey).forEach(threadDumpWriter::appendThread);
    ClipboardUtil.copyText(threadDumpWriter.getText());
  }

  @Override
  public void update(@NotNull ComponentContext ctx) {
    List threads = ctx.getData(ContextKeys.threadNodesKey);
    setEnabled(threads != null && !threads.isEmpty());
  }
}
