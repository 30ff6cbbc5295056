/*
 * Builds the main frame: a menu bar from the standard actions, session tabs in the center and the
 * help bar below them. Tabs follow the agent registry. A created model adds a tab, a removed model
 * has its tabs removed later on the event thread, and a tab closed by the user unregisters its
 * model. The unregister call happens only while the registry still lists the model. When the
 * window is closing, the application state is flushed before the frame's exit-on-close handling.
 */
package com.alvero.app;

import com.alvero.actions.StandardActions;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.agent.AgentRegistry;
import com.alvero.annotations.NotNull;
import com.alvero.help.AnimationManager;
import com.alvero.help.HelpBar;
import com.alvero.help.PopupMenus;
import com.alvero.help.TabbedPane;
import com.alvero.help.notification.Notifier;
import com.alvero.help.state.AppState;
import com.alvero.method.AppModel;
import com.alvero.session.ProfilerSession;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.overlay.AppFrame;
import com.alvero.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.WindowConstants;

/**
 * The main window: the menu bar, one tab per session, and the Help Bar under the tabs. Each model
 * the agent registry opens gets a session tab; closing the tab closes the model.
 */
public final class AppWindow extends AppFrame {
    @NotNull
    private final TabbedPane tabs = new TabbedPane();
    @NotNull
    private final AnimationManager animationManager = new AnimationManager();
    /**
     * The notifier draws on the frame's layered pane, which already exists when field initializers
     * run.
     */
    @NotNull
    private final Notifier notifier = new Notifier(getLayeredPane());

    AppWindow(@NotNull AppResources resources) {
        super("AlveRo Java Profiler");
        JMenuBar menuBar = new JMenuBar();
        for (ActionItem item : StandardActions.createMainMenu(resources).getItems()) {
            // Groups with no items are skipped so the bar shows no empty menus.
            if (item instanceof ActionGroup menu && !menu.getItems().isEmpty()) {
                menuBar.add(PopupMenus.createMenu(menu));
            }
        }
        setJMenuBar(menuBar);
        getAppContentPane().add(tabs, BorderLayout.CENTER);
        getAppContentPane().add(new HelpBar(resources.getHelpSettings(), resources.getIcons(), notifier).getPanel(), BorderLayout.SOUTH);
        // The focus target follows the selected tab, so each switch points it at the newly shown
        // session panel.
        tabs.addChangeListener(e -> getAppContentPane().setFocusTarget((JComponent) tabs.getSelectedComponent()));
        AgentRegistry registry = resources.getAgentRegistry();
        registry.getCreatedObservable().subscribe(model -> {
            Runnable addTab = () -> tabs.addTab(getTitle(model), SessionStatusPanel.create(resources, model));
            // On the event thread the tab is added at once, so a caller such as
            // CompareSnapshotsAction finds it in place right after register returns. Other threads
            // queue the tab through invokeLater.
            if (EventQueue.isDispatchThread()) {
                addTab.run();
            } else {
                UiUtil.invokeLater(addTab);
            }
        });
        registry.getRemovedObservable().subscribe(model -> UiUtil.invokeLater(() -> {
            // Walking downward keeps removeTabAt from shifting the indexes still to be checked,
            // and every tab for the model is removed.
            for (int i = tabs.getTabCount() - 1; i >= 0; i--) {
                if (tabs.getComponentAt(i) instanceof SessionStatusPanel panel && panel.getConfig() == model) {
                    tabs.removeTabAt(i);
                }
            }
        }));
        tabs.addContainerListener(new ContainerAdapter() {
            @Override
            public void componentRemoved(ContainerEvent e) {
                // unregister is called only while the registry still lists the model, so a model
                // it no longer lists is not unregistered again.
                if (e.getChild() instanceof SessionStatusPanel panel && registry.getAgents().contains(panel.getConfig())) {
                    registry.unregister(panel.getConfig());
                }
            }
        });
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Flushes the application state in windowClosing, which runs before EXIT_ON_CLOSE
                // ends the JVM.
                AppState.instance().flush();
            }
        });
        setSize(1200, 800);
        // A null argument centers the window on the screen.
        setLocationRelativeTo(null);
    }

    /**
     * A snapshot's tab is titled by its file; a live session's by the application and where its
     * agent listens; a model built in the program, such as a comparison, has neither.
     */
    @NotNull
    private static String getTitle(@NotNull AppModel model) {
        File file = model.getSnapshotFile();
        ProfilerSession live = model.getLiveSession();
        // The live session is checked first, so a model with both a live session and a file gets
        // the form "appName (host:port)".
        if (live != null) {
            return live.getAgentInfo().getAppName() + " (" + live.getEndpoint().getAddress().host + ":" + live.getPort() + ")";
        }
        // "Merged Snapshots" is the title when a model has neither a live session nor a file.
        return file != null ? file.getName() : "Merged Snapshots";
    }

    /**
     * The session tabs.
     */
    @NotNull
    public TabbedPane getTabs() {
        return tabs;
    }

    @NotNull
    public AnimationManager getAnimationManager() {
        return animationManager;
    }

    @NotNull
    public Notifier getNotifier() {
        return notifier;
    }
}
