/*
 * Writes the summary panel's labelled values as plain text lines. Each labelled component under
 * the panel that is a JLabel or a TextComponent yields one line: its export label, a space, its
 * text. When an enclosing TitledBox has a title, the label is prefixed with it. For example, title
 * "Memory" and label "Heap" give "Memory: Heap" followed by the text.
 */
package com.alvero.help.export;

import com.alvero.Constants;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.ComponentUtils;
import com.alvero.help.TextComponent;
import com.alvero.ui.TitledBox;
import com.alvero.ui.summary.SummaryPanel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

import javax.swing.JLabel;

public final class LabelExporter {
  private final SummaryPanel panel;

  public LabelExporter(SummaryPanel panel) {
    this.panel = panel;
  }

  public void export(Writer writer) {
    ClipboardUtil.forEachComponent(panel, c -> {
      String label = ClipboardUtil.EXPORT_LABEL.get(c);
      if (label == null) {
        return;
      }

      TitledBox capture = ComponentUtils.findAncestor(TitledBox.class, c);
      if (capture != null) {
        String captureTitle = capture.getTitle();
        if (captureTitle != null) {
          label = captureTitle + ": " + label;
        }
      }
      String text;
      if (c instanceof JLabel) {
        text = ((JLabel)c).getText();
      }
      else if (c instanceof TextComponent) {
        text = ((TextComponent) c).getDisplayText();
      }
      else {
        // Labelled components of any other type are skipped.
        return;
      }

      try {
        writer.write(label);
        writer.write(" ");
        writer.write(text);
        writer.write(Constants.LINE_SEPARATOR);
      }
      catch (IOException e) {
        // Wrapped in an unchecked exception because the lambda passed to forEachComponent cannot
        // throw a checked one.
        throw new UncheckedIOException(e);
      }
    });
  }
}
