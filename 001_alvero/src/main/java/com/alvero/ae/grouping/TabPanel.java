/*
 * Stacks components as cards, one per tab, each shown below its own title label, and shows one
 * card at a time. The components and labels lists run in parallel and are indexed by tab, and each
 * card's key is its index as a string, so index, list position and card key agree. addTab appends
 * and selects the first tab added. insertTab swaps the tab at an existing index in place, keeping
 * its key. selectComponent and setSelectedIndex switch the shown card and remember its key in
 * selectedKey.
 */
package com.alvero.ae.grouping;

import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.help.PanelBuilder;
import com.alvero.help.TabPanelBase;
import com.alvero.help.TitleLabel;

import java.awt.Container;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class TabPanel<T extends JComponent> extends TabPanelBase {
  @NotNull
  private final ArrayList<T> components = new ArrayList<T>();
  @NotNull
  private final ArrayList<JLabel> labels = new ArrayList<JLabel>();
  @Nullable2
  private String selectedKey = null;

  public TabPanel() {}

  public int getTabCount() {
    return components.size();
  }

  public void addTab(@NotNull final String title, @NotNull final T component) {
    final int index = components.size();
    components.add(component);

    final TitleLabel titleLabel = new TitleLabel(title);
    labels.add(titleLabel);

    final PanelBuilder pb = new PanelBuilder();
    pb.addRow(titleLabel).setGap(5).setBottomGap(5).setIndent(5);
    pb.addFilled(component);

    final JPanel container = pb.build();
    final String key = keyOf(index);
    addCard(key, container);

    // Only the first tab is selected automatically; later tabs stay hidden until selected.
    if (index == 0) {
      setSelectedIndex(0);
    }
  }

  public void insertTab(@NotNull final String title, @NotNull final T component, final int index) {
    if (index < 0) Assertions.fail();
    if (index >= components.size()) Assertions.fail();

    // The parent of the old component is the container built for it, so removing it drops the old
    // card.
    final Container tabToRemove = components.get(index).getParent();
    remove(tabToRemove);

    components.set(index, component);

    final TitleLabel titleLabel = new TitleLabel(title);
    labels.set(index, titleLabel);

    final PanelBuilder pb = new PanelBuilder();
    pb.addRow(titleLabel).setGap(5).setBottomGap(5).setIndent(5);
    pb.addFilled(component);

    final JPanel container = pb.build();
    final String key = keyOf(index);
    // If the replaced tab was showing, its new card is shown; otherwise it is added hidden.
    if (key.equals(selectedKey)) {
      addCard(key, container);
      showCard(selectedKey);
    } else {
      container.setVisible(false);
      addCard(key, container);
    }
  }

  public void selectComponent(final T component) {
    for (int i = 0; i < components.size(); i++)
      if (components.get(i) == component) {
        setSelectedIndex(i);
        break;
      }
  }

  public T getComponentAt(final int index) {
    return components.get(index);
  }

  private void setSelectedIndex(final int tabNumber) {
    final String key = keyOf(tabNumber);
    showCard(key);
    selectedKey = key;
  }

  @NotNull
  private static String keyOf(final int tabNumber) {
    return Integer.toString(tabNumber);
  }

  public void setTitleAt(final int index, final String title) {
    labels.get(index).setText(title);
  }
}
