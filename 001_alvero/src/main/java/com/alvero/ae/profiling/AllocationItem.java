/*
 * Toolbar item that toggles object allocation profiling in the connected application. Its popup
 * offers three modes: classic exact stacks, heap sampling and object counting. Their inputs live
 * in an AllocationSettings panel, and populate locks those controls to the running mode while
 * profiling is on. perform reads the popup when starting, or asks for the off mode when stopping,
 * and sends the mode with its settings to the session through runAction. update swaps the start
 * and stop icons to match.
 */
package com.alvero.ae.profiling;

import com.alvero.annotations.NotNull;
import com.alvero.protocol.generated.AllocationProfilingMode;
import com.alvero.protocol.generated.AllocationProfilingSettings;
import com.alvero.help.Anchor;
import com.alvero.help.ComponentUtils;
import com.alvero.help.FillMode;
import com.alvero.ui.FillerPanel;
import com.alvero.help.GridConstraints;
import com.alvero.help.IconRegistry;
import com.alvero.help.PanelBuilder;
import com.alvero.ui.InfoPanel;
import com.alvero.help.SettingKeys;
import com.alvero.help.Spacing;
import com.alvero.ui.context.ComponentContext;
import com.alvero.util.SnapshotException;
import com.alvero.util.TextUtils;

import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;

final class AllocationItem extends AbstractPopupItem {

  public AllocationItem(@NotNull ConnectPanel connectPanel) {
    super(connectPanel);
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    AllocationProfilingSettings.Builder builder = AllocationProfilingSettings.newBuilder();
    AllocationProfilingMode mode;
    // While profiling is on, a click stops it: the mode is off and the settings built below stay
    // empty.
    if (connectPanel.getState().isAllocationProfiling()) {
      mode = AllocationProfilingMode.ALLOC_MODE_OFF;
    } else {
      // getPopup is declared on the raw base type here, so the result is cast to the concrete
      // popup; calling it also builds the popup if it was never shown.
      AllocationPopup popup = (AllocationPopup) getPopup();
      if (popup.classicRadio.isSelected()) {
        // The spinner's value is cast to Integer, so the spinner must hold integer values.
        int recordEach = (Integer) ComponentUtils.getSpinnerValue(popup.recordEachSpinner);
        Integer sizeLimitBytes = TextUtils.parseInteger(ComponentUtils.getText(popup.sizeLimitField));
        // Text that does not parse as an integer aborts the click with a SnapshotException before
        // any session call is made.
        if (sizeLimitBytes == null) throw new SnapshotException("Size should be a number");
        mode = AllocationProfilingMode.ALLOC_MODE_EXACT_STACKS;
        builder.setSizeLimitBytes(sizeLimitBytes).setRecordEach(recordEach);
      } else if (popup.heapSamplingRadio.isSelected()) {
        Integer interval = TextUtils.parseInteger(ComponentUtils.getText(popup.heapIntervalField));
        // Zero is accepted and negatives rejected: "0" passes, "-5" throws.
        if (interval == null || interval < 0) {
          throw new SnapshotException("Heap sampling interval should be a non-negative number of bytes");
        }
        mode = AllocationProfilingMode.ALLOC_MODE_HEAP_SAMPLING;
        builder.setHeapSamplingInterval(interval);
      } else {
        // Object counting needs no extra settings, so the builder stays empty.
        mode = AllocationProfilingMode.ALLOC_MODE_OBJECT_COUNTING;
      }
    }

    // The builder is built inside the action, after all checks have passed, so mode and settings
    // reach the session together.
    runAction(() -> session.setAllocationProfiling(mode, builder.build()));
  }

  @NotNull
  public AllocationPopup createPopupInstance() {
    return new AllocationPopup(connectPanel);
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    super.update(context);

    IconRegistry settings = getIcons();
    // The icon tells what a click will do: stop when profiling runs, start otherwise.
    if (connectPanel.getState().isAllocationProfiling()) {
      setIcon(settings.toolbarAllocationsStopIcon);
    } else {
      setIcon(settings.toolbarAllocationsStartIcon);
    }
  }

  @NotNull
  @Override
  public ControlPanel createPopup() {
    return createPopupInstance();
  }

  /**
   * Popup shown by this item; its spinner and text fields are the controls of the embedded
   * AllocationSettings panel, so perform reads the values the user typed there.
   */
  static final class AllocationPopup extends ControlPanel {
    @NotNull private final JRadioButton classicRadio;
    @NotNull private final JRadioButton heapSamplingRadio;
    @NotNull private final JRadioButton countingRadio;
    @NotNull private final JSpinner recordEachSpinner;
    @NotNull private final JTextField sizeLimitField;
    @NotNull private final JTextField heapIntervalField;
    @NotNull private final LabeledComponent wrapper;
    @NotNull private final AllocationSettings settings;

