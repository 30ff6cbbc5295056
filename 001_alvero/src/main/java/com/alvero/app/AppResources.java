/*
 * Holds a single instance of each application-wide service and hands them out to actions and
 * windows. The constructor wraps the settings, builds the agent registry on its own daemon thread,
 * and wires the recent-snapshots list to the filter manager, snapshot manager and registry. It
 * then registers itself as the Application instance. The main window is created lazily on first
 * request, and getNotifier and getParentComponent go through it, so they create it as well.
 * getHistory, getRecentDirectories and getSnapshotDownloader build new objects on every call.
 */
package com.alvero.app;

import com.alvero.ae.snapshots.SnapshotDownloader;
import com.alvero.ae.snapshots.SnapshotManager;
import com.alvero.agent.AgentRegistry;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.dialogs.DialogHost;
import com.alvero.help.state.AppState;
import com.alvero.layout.TabLayout;
import com.alvero.lifecycle.Disposer;
import com.alvero.lifecycle.XmlStore;
import com.alvero.method.RecentSnapshots;
import com.alvero.ui.FilterManager;
import com.alvero.help.IconRegistry;
import com.alvero.help.app.Application;
import com.alvero.help.notification.Notifier;
import com.alvero.licensing.LicenseManager;
import com.alvero.settings.HelpSettings;
import com.alvero.settings.ProfilerSettings;
import com.alvero.settings.History;
import com.alvero.settings.SettingKey;
import com.alvero.settings.Settings;

import java.util.concurrent.Executors;

import javax.swing.JComponent;

/**
 * What the program's parts share: the settings, the icons and the main window.
 */
public final class AppResources {
    @NotNull
    private final Settings settings;
    @NotNull
    private final HelpSettings helpSettings;
    @NotNull
    private final IconRegistry icons;
    /**
     * Stays null until getMainWindow first runs.
     */
    @Nullable
    private AppWindow mainWindow;
    @NotNull
    private final ProfilerSettings options;
    @NotNull
    private final LicenseManager licenseManager = new LicenseManager();
    @NotNull
    private final FilterManager filterManager = new FilterManager();
    @NotNull
    private final SnapshotManager snapshotManager = new SnapshotManager();
    @NotNull
    private final AgentRegistry agentRegistry;
    @NotNull
    private final RecentSnapshots recentSnapshots;
    @NotNull
    private final IdeLink ideLink = new IdeLink();
    @NotNull
    private final Services services = new Services();

    public AppResources(@NotNull Settings settings, @NotNull IconRegistry icons) {
        this.settings = settings;
        this.helpSettings = new HelpSettings(settings);
        this.icons = icons;
        this.options = new ProfilerSettings(settings);
        // A single daemon thread named "Agent registry" runs the registry's scheduled work; being
        // a daemon, it does not keep the JVM alive by itself.
        this.agentRegistry = new AgentRegistry(Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "Agent registry");
            thread.setDaemon(true);
            return thread;
        }), new Lifetime());
        // This relies on field order: filterManager and snapshotManager come from their
        // initializers, which run before the constructor body, and agentRegistry is assigned just
        // above.
        this.recentSnapshots = new RecentSnapshots(filterManager, snapshotManager, new DialogHost(),
            new XmlStore(settings.getDirectory()), agentRegistry, AppState.instance(), new Disposer());
        // Done last, after every final field has been assigned.
        Application.setInstance(this);
    }

    @NotNull
    public Settings getSettings() {
        return settings;
    }

    @NotNull
    public HelpSettings getHelpSettings() {
        return helpSettings;
    }

    /**
     * Where views put their detail tabs.
     */
    @NotNull
    public TabLayout getTabLayout() {
        return TabLayout.BOTTOM;
    }

    @NotNull
    public IconRegistry getIcons() {
        return icons;
    }

    /**
     * Made at the first call, so a program without a window (the report export) needs no display.
     */
    @NotNull
    public AppWindow getMainWindow() {
        // Created on the first call and then reused; AppWindow's constructor itself calls back
        // into this object for its menus and registry.
        if (mainWindow == null) {
            mainWindow = new AppWindow(this);
        }
        return mainWindow;
    }

    @NotNull
    public Notifier getNotifier() {
        return getMainWindow().getNotifier();
    }

    /**
     * The component that dialogs of the main window belong to.
     */
    @NotNull
    public JComponent getParentComponent() {
        return getMainWindow().getAppContentPane();
    }

    /**
     * Opens source files in the developer's IDE.
     */
    @NotNull
    public IdeLink getIdeLink() {
        return ideLink;
    }

    @NotNull
    public History getHistory() {
        // A new History over the same settings on each call.
        return new History(settings);
    }

    /**
     * The folders files were last saved to, newest first.
     */
    @NotNull
    public SettingKey getRecentDirectories() {
        // The entry is stored under the history key "directories".
        return getHistory().get("directories");
    }

    @NotNull
    public ProfilerSettings getOptions() {
        return options;
    }

    @NotNull
    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    @NotNull
    public FilterManager getFilterManager() {
        return filterManager;
    }

    @NotNull
    public SnapshotManager getSnapshotManager() {
        return snapshotManager;
    }

    /**
     * The opened models: snapshots and live connections.
     */
    @NotNull
    public AgentRegistry getAgentRegistry() {
        return agentRegistry;
    }

    @NotNull
    public RecentSnapshots getRecentSnapshots() {
        return recentSnapshots;
    }

    @NotNull
    public Services getServices() {
        return services;
    }

    @NotNull
    public SnapshotDownloader getSnapshotDownloader() {
        // A new downloader on each call; it holds only this object.
        return new SnapshotDownloader(this);
    }
}
