package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.ui.page.PageBuilder;
import com.alvero.ui.page.PageEditor;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A profiling view: a header with the profiling mode, and pages that are built when first shown.
 * Subclasses add their pages, then call completeSetup.
 */
public abstract class ProfilingPanelBase extends JPanel {
  @NotNull private final PageEditor editor = new PageEditor();
  @NotNull private final JTabbedPane pages = new JTabbedPane(JTabbedPane.BOTTOM);
  @NotNull private final ArrayList<Supplier<JComponent>> factories = new ArrayList<>();

  protected ProfilingPanelBase() {
    super(new BorderLayout());
    add(editor, BorderLayout.NORTH);
    add(pages, BorderLayout.CENTER);
  }

  @NotNull
  protected PageEditor getPageEditor() {
    return editor;
  }

  protected void addPage(@NotNull PageBuilder page, @NotNull Supplier<JComponent> content) {
    factories.add(content);
    pages.addTab(page.getTitle(), page.getIcon(), new JPanel(new BorderLayout()));
  }

  /**
   * Shows the first page; each page is built when it is first selected.
   */
  protected void completeSetup() {
    pages.addChangeListener(e -> buildSelectedPage());
    buildSelectedPage();
  }

  private void buildSelectedPage() {
    int index = pages.getSelectedIndex();
    if (index < 0) {
      return;
    }
    JPanel holder = (JPanel) pages.getComponentAt(index);
    if (holder.getComponentCount() == 0) {
      holder.add(factories.get(index).get(), BorderLayout.CENTER);
      holder.revalidate();
    }
  }
}
