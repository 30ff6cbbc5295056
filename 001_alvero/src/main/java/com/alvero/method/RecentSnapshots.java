package com.alvero.method;

import com.alvero.util.concurrent.UncheckedClose;
import com.alvero.help.dialogs.DialogHost;
import com.alvero.help.dialogs.MessageDialog;
import com.alvero.help.dialogs.MessageType;
import com.alvero.ae.snapshots.SnapshotManager;
import com.alvero.agent.AgentRegistry;
import com.alvero.lifecycle.Disposer;
import com.alvero.lifecycle.Lifecycle;
import com.alvero.lifecycle.Persistable;
import com.alvero.lifecycle.XmlStore;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.g.allocation.TempFiles;
import com.alvero.help.ProgressMonitor;
import com.alvero.deobfuscation.Deobfuscation;
import com.alvero.deobfuscation.DeobfuscatorType;
import com.alvero.ui.FilterManager;
import com.alvero.util.ElementIterable;
import com.alvero.util.FileUtils;
import com.alvero.util.SnapshotException;
import com.alvero.util.XmlUtils;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class RecentSnapshots implements Persistable {

  // === FIELDS ===
  private final @NotNull FilterManager filterManager;
  /**
   * Used only to remember the parent directory of each snapshot that is opened or closed.
   */
  private final @NotNull SnapshotManager fileHistory;
  private final @NotNull DialogHost dialogs;
  private final @NotNull XmlStore xmlStore;
  /**
   * Registry of currently open snapshot models; it is the source of open/close events and of the
   * "already open" check.
   */
  private final @NotNull AgentRegistry openSnapshots;

  /**
   * Ordered oldest first: recordOpened moves a freshly opened file to the end, so the last element
   * is the most recently opened.
   */
  private final @NotNull ArrayList<RecentSnapshot> entries;
  /**
   * Each onNext carries the live entries list itself, not a copy, so subscribers see later
   * mutations through the same reference.
   */
  private final @NotNull PublishSubject<List<? extends RecentSnapshot>> changes;
  /**
   * Keyed by the FileUtils.getPath string of a file; it is not persisted and changing it does not
   * notify subscribers.
   */
  private final @NotNull HashMap<String, Deobfuscation> deobfuscations;

  // === CONSTRUCTOR ===
  public RecentSnapshots(@NotNull final FilterManager filterManager,
                         @NotNull final SnapshotManager fileHistory,
                         @NotNull final DialogHost dialogs,
                         @NotNull final XmlStore xmlStore,
                         @NotNull final AgentRegistry openSnapshots,
                         @NotNull final Lifecycle hooks,
                         @NotNull final Disposer disposer) {
    this.entries = new ArrayList<>();
    this.changes = PublishSubject.create();

    this.deobfuscations = new HashMap<>();

    this.filterManager = filterManager;
    this.fileHistory = fileHistory;
    this.dialogs = dialogs;
    this.xmlStore = xmlStore;
    this.openSnapshots = openSnapshots;

    // Opening a model moves or appends its file to the end of the list; removal passes false,
    // which appends an unknown file but never reorders.
    final Disposable openSub = this.openSnapshots.getCreatedObservable().subscribe(model -> {
      recordOpened(model, true);
    });
    final Disposable closeSub = this.openSnapshots.getRemovedObservable().subscribe(model -> {
      recordOpened(model, false);
    });
    // Both subscriptions are bundled so the disposer tears them down together.
    disposer.add(new CompositeDisposable(openSub, closeSub)::dispose);

    // Registration happens before loading, so the lifecycle already knows this object even if the
    // stored XML yields no entries.
    hooks.register(this);
    loadEntries();
  }

  // === PERSISTABLE ===
  private static @NotNull String storeName() {
    // Used both as the root element name of the written document and as the base of the store file
    // name, "/snapshots2.xml".
    return "snapshots2";
  }

  private static @NotNull String storePath() {
    return "/" + storeName() + ".xml";
  }

  private void loadEntries() {
    // A null root means nothing is stored yet, and the list stays empty.
    final Element root = xmlStore.load(storePath());
    if (root == null) {
      return;
    }

    final Element recentSnapshots = XmlUtils.getChild(root, "recent-snapshots");
    if (recentSnapshots == null) {
      Assertions.fail();
    }
    // Entries keep their document order. Any exception while reading one entry drops only that
    // entry, and entries whose path is not a regular file are silently skipped.
    for (Element e : new ElementIterable(recentSnapshots)) {
      try {
        String path = e.getAttribute("path");
        File file = new File(path);
        if (!file.isFile()) {
          continue;
        }

        Deobfuscation deobfuscation;
        Element d = XmlUtils.getChild(e, "deobfuscator");
        if (d != null) {
          final DeobfuscatorType type = DeobfuscatorType.fromName(d.getAttribute("type"));
          File logFile = new File(d.getAttribute("log-file-path"));
          deobfuscation = new Deobfuscation(type, logFile);
        } else {
          deobfuscation = Deobfuscation.NONE;
        }
        entries.add(new RecentSnapshot(file, deobfuscation));
      } catch (Exception ignore) {}
    }
  }

  @Override public void save() {
    Element root = XmlUtils.createDocument(storeName());
    Document document = root.getOwnerDocument();

    final Element openSnapshots = document.createElement("open-snapshots");
    root.appendChild(openSnapshots);
    // Every open file is first merged into the list, without reordering, so open snapshots are
    // written too; each call also fires notifyChanged.
    for (AppModel m : this.openSnapshots.getAgents()) {
      recordOpened(m, false);
    }

    Element recent = document.createElement("recent-snapshots");
    // Passing true keeps open files in the output, but listEntries still prunes unreadable entries
    // from the list as a side effect.
    for (RecentSnapshot descr : listEntries(true)) {
      Element e = document.createElement("snapshot");
      e.setAttribute("path", FileUtils.getPath(descr.file));

      if (descr.deobfuscation.getType() != DeobfuscatorType.NONE) {
        Element d = document.createElement("deobfuscator");
        d.setAttribute("type", descr.deobfuscation.getType().getName());
        File logFile = descr.deobfuscation.getLogFile();
        if (logFile == null) {
          Assertions.fail();
        }
        d.setAttribute("log-file-path", FileUtils.getPath(logFile));
        e.appendChild(d);
      }
      recent.appendChild(e);
    }
    root.appendChild(recent);
    xmlStore.save(storePath(), document);
  }

  // === CONTENT ===
  public @NotNull PublishSubject<List<? extends RecentSnapshot>> getChanges() {
    PublishSubject<List<? extends RecentSnapshot>> result = changes;
    assert result != null;
    return result;
  }

  public void notifyChanged() {
    changes.onNext(entries);
  }

  /**
   * @param includeOpen include currently open snapshot(s)
   */
  public @NotNull RecentSnapshot[] listEntries(boolean includeOpen) {
    ArrayList<RecentSnapshot> result = new ArrayList<>(entries.size());
    for (int i = 0; i < entries.size(); i++) {
      RecentSnapshot descr = entries.get(i);
      if (!descr.isReadable()) {
        entries.remove(i);
        i--;
        continue;
      }
      if (!includeOpen && openSnapshots.hasAgentFor(descr.file)) {
        continue;
      }
      result.add(descr);
    }
    RecentSnapshot[] array = result.toArray(new RecentSnapshot[0]);
    assert array != null;
    return array;
  }

  // === OPERATIONS ===
  public void renameSnapshot(@NotNull File oldFile, @NotNull File newFile) {
    for (int i = 0; i < entries.size(); i++) {
      RecentSnapshot descr = entries.get(i);
      if (FileUtils.isSameFile(descr.file, oldFile)) {
        entries.set(i, new RecentSnapshot(newFile, descr.deobfuscation));
      }
    }
    notifyChanged();
  }

  public void removeSnapshots(@NotNull List<? extends File> files) {
    for (File file : files) {
      // Scanning backward lets removal happen without skipping the element that shifts down, and
      // all duplicates of a file are removed.
      for (int i = entries.size() - 1; i >= 0; i--) {
        if (FileUtils.isSameFile(entries.get(i).file, file)) {
          entries.remove(i);
        }
      }
    }
    notifyChanged();
  }

  public @Nullable Deobfuscation getDeobfuscation(@NotNull File file) {
    for (RecentSnapshot descr : entries) {
      if (FileUtils.isSameFile(file, descr.file)) {
        return descr.deobfuscation;
      }
    }
    return deobfuscations.get(FileUtils.getPath(file));
  }

  public void setDeobfuscation(@NotNull File file, @NotNull Deobfuscation deobfuscation) {
    RecentSnapshot descr = new RecentSnapshot(file, deobfuscation);
    boolean stored = false;
    // Only the last matching entry is replaced; if none matches, the file is appended as the
    // newest entry.
    for (int i = entries.size() - 1; i >= 0; i--) {
      if (FileUtils.isSameFile(file, entries.get(i).file)) {
        stored = true;
        entries.set(i, descr);
        break;
      }
    }
    if (!stored) {
      entries.add(descr);
    }
    notifyChanged();
  }

  /**
   * A model without a snapshot file is ignored entirely, including the directory history.
   */
  private void recordOpened(@NotNull AppModel m, boolean scrollTo) {
    File file = m.getSnapshotFile();
    if (file == null) {
      return;
    }
    fileHistory.addParentSnapshotDir(file);

    // Searching for snapshot
    boolean loaded = false;
    for (int i = entries.size() - 1; i >= 0; i--) {
      RecentSnapshot s = entries.get(i);
      if (FileUtils.isSameFile(file, s.file)) {
        loaded = true;
        // Only open events move an existing entry to the end; close events leave the order
        // untouched.
        if (scrollTo) {
          // Add already loaded file to the end of the list
          entries.remove(s);
          entries.add(s);
        }
        break;
      }
    }

    if (!loaded) {
      entries.add(new RecentSnapshot(file, Deobfuscation.NONE));
    }

    notifyChanged();
  }

  public void open(@NotNull File file, @NotNull SnapshotLoadOptions options, @Nullable Runnable credits) {
    // Leftover temporary files are cleared before any check, even if the open then fails.
    UncheckedClose.runUnchecked(TempFiles::deleteOrphanedFiles);

    final String name = FileUtils.getPath(file);
    // Each failed precondition throws SnapshotException with a message naming the path, and no
    // model is created.
    if (!file.exists()) {
      throw new SnapshotException("File " + name + " does not exist");
    } else if (!file.canRead()) {
      throw new SnapshotException("Cannot read file " + name);
    } else if (file.isDirectory()) {
      throw new SnapshotException("File " + name + " is a directory");
    }

    if (this.openSnapshots.hasAgentFor(file)) {
      throw new SnapshotException("Snapshot " + FileUtils.getPath(file) + " is already open");
    }

    LoadWarnings warnings = new LoadWarnings();
    // The warnings collector is handed to the model, so it can only fill during construction or
    // registration; it is read right after register returns.
    AppModel appModel = new AppModel(filterManager, file, warnings, options);
    ProgressMonitor.instance().setProgress(0);
    this.openSnapshots.register(appModel);
    if (credits != null) {
      EventQueue.invokeLater(credits);
    }

    ArrayList<String> messages = warnings.getWarnings();
    if (!messages.isEmpty()) {
      // The dialog is queued on the event thread, and the messages are joined as HTML with a blank
      // line between each.
      EventQueue.invokeLater(() -> {
        MessageDialog messageDialog = new MessageDialog(MessageType.WARNING);
        messageDialog.setTitle("Snapshot Loaded with Warnings");
        messageDialog.setMessageHtml(String.join("<br><br>", messages));
        dialogs.show(messageDialog);
      });
    }
  }

  public void putDeobfuscation(@NotNull String filePath, @NotNull Deobfuscation deobfuscation) {
    deobfuscations.put(filePath, deobfuscation);
  }

  // === INNER CLASSES ===
  public static final class RecentSnapshot {
    // === FIELDS ===
    public final @NotNull File file;
    public final @NotNull Deobfuscation deobfuscation;

    // === CONSTRUCTOR ===
    public RecentSnapshot(@NotNull File file, @NotNull Deobfuscation deobfuscation) {
      this.file = file;
      this.deobfuscation = deobfuscation;
    }

    // === CONTENT ===
    public boolean isReadable() {
      if (!file.isFile()) {
        return false;
      }
      try {
        SnapshotHeader.open(file);
        return true;
      } catch (Exception ignore) {
        return false;
      }
    }
  }
}
