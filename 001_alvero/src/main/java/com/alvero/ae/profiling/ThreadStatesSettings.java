/*
 * Shows one card per thread states mode, states with stacks or states only, each holding a
 * description and a list of the data that mode collects. The constructor builds both sections and
 * registers each built panel under its mode id, and bindRadio makes a selected radio button show
 * the matching card. These cards have no settings panel, and the description strings carry their
 * own html tags.
 */
package com.alvero.ae.profiling;

import com.alvero.help.PanelBuilder;
import com.alvero.help.Spacing;
import com.alvero.help.IconRegistry;
import com.alvero.help.TextPaneBuilder;
import com.alvero.ui.InfoPanel;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.TabPanelBase;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;

class ThreadStatesSettings extends com.alvero.help.TabPanelBase {
  static final String MODE_FULL = "full";
  static final String MODE_STATES = "states";

  /**
   * Scaled through Spacing.scaleLine and computed once, when the class is initialized.
   */
  private static final int PANE_WIDTH = Spacing.scaleLine(30.0);

  /**
   * Source of the ok and not-ok mark icons.
   */
  @NotNull private final IconRegistry config;

  public ThreadStatesSettings(@NotNull IconRegistry config) {
    this.config = config;
    ModeSection modeFull = new ModeSection("<html>The profiler periodically records the states and stacks of running threads. This information makes it possible to build a timeline of thread states, as well as to estimate CPU usage.</html>");
    // Both modes list thread states as available first and call stacks second, so only the second
    // row differs between the cards.
    modeFull.addThreadStatesStatus();
    modeFull.addCallStacksStatus(true);
    addMode(MODE_FULL, modeFull);

    ModeSection modeStates = new ModeSection("<html>The profiler periodically records only the states of running threads. Thread stacks are not recorded. This information makes it possible to build a timeline of thread states.<br><br>Since information about thread stacks is not collected, the CPU usage estimation will be unavailable.</html>");
    modeStates.addThreadStatesStatus();
    modeStates.addCallStacksStatus(false);
    addMode(MODE_STATES, modeStates);
  }

  private void addMode(@NotNull String id, @NotNull ModeSection section) {
      // The panel is built here, once, so every item must be added before addMode.
      addCard(id, section.buildPanel());
  }

  /**
   * Reacts only to SELECTED, so the deselect event of the other radio does not switch cards.
   */
  public void bindRadio(@NotNull JRadioButton radio, @NotNull String mode) {
    radio.addItemListener(event -> {
      if (event.getStateChange() == ItemEvent.SELECTED) {
        showCard(mode);
      }
    });
  }

  private class ModeSection {
    @NotNull private final String text;
    @NotNull private final ArrayList<IconText> items = new ArrayList<IconText>();
    @Nullable private JPanel panel;

    public ModeSection(@NotNull String text) {
      this.text = text;
    }

    public void addAvailableItem(@NotNull String text) {
      items.add(new IconText(config.markOkIcon, text));
    }

    public void addUnavailableItem(@NotNull String text) {
      items.add(new IconText(config.markNotOkIcon, text));
    }

    public void addCallStacksStatus(boolean enabled) {
      if (enabled) {
        addAvailableItem("Call stacks are available.");
      } else {
        addUnavailableItem("Call stacks are not available.");
      }
    }

    /**
     * Takes no flag: every mode built in this class adds thread states as available.
     */
    public void addThreadStatesStatus() {
      addAvailableItem("Thread states are available.");
    }

    @NotNull
    public JComponent buildPanel() {
      // Built on the first call and cached; later calls return the same panel.
      if (panel == null) {
        PanelBuilder pd = new PanelBuilder();
        // The text is passed unchanged because each description string already includes its html
        // wrapper.
        JTextPane textPane = TextPaneBuilder.create().text(text).build();
        // Giving the pane a width first makes the preferred height read on the next line fit the
        // wrapped text at PANE_WIDTH.
        textPane.setSize(new Dimension(PANE_WIDTH, 10));
        textPane.setPreferredSize(new Dimension(PANE_WIDTH, textPane.getPreferredSize().height));
        pd.add(textPane);
        pd.addSpacer();
        pd.add(ClipboardUtil.createSectionTitle("Collected data")).insets.top = Spacing.scaleLine(2.0);
        InfoPanel itemsPanel = new InfoPanel();
        for (IconText item : items) {
          itemsPanel.addIcon(item.icon).addGap(Spacing.SMALL);
          itemsPanel.addText(item.description);
        }
        pd.add(itemsPanel).insets.top = Spacing.scaleLine(1.0);
        // WEST keeps the content at its preferred width on the left of the card.
        panel = new JPanel(new BorderLayout());
        panel.add(pd.build(), BorderLayout.WEST);
      }
      return panel;
    }
  }

  private static class IconText {
    @NotNull final Icon icon;
    @NotNull final String description;

    public IconText(@NotNull Icon icon, @NotNull String description) {
      this.icon = icon;
      this.description = description;
    }
  }
}
