package com.alvero.app;

import com.alvero.actions.StandardActions;
import com.alvero.annotations.NotNull;
import com.alvero.help.AnimationManager;
import com.alvero.help.HelpBar;
import com.alvero.help.PopupMenus;
import com.alvero.help.TabbedPane;
import com.alvero.help.notification.Notifier;
import com.alvero.help.state.AppState;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.overlay.AppFrame;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.WindowConstants;

/**
 * The main window: the menu bar, one tab per session, and the Help Bar under the tabs. A session
 * tab is added with getTabs().addTab(title, component).
 */
public final class AppWindow extends AppFrame {
    @NotNull
    private final TabbedPane tabs = new TabbedPane();
    @NotNull
    private final AnimationManager animationManager = new AnimationManager();
    @NotNull
    private final Notifier notifier = new Notifier(getLayeredPane());

    AppWindow(@NotNull AppResources resources) {
        super("AlveRo Java Profiler");
        JMenuBar menuBar = new JMenuBar();
        for (ActionItem item : StandardActions.createMainMenu(resources).getItems()) {
            if (item instanceof ActionGroup menu && !menu.getItems().isEmpty()) {
                menuBar.add(PopupMenus.createMenu(menu));
            }
        }
        setJMenuBar(menuBar);
        getAppContentPane().add(tabs, BorderLayout.CENTER);
        getAppContentPane().add(new HelpBar(resources.getHelpSettings(), resources.getIcons(), notifier).getPanel(), BorderLayout.SOUTH);
        tabs.addChangeListener(e -> getAppContentPane().setFocusTarget((JComponent) tabs.getSelectedComponent()));
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                AppState.instance().flush();
            }
        });
        setSize(1200, 800);
        setLocationRelativeTo(null);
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
