/*
 * Builds a card panel of allocation profiling modes, one card per mode id, each showing a
 * description, an optional settings panel and a list of the data the mode collects. The
 * constructor creates the three mode sections in turn, fills each with ok or not-ok items, and
 * registers its built panel as a card under the mode's id constant. Radio buttons bound with
 * bindRadio switch the shown card when selected. setSettingsEnabled toggles the input fields of
 * the two settings panels held in package-visible fields.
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

class AllocationSettings extends com.alvero.help.TabPanelBase {
  /**
   * Card ids; callers pass these same strings to bindRadio so that selecting a radio button shows
   * the matching card.
   */
  static final String MODE_CLASSIC = "classic";
  static final String MODE_HEAP_SAMPLING = "heapSampling";
  static final String MODE_COUNTING = "counting";

  /**
   * Fixed width given to each description pane before its preferred height is read.
   */
  private static final int PANEL_WIDTH = 590;

  /**
   * Kept as fields so setSettingsEnabled and other code in the package can reach the inputs after
   * the cards are built.
   */
  @NotNull final ObjectSizeSettingsPanel objectSizePanel;
  @NotNull final HeapSamplingSettingsPanel heapSamplingPanel;

  /**
   * Supplies the ok and not-ok mark icons for the collected data lists.
   */
  @NotNull private final IconRegistry settings;

  public AllocationSettings(@NotNull IconRegistry settings) {
    this.settings = settings;
    // Items appear in the card in the order the add calls run, so the classic and heap sampling
    // modes list stacks, per-thread, size, count and allocation info in that order.
    ModeSection modeTraditional = new ModeSection("Record thread and stack trace where objects are allocated.<br><br>Use to find code that produces excessive garbage (lots of temporary objects), as well as to learn where particular objects are created.<br><br>This allocation profiling mode uses, depending on Java version and agent options, bytecode instrumentation or JVM heap sampling event to register each created object to update allocated object size and count telemetry, and records thread and stack for some of the objects according to the profiling settings.");
    modeTraditional.addCallStacksStatus(true);
    modeTraditional.addPerThreadStatus(true);
    modeTraditional.addObjectSizeStatus(true);
    modeTraditional.addObjectCountStatus(true);
    modeTraditional.addAllocationInfoStatus(true);
    objectSizePanel = new ObjectSizeSettingsPanel();
    // The settings panel must be set before addMode, because addMode builds the card at once and
    // buildPanel caches it, so a later setSettingsPanel would not show.
    modeTraditional.setSettingsPanel(objectSizePanel);
    addMode(MODE_CLASSIC, modeTraditional);

    ModeSection modeHeapSampling = new ModeSection("Record thread and stack trace where objects are allocated.<br><br>Use to find code that produces excessive garbage (lots of temporary objects), as well as to learn where particular objects are created.<br><br>This allocation profiling mode uses the JVM heap sampling event available in Java 11+ to record objects created after allocating each N bytes on average, where N is called the <i>heap sampling interval</i>. There is no profiling overhead for creation of the objects not being sampled.");
    modeHeapSampling.addCallStacksStatus(true);
    modeHeapSampling.addPerThreadStatus(true);
    modeHeapSampling.addObjectSizeStatus(true);
    // Only this mode marks object count telemetry as not available.
    modeHeapSampling.addObjectCountStatus(false);
    modeHeapSampling.addAllocationInfoStatus(true);
    heapSamplingPanel = new HeapSamplingSettingsPanel();
    modeHeapSampling.setSettingsPanel(heapSamplingPanel);
    addMode(MODE_HEAP_SAMPLING, modeHeapSampling);

    // The counting mode has no settings panel, so its card has no Profiling settings section; it
    // starts with one extra available item ahead of the five status rows, six rows in all.
    ModeSection modeCounting = new ModeSection("Find out objects of which classes and how many are being created.<br><br>Profiling overhead is very low. Use as a lightweight tool to get basic facts about object allocation.\n");
    modeCounting.addAvailableItem("Created object count by class and by method.");
    modeCounting.addCallStacksStatus(false);
    modeCounting.addPerThreadStatus(false);
    modeCounting.addObjectSizeStatus(false);
    modeCounting.addObjectCountStatus(true);
    modeCounting.addAllocationInfoStatus(false);
    addMode(MODE_COUNTING, modeCounting);
  }

  private void addMode(@NotNull String id, @NotNull ModeSection section) {
      // buildPanel runs once here and the card keeps that component, so items or settings added to
      // the section afterward would not appear.
      addCard(id, section.buildPanel());
  }

  /**
   * Only the SELECTED change shows a card; the DESELECTED event from the previously chosen radio
   * is ignored. Listeners are only added, so binding the same radio twice attaches two listeners.
   */
  public void bindRadio(@NotNull JRadioButton radio, @NotNull String mode) {
    radio.addItemListener(event -> {
      if (event.getStateChange() == ItemEvent.SELECTED) {
        showCard(mode);
      }
    });
  }

  /**
   * Toggles only the classic mode's spinner and minimum size field and the heap sampling interval
   * field; the panels' labels are left as they are.
   */
  public void setSettingsEnabled(boolean enabled) {
    objectSizePanel.sampleSpinner.setEnabled(enabled);
    objectSizePanel.minSizeField.setEnabled(enabled);
    heapSamplingPanel.intervalField.setEnabled(enabled);
  }

  /**
   * Collects one mode's card content, its text, data items and optional settings panel, and turns
   * it into a panel on the first buildPanel call.
   */
  private class ModeSection {
    @NotNull private final String text;
    /**
     * Each entry pairs a mark icon with a sentence; list order is display order.
     */
    @NotNull private final ArrayList<IconText> items = new ArrayList<IconText>();
    @Nullable private JPanel settingsPanel;
    @Nullable private JPanel panel;

    public ModeSection(@NotNull String text) {
      this.text = text;
    }

    public void setSettingsPanel(@NotNull JPanel settingsPanel) {
      this.settingsPanel = settingsPanel;
    }

    public void addAvailableItem(@NotNull String text) {
      // Reads settings from the enclosing instance, so ModeSection has to stay a non-static inner
      // class.
      items.add(new IconText(settings.markOkIcon, text));
    }

    public void addUnavailableItem(@NotNull String text) {
      items.add(new IconText(settings.markNotOkIcon, text));
    }

    /**
     * Each status method adds exactly one item, available or not, so a mode gets one row per call.
     */
    public void addCallStacksStatus(boolean enabled) {
      if (enabled) {
        addAvailableItem("Allocation stacks are available.");
      } else {
        addUnavailableItem("Allocation stacks are not available.");
      }
    }

    public void addPerThreadStatus(boolean enabled) {
      if (enabled) {
        addAvailableItem("Per-thread profiling results are available.");
      } else {
        addUnavailableItem("Per-thread profiling results are not available.");
      }
    }

    public void addObjectCountStatus(boolean enabled) {
      if (enabled) {
        addAvailableItem("Allocated object count telemetry is available.");
      } else {
        addUnavailableItem("Allocated object count telemetry is not available");
      }
    }

    public void addObjectSizeStatus(boolean enabled) {
      if (enabled) {
        addAvailableItem("Allocated object size telemetry is available.");
      } else {
        addUnavailableItem("Allocated object size telemetry is not available.");
      }
    }

    public void addAllocationInfoStatus(boolean enabled) {
      if (enabled) {
        addAvailableItem("Allocation information for individual objects is available in a memory snapshot.");
      } else {
        addUnavailableItem("Allocation information for individual objects is not available.");
      }
    }

    @NotNull
    public JComponent buildPanel() {
      // Builds once and caches in panel; later calls return the same component, so changes to
      // text, items or settingsPanel after the first call are not reflected.
      if (panel == null) {
        PanelBuilder pd = new PanelBuilder();
        JTextPane textPane = TextPaneBuilder.create().text("<html>" + text + "</html>").build();
        // Setting a width first lets the pane lay out its HTML at PANEL_WIDTH, so the preferred
        // height read on the next line fits the wrapped text; the 10 height is replaced there by
        // the measured one.
        textPane.setSize(new Dimension(PANEL_WIDTH, 10));
        textPane.setPreferredSize(new Dimension(PANEL_WIDTH, textPane.getPreferredSize().height));
        pd.add(textPane);
        if (settingsPanel != null) {
          // The section title gets two scaled lines of top space, the settings panel below it one
          // line.
          pd.add(ClipboardUtil.createSectionTitle("Profiling settings")).insets.top = Spacing.scaleLine(2.0);
          PanelBuilder settingsPB = new PanelBuilder();
          settingsPB.addStretched(settingsPanel);
          pd.add(settingsPB.build()).insets.top = Spacing.scaleLine(1.0);
        }
        pd.addSpacer();
        pd.add(ClipboardUtil.createSectionTitle("Collected data")).insets.top = Spacing.scaleLine(2.0);
        InfoPanel itemsPanel = new InfoPanel();
        // Each item becomes an icon, a small gap and its text, added in list order.
        for (IconText item : items) {
          itemsPanel.addIcon(item.icon).addGap(Spacing.SMALL);
          itemsPanel.addText(item.description);
        }
        pd.add(itemsPanel).insets.top = Spacing.scaleLine(1.0);
        // Placing the content at WEST of a BorderLayout keeps it at its preferred width on the
        // left instead of stretching across the card.
        panel = new JPanel(new BorderLayout());
        panel.add(pd.build(), BorderLayout.WEST);
      }
      return panel;
    }
  }

  /**
   * Immutable pair of a mark icon and the sentence shown next to it.
   */
  private static class IconText {
    @NotNull final Icon icon;
    @NotNull final String description;

    public IconText(@NotNull Icon icon, @NotNull String description) {
      this.icon = icon;
      this.description = description;
    }
  }
}
