/*
 * Decides which export formats apply to a heap object and writes the chosen one to a file the user
 * picks. listFormats inspects the object's text length and array data to offer formats.
 * exportObject takes one of those formats, asks for a target file limited to that format's file
 * type, and writes the raw bytes, the whole string or one element value per line. It then offers
 * to open the result. The action never performs directly, and update enables it only when the
 * context yields a suitable table or object view component.
 */
package com.alvero.actions;

import com.alvero.ui.action.ActionItem;
import com.alvero.ui.views.objects.ValueFormatter;
import com.alvero.ui.inspector.values.ObjectViewComponent;
import com.alvero.ui.tree.TreeTable;
import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.contracts.Pure;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.help.ComponentUtils;
import com.alvero.ui.FileOpener;
import com.alvero.help.export.ColumnFactory;
import com.alvero.ui.files.FileChooser;
import com.alvero.ui.files.FileType;
import com.alvero.Constants;
import com.alvero.ui.context.ComponentContext;
import com.alvero.util.FileUtils;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ResultHolder;
import com.alvero.util.SnapshotException;
import com.alvero.util.TextUtils;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;

import javax.swing.JComponent;

public final class ExportValueAction extends ActionItem {
  @Override
  public void perform(@NotNull ComponentContext context) {
    // Export runs through listFormats and exportObject instead, so reaching this method counts as
    // a contract violation.
    Assertions.unreachable();
  }

  /* Implementation */

  public static ExportFormat[] listFormats(@NotNull HeapSnapshot heap, int objectId) {
    // Object id 0 is rejected here and in exportObject.
    if (objectId == 0) Assertions.unreachable();

    ArrayList<ExportFormat> result = new ArrayList<>();

    // Formats are collected in a fixed order: text, then binary bytes, then element values. An
    // object that matches none of them yields an empty array.
    if (heap.getTextLength(objectId) > 0) result.add(ExportFormat.TEXT_TO_UTF8);
    // Array formats need stored data and at least one element, so an empty array offers neither
    // binary nor element export.
    if (heap.hasDataPosition(objectId) && heap.getArrayLength(objectId, 0) > 0) {
      if (heap.isByteArray(objectId)) {
        result.add(ExportFormat.BYTES_TO_BINARY_FILE);
      }
      // This check does not depend on the byte-array check, so an object that passes both is
      // offered both formats.
      if (heap.isPrimitiveArray(objectId)) {
        result.add(ExportFormat.VALUES_AS_TEXT);
      }
    }

    return result.toArray(new ExportFormat[0]);
  }

  public static void exportObject(@NotNull AppResources resources, @NotNull HeapSnapshot heap, int objectId, @NotNull ExportFormat format) {
    if (objectId == 0) Assertions.unreachable();

    ResultHolder<FileType> resultHolder = new ResultHolder<>();

    // The chooser offers only this format's file type, and the holder receives the type the user
    // picked. A null file means the user cancelled, so nothing is written.
    File file = FileChooser.choose(new ColumnFactory("Object " + heap.getObjectLabel(objectId)), new FileType[]{format.fileType}, resultHolder, resources.getParentComponent(), resources.getSettings(), resources.getRecentDirectories());
    if (file == null) return;

    FileType fileFormat = resultHolder.get();
    // Only one type was offered, so the picked type must equal it.
    Assertions.assertEquals(fileFormat, format.fileType);

    try {
      switch (format) {
        case BYTES_TO_BINARY_FILE:
          // try-with-resources closes the stream before the break, so the file is complete before
          // the success dialog appears.
          try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
            heap.writeArrayTo(objectId, os);
          }
          break;

        case TEXT_TO_UTF8:
          String result = heap.readStringOrFail(objectId, true);
          FileUtils.writeText(file, result);
          break;

        case VALUES_AS_TEXT:
          try (OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)), TextUtils.UTF_8)) {
            // The element type code sets the formatting of each value. 'C' elements become a
            // backslash-u escape of their value cast to short, and all other types go through
            // ValueFormatter.
            char elementType = heap.getClassOf(objectId).getElementType();

            // The callback cannot throw IOException, so write errors are wrapped unchecked and
            // unwrapped again by the catch below so they also become a SnapshotException.
            heap.forEachValue(objectId, (value, index) -> {
              try {
                if (elementType == 'C') {
                  writer.write("\\u");
                  writer.write(TextUtils.toHex((short) value));
                } else {
                  writer.write(ValueFormatter.format(elementType, value, false));
                }
                // Every element ends with Constants.LINE_SEPARATOR, which gives one line per
                // element for indices 0 up to the array length.
                writer.write(Constants.LINE_SEPARATOR);
              } catch (IOException e) {
                throw new UncheckedIOException(e);
              }
            }, 0, heap.getArrayLength(objectId, 0));
          }
      }
    } catch (IOException e) {
      // Both catch clauses wrap into SnapshotException with the same message. The unchecked case
      // passes the original IOException as the cause.
      throw new SnapshotException("Cannot export", e);
    } catch (UncheckedIOException e) {
      throw new SnapshotException("Cannot export", e.getCause());
    }

    // Text outputs offer Open in Editor and other types a generic open. Choice index 0 is the open
    // button; any other choice only closes the dialog.
    if (format.fileType == FileType.TXT) {
      if (MessageDialogs.show("Output file " + FileUtils.getDisplayPath(file) + " has been created", "Heapscope 2025.3-b144", new String[]{"Open in Editor{O}", "Close"}, 0) == 0) FileOpener.openInEditor(file);
    } else {
      if (MessageDialogs.show("Output file " + FileUtils.getDisplayPath(file) + " has been created", "Heapscope 2025.3-b144", new String[]{FileOpener.OPEN, "Close"}, 0) == 0) FileOpener.openFile(file);
    }
  }

  /**
   * Returns the component the export acts on. That is a TreeTable whose column factory is not
   * NO_COLUMN, an ObjectViewComponent itself, or the nearest ObjectViewComponent ancestor. A null
   * result disables the action in update, and the method must run on the event dispatch thread.
   */
  @Pure
  @Nullable
  private static Component findTargetComponent(@NotNull ComponentContext context) {
    Assertions.checkEdt();

    JComponent component = context.getComponent();
    if (component instanceof TreeTable) {
      TreeTable table = (TreeTable) component;
      // A tree table with NO_COLUMN returns null at once, without searching its ancestors.
      return ColumnFactory.NO_COLUMN != table.getColumnFactory() ? table : null;
    }
    if (component instanceof ObjectViewComponent) return component;
    return ComponentUtils.findAncestor(ObjectViewComponent.class, component);
  }

  /**
   * Each format pairs the file type used by the chooser and the after-export dialog with its label
   * text. Two of the formats share TXT.
   */
  public enum ExportFormat {
    BYTES_TO_BINARY_FILE(FileType.BINARY, "Export bytes to binary file..."),
    TEXT_TO_UTF8(FileType.TXT, "Export entire string to text file (UTF-8)..."),
    VALUES_AS_TEXT(FileType.TXT, "Export array elements to text file (one element per line)...");

    @NotNull
    public final FileType fileType;
    @NotNull
    public final String description;

    ExportFormat(@NotNull FileType fileType, @NotNull String description) {
      this.fileType = fileType;
      this.description = description;
    }
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    setEnabled(findTargetComponent(context) != null);
  }
}
