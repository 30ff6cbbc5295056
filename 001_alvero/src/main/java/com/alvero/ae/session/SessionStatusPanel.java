/*
 * Builds the tabbed panel for one profiling session and chooses its tabs from the session model's
 * mode. The constructor first binds itself under ContextKeys.tabKey. In LIVE mode it then creates
 * a ProfilerControl and lays out a dismissible notice, a connect panel and the tabs in a
 * GridBagLayout. In SNAPSHOT mode it lays out only the tabs, picked by the model's memory-only,
 * CPU-only, limited and no-heap flags. Each tab comes from an action's TabBuilder with custom
 * insert off, so tabs appear in call order and the first one is selected.
 */
package com.alvero.ae.session;

import com.alvero.actions.AllocationsAction;
import com.alvero.actions.CpuAction;
import com.alvero.actions.EventsAction;
import com.alvero.actions.ExceptionsAction;
import com.alvero.actions.InspectionsAction;
import com.alvero.actions.MemoryAction;
import com.alvero.actions.MonitorsAction;
import com.alvero.actions.SummaryAction;
import com.alvero.actions.TelemetryAction;
import com.alvero.actions.ThreadsAction;
import com.alvero.ui.ActionRunner;
import com.alvero.ui.DismissiblePanel;
import com.alvero.help.FillMode;
import com.alvero.help.TextPaneBuilder;
import com.alvero.ui.HyperlinkAdapter;
import com.alvero.help.PanelBuilder;
import com.alvero.help.Spacing;
import com.alvero.help.SettingKeys;
import com.alvero.help.TabbedPane;
import com.alvero.ui.common.control.ProfilerControl;
import com.alvero.ae.profiling.ConnectPanel;
import com.alvero.ui.context.AncestorBinding;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.style.buttons.ButtonStyles;
import com.alvero.util.IllegalIndexException;
import com.alvero.app.AppResources;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.AppModel;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public final class SessionStatusPanel extends JPanel {
   @NotNull private final TabbedPane tabs = new TabbedPane();
   @NotNull private final AppResources session;
   @NotNull private final AppModel config;
   /**
    * Non-null only in LIVE mode, where it also feeds the connect panel and the memory view;
    * snapshot mode stores null here.
    */
   @Nullable final ProfilerControl liveView;

   @NotNull
   public static SessionStatusPanel create(@NotNull AppResources session, @NotNull AppModel config) {
      return new SessionStatusPanel(session, config);
   }

   private SessionStatusPanel(@NotNull AppResources session, @NotNull AppModel configuration) {
      // No layout here: each build installs its own layout.
      super(null);
      this.session = session;
      this.config = configuration;
      // The supplier hands back this panel itself as the value for ContextKeys.tabKey.
      new AncestorBinding<>(this, ContextKeys.tabKey, () -> this);
      // Each branch assigns the final liveView exactly once, and any mode other than SNAPSHOT or
      // LIVE throws IllegalIndexException.
      switch (configuration.getMode()) {
         case SNAPSHOT:
            this.liveView = null;
            this.buildSnapshotTabs();
            break;
         case LIVE:
            // Assigned before buildLiveTabs runs, because that method demands a non-null liveView.
            this.liveView = new ProfilerControl(this.config, this.session.getServices().getProfiler());
            this.buildLiveTabs();
            break;
         default:
            throw new IllegalIndexException(configuration.getMode());
      }

   }

   @NotNull
   public AppResources getSession() {
      return this.session;
   }

   @NotNull
   public AppModel getConfig() {
      return this.config;
   }

   @Nullable
   public ProfilerControl getLiveView() {
      return this.liveView;
   }

   /**
    * Rows go into the builder in display order: notice, connect panel, then the tabs, which take
    * the remaining space.
    */
   private void buildLiveTabs() {
      PanelBuilder builder = new PanelBuilder(1);
      builder.addRow(this.createNoticePanel());
      // Holds in LIVE mode because the constructor set liveView just before this call; anywhere
      // else this throws NullPointerException.
      builder.add(new ConnectPanel(this.session, this.config, Objects.requireNonNull(this.liveView)));
      builder.addStretched(this.tabs);
      CpuAction.cpuBackTraces(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
      ThreadsAction.createThreadsTab(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
      MemoryAction.createMemoryView(this.session, this.config, this.liveView).setCustomInsert(false).attachTo(this.tabs);
      AllocationsAction.createAllocationView(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
      MonitorsAction.createMonitorsView(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
      ExceptionsAction.createExceptionsView(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
      TelemetryAction.createTelemetryTab(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
      EventsAction.createEventsView(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
      SummaryAction.createSummaryTab(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
      this.tabs.setSelectedIndex(0);
      // The layout is installed before buildInto adds the builder's rows to this panel, since the
      // constructor passed no layout.
      this.setLayout(new GridBagLayout());
      builder.buildInto(this);
   }

   /**
    * Three cases: a memory-only snapshot shows Memory, Inspections and Summary; a CPU-only
    * snapshot shows CPU, Threads and Summary; any other snapshot gets a mix driven by the limited
    * and no-heap flags.
    */
   private void buildSnapshotTabs() {
      if (this.config.isMemoryOnly()) {
         MemoryAction.createMemoryView(this.session, this.config, null).setCustomInsert(false).attachTo(this.tabs);
         InspectionsAction.createInspectionsView(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
         SummaryAction.createSummaryTab(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
         this.tabs.setSelectedIndex(0);
         this.setLayout(new BorderLayout());
         this.add(this.tabs, "Center");
      } else {
         if (this.config.isCpuOnly()) {
            CpuAction.cpuBackTraces(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
            ThreadsAction.createThreadsTab(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
            SummaryAction.createSummaryTab(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
            this.tabs.setSelectedIndex(0);
            this.setLayout(new BorderLayout());
            this.add(this.tabs, "Center");
         } else {
            // Worked cases: an unlimited snapshot with heap gives CPU, Threads, Memory,
            // Allocations, Monitors, Exceptions, Telemetry, Events, Inspections, Summary; a
            // limited one with heap gives Memory, Threads, Inspections, Summary; a limited one
            // without heap gives Threads, Summary.
            boolean limited = this.config.isLimitedSnapshot();
            if (!limited) {
               CpuAction.cpuBackTraces(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
               ThreadsAction.createThreadsTab(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
            }

            if (!this.config.hasNoHeap()) {
               MemoryAction.createMemoryView(this.session, this.config, null).setCustomInsert(false).attachTo(this.tabs);
            }

            // A limited snapshot gets its single Threads tab here, after Memory, instead of after
            // CPU; either way exactly one Threads tab is added.
            if (limited) {
               ThreadsAction.createThreadsTab(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
            }

            if (!limited) {
               AllocationsAction.createAllocationView(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
               MonitorsAction.createMonitorsView(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
               ExceptionsAction.createExceptionsView(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
               TelemetryAction.createTelemetryTab(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
               EventsAction.createEventsView(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
            }

            if (!this.config.hasNoHeap()) {
               InspectionsAction.createInspectionsView(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
            }

            // Summary is the last tab in every snapshot case.
            SummaryAction.createSummaryTab(this.session, this.config).setCustomInsert(false).attachTo(this.tabs);
            this.tabs.setSelectedIndex(0);
            this.setLayout(new BorderLayout());
            this.add(this.tabs, "Center");
         }
      }
   }

   @NotNull
   private JComponent createNoticePanel() {
      // The snapshot setting's topic is formatted into the link target of the HTML text.
      JTextPane text = TextPaneBuilder.create().text("<html>\nThe profiler is now connected to the running application,\nand you see real-time data.\nSome analysis tools are unavailable in this\n<em>live</em> mode.\nTo perform a detailed analysis, capture a\n<a href=\"action://%s\">CPU or memory snapshot</a>.\n</html>".formatted(SettingKeys.SNAPSHOTS.getTopic())).build();
      text.addHyperlinkListener(new HyperlinkAdapter() {
         @Override
         public void onLink(@NotNull String url) {
            // Any link click runs the snapshot action, whatever URL was clicked.
            ActionRunner.run(SettingKeys.SNAPSHOTS);
         }
      });
      DismissiblePanel popup = new DismissiblePanel<>();
      popup.removeAll();
      PanelBuilder pb = new PanelBuilder(2);
      // The text fills the row horizontally, with gap, indent and bottom gap each scaled by one
      // line.
      pb.addStretched(text).fill(FillMode.HORIZONTAL).setGap(Spacing.scaleLine(1.0D)).setIndent(Spacing.scaleLine(1.0D)).setBottomGap(Spacing.scaleLine(1.0D));
      JButton button = new JButton("Got it");
      ButtonStyles.PRIMARY.apply(button, true);
      // The button dismisses the same popup that this method returns and that sits in the first
      // row of the live layout.
      button.addActionListener((e) -> {
         popup.dismiss();
      });
      pb.add(button).setIndent(Spacing.scaleLine(1.0D));
      popup.setContent(pb.build());
      return popup;
   }

   @NotNull
   public TabbedPane getTabs() {
      return this.tabs;
   }
}
