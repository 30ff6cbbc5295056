/*
 * Builds the summary tab: a scroll container holding a grid of titled boxes for runtime, heap,
 * non-heap, garbage collector, classes, threads and system, plus boxes with settings and
 * annotation buttons. Most values are ObservableLabel, ObservableValueRow or CounterValueLabel
 * components subscribed to the same session observable, so each emitted session refreshes all of
 * them. The constructor decides once, from the AppModel, which rows and counters appear: live
 * session or not, snapshot format and version, fixed system info, and snapshot file. At the end,
 * boxes that share a first grid argument get their columns aligned.
 */
package com.alvero.ui.summary;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.method.AppModel;
import com.alvero.method.FileAccess;
import com.alvero.method.ProfilingSession;
import com.alvero.method.SnapshotHeader;
import com.alvero.g.allocation.SnapshotFormat;
import com.alvero.protocol.generated.CounterDefinitionRecordProto;
import com.alvero.protocol.generated.CounterRecordProto;
import com.alvero.protocol.generated.PropertyTableProto;
import com.alvero.swing.Ui;
import com.alvero.help.ActionButton;
import com.alvero.help.Anchor;
import com.alvero.ui.AnnotationEditor;
import com.alvero.help.FillMode;
import com.alvero.help.GridConstraints;
import com.alvero.ui.MultilineLabel;
import com.alvero.help.PanelBuilder;
import com.alvero.help.SettingEntry;
import com.alvero.help.SettingKeys;
import com.alvero.ui.TitledBox;
import com.alvero.ui.ValueDisplay;
import com.alvero.ui.ValueRow;
import com.alvero.ui.format.CountFormat;
import com.alvero.ui.common.SettingsDialog;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.counters.CounterValues;
import com.alvero.ui.layout.ScrollContainer;
import com.alvero.ui.view.format.DurationFormat;
import com.alvero.ui.view.format.IntegerFormat;
import com.alvero.ui.view.format.MemoryFormat;
import com.alvero.util.MessageDialogs;
import com.alvero.util.Properties;
import com.alvero.util.TextUtils;

import io.reactivex.rxjava3.core.Observable;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Optional;
import java.util.function.IntFunction;

import javax.swing.JLabel;
import javax.swing.JPanel;

public final class SummaryPanel extends JPanel {

  public static final String SUMMARY_TITLE = "Summary";

  /**
   * Kept as a field because lambdas read it after construction; for example, the architecture
   * label looks up the platform on every emission.
   */
  @NotNull
  private final AppModel profileInfo;

