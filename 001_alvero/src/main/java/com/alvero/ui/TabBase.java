/*
 * Runs a background computation for each input of an Observable source and shows the result on the
 * event dispatch thread. setSource subscribes with switchMap, so when a new input arrives, the
 * result of an earlier input that is still computing is ignored. computeResult runs on the shared
 * daemon pool from Executors. A failure is reported and swallowed, so the subscription survives
 * it. show then gives the query to a TreeTable content before calling applyResult, so setContent
 * must come before results arrive for the table to receive them.
 */
package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.contract.BackgroundThread;
import com.alvero.base.UiThread;
import com.alvero.help.ClipboardUtil;
import com.alvero.rx.Schedulers;
import com.alvero.ui.table.ItemQuery;
import com.alvero.ui.tree.TreeTable;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.awt.BorderLayout;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A view whose rows are computed in the background from each input of its source: computeResult
 * runs on the thread pool, then the table shows the query it returns and applyResult runs on the
 * event dispatch thread.
 */
public abstract class TabBase extends JPanel {
  @NotNull
  protected final Executors executors = Executors.INSTANCE;
  @NotNull
  protected final AppResources resources;
  @Nullable
  private JComponent content;
  @Nullable
  private Disposable subscription;

  protected TabBase(@NotNull AppResources resources) {
    super(new BorderLayout());
    this.resources = resources;
  }

  /**
   * Replaces the input the rows are computed from.
   */
  public void setSource(@NotNull Observable<?> source) {
    // Disposing the previous subscription first keeps two sources from feeding show at the same
    // time.
    if (subscription != null) subscription.dispose();
    // onErrorComplete turns a failed computation into an empty inner stream, so one failing input
    // does not end the whole subscription.
    subscription = source
      .switchMap(input -> Observable.fromCompletionStage(CompletableFuture.supplyAsync(() -> computeResult(input), executors.getThreadPool()))
        .doOnError(e -> ClipboardUtil.reportFailure().apply(e))
        .onErrorComplete())
      .observeOn(Schedulers.edt())
      .subscribe(this::show);
  }

  protected void setContent(@NotNull JComponent content) {
    this.content = content;
    // A TreeTable is wrapped in a scroll pane, but content keeps the bare component, so show and
    // getContent see the table itself.
    add(content instanceof TreeTable ? new JScrollPane(content) : content, BorderLayout.CENTER);
  }

  @Nullable
  public JComponent getContent() {
    return content;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private void show(@NotNull ItemQuery result) {
    // Only a TreeTable content gets the new model; any other content is left to applyResult.
    if (content instanceof TreeTable table) {
      table.setModel(result, table.getColumns());
    }
    applyResult(result);
  }

  @BackgroundThread
  @NotNull
  protected abstract ItemQuery computeResult(@NotNull Object input);

  @UiThread
  protected abstract void applyResult(@NotNull ItemQuery result);

  /**
   * The threads views compute on.
   */
  public static final class Executors {
    @NotNull
    static final Executors INSTANCE = new Executors();

    /**
     * With a core size of 0 and a SynchronousQueue, no task ever waits in a queue: each submission
     * reuses an idle thread or starts a new one, and idle threads end after 60 seconds.
     */
    @NotNull
    private final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
      new SynchronousQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "View computation");
        // Daemon threads do not keep the JVM running when the program exits.
        thread.setDaemon(true);
        return thread;
      });

    /**
     * Those of the running program.
     */
    @NotNull
    public Executors current() {
      return INSTANCE;
    }

    @NotNull
    public ThreadPoolExecutor getThreadPool() {
      return threadPool;
    }
  }
}
