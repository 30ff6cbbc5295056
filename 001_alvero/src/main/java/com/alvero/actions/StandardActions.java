/*
 * Builds the main window's menu bar and the action groups behind it. createMainMenu turns five
 * groups into POPUP menus through menu, which retitles and restyles the group it is given. The
 * File and Tools groups are public so that createCommonActions can chain them, with a separator
 * between, for other menus. Each call builds new action instances.
 */
package com.alvero.actions;

import com.alvero.ae.profiling.AttachAction;
import com.alvero.ae.profiling.ConnectAction;
import com.alvero.ae.profiling.SetTriggersAction;
import com.alvero.ae.snapshots.CompareSnapshotsAction;
import com.alvero.ae.snapshots.OpenSnapshotAction;
import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.clr.vsinstall.InstallVsExtensionAction;
import com.alvero.settings.HelpSettings;
import com.alvero.startup.IntegrateWithServerAction;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.actions.GroupStyle;

/**
 * The actions of the main window's menus. The File and Tools actions also end context menus.
 */
public final class StandardActions {
    /**
     * The menu bar: one POPUP group per menu. A menu without items is not shown.
     */
    @NotNull
    public static ActionGroup createMainMenu(@NotNull AppResources resources) {
        // The order of the arguments is the order of the menus on the bar.
        return new ActionGroup(
            menu("File{F}", createFileActions(resources)),
            menu("View{V}", createViewActions(resources)),
            menu("Settings{S}", createSettingsActions(resources)),
            menu("Tools{T}", createToolsActions(resources)),
            menu("Help{H}", createHelpActions(resources)));
    }

    @NotNull
    public static ActionGroup createFileActions(@NotNull AppResources resources) {
        return new ActionGroup(new OpenSnapshotAction(resources), new CompareSnapshotsAction(resources),
            new ExtractSnapshotAction(resources), new ConnectAction(resources), new AttachAction(resources));
    }

    /**
     * The session views, in the order of the session tab sets; each opens its tab in the selected session.
     */
    @NotNull
    private static ActionGroup createViewActions(@NotNull AppResources resources) {
        return new ActionGroup(new CpuAction(resources), new ThreadsAction(resources), new MemoryAction(resources),
            new ExceptionsAction(resources), new TelemetryAction(resources), new EventsAction(resources),
            new InspectionsAction(resources), new SummaryAction(resources));
    }

    @NotNull
    public static ActionGroup createToolsActions(@NotNull AppResources resources) {
        return new ActionGroup(new IntegrateWithServerAction(), new InstallVsExtensionAction(), new SetTriggersAction(resources));
    }

    /**
     * The File and then the Tools actions.
     */
    @NotNull
    public static ActionGroup createCommonActions(@NotNull AppResources resources) {
        // Fresh File and Tools groups are built here, so this group shares no action instances
        // with the main menu's groups.
        ActionGroup group = new ActionGroup(createFileActions(resources));
        group.addSeparator();
        group.add(createToolsActions(resources));
        return group;
    }

    @NotNull
    private static ActionGroup createSettingsActions(@NotNull AppResources resources) {
        HelpSettings helpSettings = resources.getHelpSettings();
        ToggleSelectionAction showHelpBar = new ToggleSelectionAction();
        showHelpBar.setTitle("Show Help Bar");
        // The toggle's initial value is read from the help settings before the subscription on the
        // next line exists.
        showHelpBar.selectedProperty().set(helpSettings.isHelpBarVisible());
        // The toggle and the help settings mirror each other: flipping the toggle writes
        // setHelpBarVisible, and the settings observer below writes the stored value back.
        showHelpBar.selectedProperty().observe().subscribe(helpSettings::setHelpBarVisible);
        // The observer makes the toggle follow changes made elsewhere; nothing here ever removes
        // it.
        helpSettings.addObserver(() -> showHelpBar.selectedProperty().set(helpSettings.isHelpBarVisible()));
        return new ActionGroup(showHelpBar);
    }

    @NotNull
    private static ActionGroup createHelpActions(@NotNull AppResources resources) {
        ActionGroup group = new ActionGroup(new AboutAction(resources.getIcons()), new VisitWebSiteAction());
        group.addSeparator();
        group.add(new MemoryUsageAction());
        return group;
    }

    @NotNull
    private static ActionGroup menu(@NotNull String title, @NotNull ActionGroup items) {
        // The group passed in is changed in place and returned, not copied.
        items.setTitle(title);
        items.setStyle(GroupStyle.POPUP);
        return items;
    }
}