  public SummaryPanel(@NotNull AppResources context,
                      @NotNull AppModel profileInfo, @NotNull Observable<ProfilingSession> sessionObservable) {
    super(new GridBagLayout());

    Ui.install(this);

    JPanel scroller = new JPanel(new GridBagLayout());
    final ScrollContainer scrollContainer = new ScrollContainer(scroller);
    scrollContainer.trackViewportWidth = true;
    // Every box below is added to scroller, not to this panel.
    add(scrollContainer, new GridConstraints(0, 0, 1, 1, 1, 1, Anchor.CENTER, FillMode.BOTH));

    this.profileInfo = profileInfo;
    // the snapshot header is only known when there is no live connection
    Optional<SnapshotHeader> snapshotHeaderOpt = Optional.ofNullable(profileInfo.getLiveSession() != null ? null : profileInfo.getSnapshotHeader());

    int column = 0;
    final int vCellSpace = 10;
    final int hCellSpace = 10;
    // The Insets built from these values are top 10, left 10, bottom 3 and right 10 for every box,
    // following the AWT order top, left, bottom, right.
    final int headerMargin = 3;

    // External or imported snapshots get the title "Runtime"; every other model, live or not, gets
    // "Runtime & Agent".
    String runtimeAgentBoxTitle = profileInfo.isExternalSnapshot() || profileInfo.isImportedSnapshot() ? "Runtime" : "Runtime & Agent";
    TitledBox runtimeAgentBox = new TitledBox(runtimeAgentBoxTitle);
    runtimeAgentBox.addRow("Java Virtual Machine:", new ObservableValueRow("Java Virtual Machine", sessionObservable, session -> session.getProperties().getJvmDescription()));
    runtimeAgentBox.addRow("Vendor:", new ObservableLabel(sessionObservable, session -> CountFormat.orNotAvailable(session.getProperties().getProperty(Properties.JAVA_VENDOR))));
    // A negative PID counts as unknown and shows the not-available text. A PID of 0 or more is
    // shown as a plain integer.
    runtimeAgentBox.addRow("PID:", new ObservableLabel(sessionObservable, session -> {
      int pid = session.getProperties().getProto().getPid();
      return CountFormat.orNotAvailable(pid >= 0 ? Integer.toString(pid) : null);
    }));
    // A start time of 0 or less counts as unknown.
    runtimeAgentBox.addRow("Start time:", new ObservableLabel(sessionObservable, session -> {
      long startTime = session.getProperties().getProto().getVmStartTimeMs();
      return startTime > 0 ? CountFormat.formatTime(startTime) : CountFormat.orNotAvailable(null);
    }));
    // Uptime is read in nanoseconds and formatted by DurationFormat; a value of 0 or less counts
    // as unknown.
    runtimeAgentBox.addRow("Uptime:", new ObservableLabel(sessionObservable, session -> {
      long uptimeNs = session.getUptimeNs();
      return uptimeNs > 0 ? DurationFormat.INSTANCE.formatNanos(uptimeNs) : CountFormat.orNotAvailable(null);
    }));
    // CPU time comes from the latest absolute value of the named process counter and is shown with
    // DurationFormat.
    runtimeAgentBox.addRow("CPU time:", new CounterValueLabel(sessionObservable, "alvero.cpu.process.total.ns", SummaryPanel::totalCounterValue, DurationFormat.INSTANCE));
    runtimeAgentBox.addRow("Command line:", new ObservableValueRow("Command Line", sessionObservable, session -> CountFormat.orNotAvailable(session.getProperties().getCommandLine())));
    runtimeAgentBox.addRow("Working directory:", new ObservableValueRow("Working Directory", sessionObservable, session -> CountFormat.orNotAvailable(session.getProperties().getWorkingDirectory())));
    // The environment row and the system properties row turn off wrapping through an anonymous
    // subclass that overrides isWrapEnabled.
    runtimeAgentBox.addRow("Environment:", new ObservableValueRow("Environment Variables", sessionObservable, session -> CountFormat.orNotAvailable(session.getProperties().getEnvironment())) {
      @Override
      protected boolean isWrapEnabled() {
        return false;
      }
    });

    runtimeAgentBox.addRow("VM options:", new ObservableValueRow("VM Options", sessionObservable, session -> CountFormat.orNotAvailable(session.getProperties().getVmOptions())));
    // The class path, boot class path and library path rows use ValueDisplay.Mode.PATH.
    runtimeAgentBox.addRow("Class path:", new ObservableValueRow("Class Path", sessionObservable, session -> CountFormat.orNotAvailable(session.getProperties().getProperty(Properties.CLASS_PATH))).withMode(ValueDisplay.Mode.PATH));
    runtimeAgentBox.addRow("Boot class path:", new ObservableValueRow("Boot Class Path", sessionObservable, session -> CountFormat.orNotAvailable(session.getProperties().getBootClassPath())).withMode(ValueDisplay.Mode.PATH));
    runtimeAgentBox.addRow("Library path:", new ObservableValueRow("Library Path", sessionObservable, session -> CountFormat.orNotAvailable(session.getProperties().getProperty(Properties.LIBRARY_PATH))).withMode(ValueDisplay.Mode.PATH));
    // Each property becomes key=value, with the value passed through TextUtils.forDisplay. The
    // lines are sorted ignoring case and then joined, so keys "b" and "A" give the A= line before
    // the b= line.
    runtimeAgentBox.addRow("System properties:", new ObservableValueRow("System Properties", sessionObservable, session ->
        CountFormat.orNotAvailable(TextUtils.joinLines(
            session.getProperties()
                .getSystemProperties()
                .entrySet()
                .stream()
                .map(entry -> entry.getKey() + "=" + TextUtils.forDisplay(entry.getValue()))
                .sorted(String::compareToIgnoreCase)
                .toArray((IntFunction<String[]>) String[]::new)
        ))
    ) {
      @Override
      protected boolean isWrapEnabled() {
        return false;
      }
    });

    runtimeAgentBox.addRow("Agent version:", new ObservableLabel(sessionObservable, session -> session.getProperties().getProto().getAgentFullName()));

    // The header is empty with a live connection or when the model has none. In those cases, and
    // for HPROF_ALVERO snapshots, the agent log row is shown.
    if (snapshotHeaderOpt.isEmpty() || snapshotHeaderOpt.get().format == SnapshotFormat.HPROF_ALVERO) {
      runtimeAgentBox.addRow("Agent log:", new ObservableValueRow("Agent Log", sessionObservable, session -> CountFormat.orNotAvailable(session.getProperties().getLogFilePath())));
    }

    // The runtime box is the only one with 3 as its third grid argument. The system box has 2
    // there, and every other box has 1.
    scroller.add(runtimeAgentBox,
        new GridConstraints(0, 0, 3, 1, 1, 0, Anchor.NORTH, FillMode.BOTH, new Insets(vCellSpace, hCellSpace, headerMargin, hCellSpace))
    );

    TitledBox heapBox = new TitledBox("Heap Memory");
    // All three heap rows read the same counter. Used and committed come from the memory pool part
    // of its latest record; the limit comes from the max size in the counter's definition.
    heapBox.addRow("Used:", new CounterValueLabel(sessionObservable, "alvero.memory.heap.total", (def, counter) -> counter.getMemoryPoolCounter().getUsed(), MemoryFormat.INSTANCE));
    heapBox.addRow("Committed:", new CounterValueLabel(sessionObservable, "alvero.memory.heap.total", (def, counter) -> counter.getMemoryPoolCounter().getCommitted(), MemoryFormat.INSTANCE));
    heapBox.addRow("Limit:", new CounterValueLabel(sessionObservable, "alvero.memory.heap.total", (def, counter) -> def.getMemoryPool().getMaxSize(), MemoryFormat.INSTANCE));

    // column++ gives 0 to this box and 1 to the non-heap box, leaving 2 for the garbage collector
    // box. All three use 1 as the second grid argument.
    scroller.add(heapBox, new GridConstraints(column++, 1, 1, 1, 1, 0, Anchor.NORTH, FillMode.BOTH, new Insets(vCellSpace, hCellSpace, headerMargin, hCellSpace)));

    TitledBox nonHeapBox = new TitledBox("Non-Heap Memory");
    nonHeapBox.addRow("Used:", new CounterValueLabel(sessionObservable, "alvero.memory.non.heap.total", (def, counter) -> counter.getMemoryPoolCounter().getUsed(), MemoryFormat.INSTANCE));
    nonHeapBox.addRow("Committed:", new CounterValueLabel(sessionObservable, "alvero.memory.non.heap.total", (def, counter) -> counter.getMemoryPoolCounter().getCommitted(), MemoryFormat.INSTANCE));
    nonHeapBox.addRow("Limit:", new CounterValueLabel(sessionObservable, "alvero.memory.non.heap.total", (def, counter) -> def.getMemoryPool().getMaxSize(), MemoryFormat.INSTANCE));

    scroller.add(nonHeapBox, new GridConstraints(column++, 1, 1, 1, 1, 0, Anchor.NORTH, FillMode.BOTH, new Insets(vCellSpace, hCellSpace, headerMargin, hCellSpace)));

    TitledBox gcBox = new TitledBox("Garbage Collector");
    gcBox.addRow("Name:", new ObservableLabel(sessionObservable, session -> CountFormat.orNotAvailable(session.getProperties().getGcName())));
    // vanillaGc is true only when a snapshot header exists and its format is HPROF_VANILLA or
    // isVersionBefore94 returns true. An empty Optional (a live session or no header) gives false,
    // which selects the call counter branch.
    boolean vanillaGc = snapshotHeaderOpt
        .map(header -> header.format == SnapshotFormat.HPROF_VANILLA || header.isVersionBefore94())
        .orElse(false);
    if (vanillaGc) {
      // This branch reads two separate absolute counters, one count and one in nanoseconds. The
      // other branch takes both values from the single call counter "alvero.gc.total".
      gcBox.addRow("Collections:", new CounterValueLabel(sessionObservable, "alvero.gc.total.count", SummaryPanel::totalCounterValue, IntegerFormat.INSTANCE));
      gcBox.addRow("Time:", new CounterValueLabel(sessionObservable, "alvero.gc.total.ns", SummaryPanel::totalCounterValue, DurationFormat.INSTANCE));
    } else {
      gcBox.addRow("Collections:", new CounterValueLabel(sessionObservable, "alvero.gc.total", (def, counter) -> counter.getCallCounter().getCount(), IntegerFormat.INSTANCE));
      // The call counter's summed duration goes through CounterValues.durationValue before
      // DurationFormat, while the count is shown with IntegerFormat.
      gcBox.addRow("Time:", new CounterValueLabel(sessionObservable, "alvero.gc.total", (def, counter) -> CounterValues.durationValue(counter.getCallCounter().getSumDuration()), DurationFormat.INSTANCE));
    }

    scroller.add(gcBox, new GridConstraints(column, 1, 1, 1, 1, 0, Anchor.NORTH, FillMode.BOTH, new Insets(vCellSpace, hCellSpace, headerMargin, hCellSpace)));

    // column restarts at 0, so the class box gets first argument 0 and the thread box gets 1 after
    // column += 1. The system box is given 2 directly, so the three share first arguments with the
    // heap, non-heap and garbage collector boxes.
    column = 0;
    TitledBox classBox = new TitledBox("Classes");
    classBox.addRow("Currently loaded:", new CounterValueLabel(sessionObservable, "alvero.classes.loaded.count", SummaryPanel::totalCounterValue, IntegerFormat.INSTANCE));
    classBox.addRow("Currently unloaded:", new CounterValueLabel(sessionObservable, "alvero.classes.unloaded.count", SummaryPanel::totalCounterValue, IntegerFormat.INSTANCE));

    scroller.add(classBox, new GridConstraints(column, 2, 1, 1, 1, 0, Anchor.NORTH, FillMode.BOTH, new Insets(vCellSpace, hCellSpace, headerMargin, hCellSpace)));

    column += 1;
    TitledBox threadBox = new TitledBox("Threads");

    threadBox.addRow("Currently live:", new CounterValueLabel(sessionObservable, "alvero.threads.live.total.count", SummaryPanel::totalCounterValue, IntegerFormat.INSTANCE));
    threadBox.addRow("Currently live daemons:", new CounterValueLabel(sessionObservable, "alvero.threads.live.daemon.count", SummaryPanel::totalCounterValue, IntegerFormat.INSTANCE));
    threadBox.addRow("Total started:", new CounterValueLabel(sessionObservable, "alvero.threads.started.count", SummaryPanel::totalCounterValue, IntegerFormat.INSTANCE));

    scroller.add(threadBox, new GridConstraints(column, 2, 1, 1, 1, 0, Anchor.NORTH, FillMode.BOTH, new Insets(vCellSpace, hCellSpace, headerMargin, hCellSpace)));

    TitledBox sysBox = new TitledBox("System");
    // With fixed system info, the OS text is read once from the first session into a plain
    // ValueRow and is never updated. Otherwise three labels follow the session observable.
    if (this.profileInfo.hasFixedSystemInfo()) {
      ValueRow row = new ValueRow("Operating System");
      row.setValue(CountFormat.orNotAvailable(this.profileInfo.getFirstSession().getProperties().getOsDescription()));
      sysBox.addRow("Operating system:", row);
    } else {
      sysBox.addRow("OS name:", new ObservableLabel(sessionObservable, session -> CountFormat.orNotAvailable(session.getProperties().getOsName())));
      sysBox.addRow("OS version:", new ObservableLabel(sessionObservable, session -> CountFormat.orNotAvailable(session.getProperties().getOsVersion())));
      sysBox.addRow("Architecture:", new ObservableLabel(sessionObservable, session -> {
        String arch = CountFormat.orNotAvailable(session.getProperties().getOsArch());
        // The platform is read from the model on each emission. An empty platform leaves the
        // architecture text alone; otherwise the platform is appended in parentheses, so arch "x"
        // with platform "P" gives "x (P)".
        String platform = this.profileInfo.getPlatform();
        return TextUtils.isEmpty(platform) ? arch : arch + " (" + platform + ")";
      }));
    }
    sysBox.addRow("Processors:", new ObservableLabel(sessionObservable, session -> IntegerFormat.INSTANCE.format(session.getProperties().getCpuCount())));

    scroller.add(sysBox, new GridConstraints(2, 2, 2, 1, 1, 0, Anchor.CENTER, FillMode.BOTH, new Insets(vCellSpace, hCellSpace, headerMargin, hCellSpace)));

    {
      // This box is always added. Its button opens a new SettingsDialog on the page passed to
      // showPage.
      TitledBox agentBox = new TitledBox("Automatic Deobfuscator");
      scroller.add(agentBox, new GridConstraints(0, 3, 1, 1, 0, 0, Anchor.NORTH, FillMode.BOTH, new Insets(vCellSpace, hCellSpace, headerMargin, hCellSpace)));
      final String text;
      {
        text = "If profiled application was obfuscated, the profiler\n" +
            "can automatically restore original names of classes,\n" +
            "methods and fields.";
      }
      agentBox.addComponent(new MultilineLabel(text));
      ActionButton row = new ActionButton("Configure deobfuscator...", event ->
          new SettingsDialog(context, profileInfo).showPage("Deobfuscator")

      );
      agentBox.addComponent(createButtonPanel(row));
    }

    // The annotation box is added only when the model has a snapshot file. It takes grid arguments
    // 1, 3, beside the settings box at 0, 3.
    if (profileInfo.getSnapshotFile() != null) {
      TitledBox annotationsBox = new TitledBox("Snapshot Annotation");
      scroller.add(annotationsBox, new GridConstraints(1, 3, 1, 1, 0, 0, Anchor.NORTH, FillMode.BOTH, new Insets(vCellSpace, hCellSpace, headerMargin, hCellSpace)));
      final String text;
      {
        text = "Snapshot can be annotated with free-form text\n" +
            "description stored directly in the snapshot file";
      }
      annotationsBox.addComponent(new MultilineLabel(text));
      ActionButton row = new ActionButton("View/edit snapshot annotation...", event -> {
        // The file is fetched and checked again on every click. If FileAccess reports it as not
        // accessible, the problem description is shown and no editor opens.
        File snapshotFile = profileInfo.getSnapshotFile();
        if (!FileAccess.isAccessible(snapshotFile)) {
          MessageDialogs.showAbout(FileAccess.describeProblem(snapshotFile));
          return;
        }
        new AnnotationEditor(context.getSnapshotManager(), snapshotFile).show();
      });
      annotationsBox.addComponent(createButtonPanel(row));
    }

    // An empty label placed after every box: its second grid argument is 10, while the boxes use 0
    // to 3. It is the only component with 1 as the sixth argument; every box has 0 there.
    scroller.add(new JLabel(), new GridConstraints(0, 10, 1, 1, 0, 1, Anchor.EAST, FillMode.NONE, new Insets(vCellSpace, 0, 0, 0)));

    // Each group shares a first grid argument: 0 for runtime, heap and classes; 1 for non-heap and
    // threads; 2 for garbage collector and system.
    TitledBox.alignColumns(runtimeAgentBox, heapBox, classBox);
    TitledBox.alignColumns(nonHeapBox, threadBox);
    TitledBox.alignColumns(gcBox, sysBox);

    ContextRegistry.addBinding(this, new SettingEntry(SettingKeys.SUMMARY, "Summary tab"));
  }

