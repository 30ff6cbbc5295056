package com.alvero.ui.action;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.util.MessageDialogs;
import com.alvero.util.SnapshotException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * A menu, popup, toolbar or dialog-button action. A title may end with the mnemonic in braces,
 * as in "About{A}". Before it runs, and before a menu shows it, update refreshes its state from the
 * context of the component it is invoked from.
 */
public abstract class ActionItem extends AbstractAction {
    public enum Kind {PLAIN, RADIO}

    public enum Alignment {LEFT, RIGHT}

    @NotNull
    private final Kind kind;
    /**
     * When false, the context is the invoking component itself instead of the focused one, so the
     * action runs outside the main window too.
     */
    protected boolean needsContext = true;
    private boolean closesDialog;
    private boolean selectionRequired = true;
    @Nullable
    private Dimension preferredSize;

    protected ActionItem() {
        this(Kind.PLAIN);
    }

    protected ActionItem(@NotNull Kind kind) {
        this.kind = kind;
    }

    public abstract void perform(@NotNull ComponentContext context);

    /**
     * Refreshes the enabled and selected state. By default the state stays as it is.
     */
    public void update(@NotNull ComponentContext context) {
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        Component source = (Component) event.getSource();
        ComponentContext context = !needsContext && source instanceof JComponent component
            ? new ComponentContext(component)
            : ContextRegistry.createContext(source);
        update(context);
        if (!isEnabled()) {
            return;
        }
        try {
            perform(context);
        } catch (SnapshotException e) {
            MessageDialogs.showError(e.getMessage());
            Runnable afterShown = e.getAfterShown();
            if (afterShown != null) {
                afterShown.run();
            }
        }
    }

    @NotNull
    public Kind getKind() {
        return kind;
    }

    public void setTitle(@NotNull String title) {
        int open = title.length() - 3;
        if (open >= 0 && title.charAt(open) == '{' && title.endsWith("}")) {
            putValue(MNEMONIC_KEY, (int) Character.toUpperCase(title.charAt(open + 1)));
            title = title.substring(0, open);
        }
        putValue(NAME, title);
    }

    /**
     * The title without its mnemonic.
     */
    @NotNull
    public String getTitle() {
        Object name = getValue(NAME);
        return name != null ? name.toString() : "";
    }

    public void setIcon(@Nullable Icon icon) {
        putValue(SMALL_ICON, icon);
    }

    @Nullable
    public Icon getIcon() {
        return (Icon) getValue(SMALL_ICON);
    }

    public void setDescription(@Nullable String description) {
        putValue(SHORT_DESCRIPTION, description);
    }

    /**
     * The shortcut in KeyStroke.getKeyStroke form, e.g. "control shift M".
     */
    public void setShortcut(@NotNull String shortcut) {
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(shortcut));
    }

    /**
     * False when update() decides on its own whether the action needs a selection.
     */
    public void setSelectionRequired(boolean selectionRequired) {
        this.selectionRequired = selectionRequired;
    }

    public void setSelected(boolean selected) {
        putValue(SELECTED_KEY, selected);
    }

    public boolean isSelected() {
        return Boolean.TRUE.equals(getValue(SELECTED_KEY));
    }

    /**
     * A dialog button of such an action closes its dialog after the action has run.
     */
    public void setClosesDialog(boolean closesDialog) {
        this.closesDialog = closesDialog;
    }

    public boolean isClosesDialog() {
        return closesDialog;
    }

    @NotNull
    public Alignment getAlignment() {
        return Alignment.RIGHT;
    }

    public void setPreferredSize(@Nullable Dimension preferredSize) {
        this.preferredSize = preferredSize;
    }

    @Nullable
    public Dimension getPreferredSize() {
        return preferredSize;
    }
}
