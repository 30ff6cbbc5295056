/*
 * Pairs a title label with an optional help button and an optional data component, placed in a
 * grid bag layout. The public constructor supplies default insets for the data component and
 * delegates to the private one, which builds the grid. setTitle later changes only the label text.
 */
package com.alvero.ae.profiling;

import com.alvero.help.HelpButtons;
import com.alvero.help.Anchor;
import com.alvero.help.ComponentUtils;
import com.alvero.help.FillMode;
import com.alvero.help.GridConstraints;
import com.alvero.help.HelpTopic;
import com.alvero.help.IconRegistry;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;

public final class LabeledComponent extends JComponent {
    @NotNull
    private final JLabel label;

    public LabeledComponent(@NotNull IconRegistry settings, @NotNull String title, @Nullable JComponent component, @Nullable HelpTopic helpTopic) {
        // The default data insets give 10 pixels above, left and right, and none below.
        this(settings, title, component, helpTopic, new Insets(10, 10, 0, 10));
        if (settings == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (title == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
    }

    private LabeledComponent(@NotNull IconRegistry settings, @NotNull String title, @Nullable JComponent component, @Nullable HelpTopic helpTopic, @NotNull Insets dataInsets) {
        if (settings == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (title == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (dataInsets == null) {
            throw new IllegalArgumentException("Parameter 5 must not be null");
        }
        setLayout(new GridBagLayout());
        label = ComponentUtils.createLabel(title);
        // The label gets 3 pixels of space below it and 10 on each side, with no stretching.
        add(label, new GridConstraints(0, 0, 1, 1, 0.0D, 0.0D, Anchor.WEST, FillMode.NONE, new Insets(0, 10, 3, 10)));
        // When no help topic is given no button is added, and when the component is null the grid
        // holds only the label and, if present, the button.
        if (helpTopic != null) {
            // The button takes the small help icon from the registry that was passed in.
            add(HelpButtons.create(helpTopic, settings.helpSmallIcon, ""), new GridConstraints(1, 0, 1, 1, 1.0D, 0.0D, Anchor.BASELINE_LEADING, FillMode.NONE, new Insets(0, 0, 0, 10)));
        }
        if (component != null) {
            // Only the data component fills horizontally, so it takes up the width the label and
            // button leave.
            add(component, new GridConstraints(0, 2, 2, 1, 1.0D, 0.0D, Anchor.WEST, FillMode.HORIZONTAL, dataInsets));
        }
    }

    /**
     * Replaces the text of the label made in the constructor; the rest of the grid is left as it
     * is.
     */
    public void setTitle(String title) {
        label.setText(title);
    }
}