    public AllocationPopup(@NotNull ConnectPanel connectPanel) {
      super(connectPanel);
      settings = new AllocationSettings(connectPanel.getMainFrame().getIcons());
      recordEachSpinner = settings.objectSizePanel.sampleSpinner;
      sizeLimitField = settings.objectSizePanel.minSizeField;
      heapIntervalField = settings.heapSamplingPanel.intervalField;

      // One button group keeps the three modes exclusive; classic is the starting choice.
      ButtonGroup radioGroup = new ButtonGroup();
      classicRadio = createRadioButton("Classic", "classic", radioGroup);
      heapSamplingRadio = createRadioButton("Heap sampling", "heapSampling", radioGroup);
      countingRadio = createRadioButton("Object counting", "counting", radioGroup);
      classicRadio.setSelected(true);

      PanelBuilder typeBuilder = new PanelBuilder();
      int pad = Spacing.scaleLine(1.0);
      typeBuilder.add(classicRadio).setPadding(pad);
      typeBuilder.add(heapSamplingRadio).setPadding(pad);
      typeBuilder.add(countingRadio).setPadding(pad);
      typeBuilder.addFiller();

      JPanel panel = new JPanel(new GridBagLayout());
      panel.add(
          typeBuilder.build(),
          new GridConstraints(0, 0, 1, 1, 0, 0, Anchor.CENTER, FillMode.VERTICAL,
              new Insets(0, 0, 0, Spacing.scaleLine(1.0))));
      panel.add(new FillerPanel(), new GridConstraints(1, 0, 1, 1, 0, 0, Anchor.CENTER, FillMode.VERTICAL));
      panel.add(
          settings,
          new GridConstraints(2, 0, 1, 1, 0, 0, Anchor.CENTER, FillMode.VERTICAL,
              new Insets(0, Spacing.scaleLine(1.0), 0, 0)));

      // The grid sits inside an InfoPanel wrapped by a LabeledComponent, whose title populate
      // later switches between start and stop.
      InfoPanel holder = new InfoPanel();
      wrapper = new LabeledComponent(getSettings(), "", holder, SettingKeys.ALLOCATION_PROFILING);
      holder.setContent(panel);
      add(wrapper);
    }

    @NotNull
    JRadioButton createRadioButton(@NotNull String text, @NotNull String action, @NotNull ButtonGroup radioGroup) {
      JRadioButton radio = ComponentUtils.createRadioButton(text);
      settings.bindRadio(radio, action);
      radioGroup.add(radio);
      return radio;
    }

    @Override
    protected void populate() {
      AllocationProfilingMode mode = context.getState().getAllocationMode();
      // While any mode is active, the buttons are disabled and show that mode, so the popup
      // reports what is running instead of offering a new choice.
      if (mode != AllocationProfilingMode.ALLOC_MODE_OFF) {
        wrapper.setTitle("Stop object allocation profiling");
        classicRadio.setEnabled(false);
        heapSamplingRadio.setEnabled(false);
        countingRadio.setEnabled(false);
        if (mode == AllocationProfilingMode.ALLOC_MODE_OBJECT_COUNTING) {
          countingRadio.setSelected(true);
        } else {
          boolean sampling = mode == AllocationProfilingMode.ALLOC_MODE_HEAP_SAMPLING;
          if (sampling) {
            heapSamplingRadio.setSelected(true);
          } else {
            classicRadio.setSelected(true);
          }

          // Fields are refilled from the session's current settings: the interval for heap
          // sampling, and record-each and size limit for classic; counting leaves them as they
          // were.
          AllocationProfilingSettings settings = context.getSession().getAllocationSettings();
          if (sampling) {
            heapIntervalField.setText(Integer.toString(settings.getHeapSamplingInterval()));
          } else {
            recordEachSpinner.setValue(settings.getRecordEach());
            sizeLimitField.setText(Integer.toString(settings.getSizeLimitBytes()));
          }
        }
        // This settings is the AllocationSettings field again; the local of the same name ends
        // with the block above.
        settings.setSettingsEnabled(false);
      } else {
        // With profiling off, every control is enabled again and keeps whatever values were last
        // shown.
        wrapper.setTitle("Start object allocation profiling");
        classicRadio.setEnabled(true);
        heapSamplingRadio.setEnabled(true);
        countingRadio.setEnabled(true);
        settings.setSettingsEnabled(true);
      }
    }
  }
}