  @NotNull
  private static JPanel createButtonPanel(@NotNull ActionButton row) {
    PanelBuilder helper = new PanelBuilder(2);
    helper.add(row);
    helper.addGlue();
    return helper.build();
  }

  /**
   * Ignores the definition and returns CounterValues.absoluteValue of the latest record's absolute
   * value counter. It is used for CPU time, the class and thread counts, and the vanilla garbage
   * collector counters.
   */
  private static double totalCounterValue(CounterDefinitionRecordProto definitionRecord, CounterRecordProto counterRecord) {
    return CounterValues.absoluteValue(counterRecord.getAbsoluteValueCounter());
  }

  /**
   * Returns CounterValues.absoluteValue of the record's absolute value counter; the definition
   * record is not read.
   */
  private static double absoluteCounterValue(CounterDefinitionRecordProto definitionRecord, CounterRecordProto counterRecord) {
    return CounterValues.absoluteValue(counterRecord.getAbsoluteValueCounter());
  }

  /**
   * Removes a leading "v" from the CLR version, then chooses one of three prefixes. One is used
   * when getIsDotnetCore is false, another for core versions starting with "2." or "3.", and a
   * third for any other core version. For example, a core "v6.0" becomes "6.0" with the third
   * prefix.
   */
  private static String dotNetVersionName(ProfilingSession session) {
    PropertyTableProto props = session.getProperties().getProto();
    String version = TextUtils.removePrefix(props.getClrVersion(), "v");
    if (!props.getIsDotnetCore()) {
      return ".NET Framework " + version;
    } else if (version.startsWith("2.") || version.startsWith("3.")) {
      return ".NET Core " + version;
    } else {
      return ".NET " + version;
    }
  }
}
