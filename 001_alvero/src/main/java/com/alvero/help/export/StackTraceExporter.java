/*
 * Writes a two-column CSV that maps each frame id in an Ancestry to the readable call stack ending
 * at that frame. export writes the header first, then one row per id, in the order the ancestry's
 * iterator yields them.
 */
package com.alvero.help.export;

import com.alvero.Constants;
import com.alvero.annotations.NotNull;
import com.alvero.method.FrameTable;
import com.alvero.method.MethodInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.BitSetIterator;

import java.io.IOException;
import java.io.Writer;

public final class StackTraceExporter {
  private final ProfilingSession profile;
  private final Ancestry stackTree;

  public StackTraceExporter(@NotNull ProfilingSession profile, @NotNull Ancestry stackTree) {
    this.profile = profile;
    this.stackTree = stackTree;
  }

  public void export(Writer writer) {
    writeHeader(writer);
    writeStacks(writer);
  }

  private void writeHeader(Writer writer) {
    try {
      writer.append("\"frame\",\"stack_trace\"");
      writer.append(Constants.LINE_SEPARATOR);
    }
    catch (IOException e) {
      throw rethrow(e);
    }
  }

  private void writeStacks(Writer writer) {
    try {
      BitSetIterator iterator = stackTree.iterator();
      while (iterator.hasNext()) {
        int frameId = iterator.next();
        // Both columns are enclosed in double quotes, and the stack column spans several lines.
        writer.append("\"");
        writer.append(Integer.toString(frameId));
        writer.append("\",\"");
        writer.append(describeStack(frameId));
        writer.append("\"");
        writer.append(Constants.LINE_SEPARATOR);
      }
    }
    catch (IOException e) {
      throw rethrow(e);
    }
  }

  @NotNull
  private String describeStack(int id) {
    StringBuilder b = new StringBuilder();
    FrameTable frameTable = profile.getFrameTable();
    // Walks from the frame to its parents until id 0, so the innermost frame comes first. Frame 7
    // with parent 3, whose parent is 0, gives a line for 7, then one for 3. Id 0 itself is never
    // described.
    for (int i = id; i != 0; i = frameTable.parentOf(i)) {
      MethodInfo methodInfo = profile.findFrameInfo(i);
      if (methodInfo != null && methodInfo.own) {
        // The marker of the caller's own time is no method.
        continue;
      }
      if (methodInfo == null) {
        // A frame without method info still gets a line naming its id, so the stack keeps its
        // depth.
        b.append("<frame ").append(i).append(" : no method info available>");
      }
      else {
        b.append(methodInfo.getDeclaringClass().getClassName()).append(".")
          .append(methodInfo.getName()).append(methodInfo.getSignature().getDisplayText());
      }
      // Inside the quoted cell, frames are separated by "\n", while rows end with
      // Constants.LINE_SEPARATOR.
      b.append("\n");
    }
    String stack = b.toString();

    return stack;
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
