/*
 * Collects a dump's thread roots and stack traces while the reader's first pass meets them and,
 * once the snapshot exists, turns them into session threads and one thread-state record. addTo
 * names each thread from its Thread object in the heap, adds it to the session's finalizer table
 * and links it to the frame table node of its stack, which stack builds with methods interned by
 * methodId.
 */
package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.FrameStore;
import com.alvero.method.FrameTable;
import com.alvero.method.MethodInfo;
import com.alvero.method.MethodRecord;
import com.alvero.method.MethodTable;
import com.alvero.method.ProfilingSession;
import com.alvero.protocol.generated.ThreadProfilingRecordProto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongToIntFunction;

/**
 * The threads of a heap dump and their stacks, from the dump's STACK FRAME and STACK TRACE records
 * and its thread roots; they become the session's threads and one thread-state record, the dump's
 * thread dump.
 */
final class HprofThreads {
  /**
   * The HPROF line number of a native method, and the mask the method then gets (NATIVE).
   */
  private static final int NATIVE_LINE = -3;
  /**
   * Native frames get this flag in their method record.
   */
  private static final int NATIVE_MASK = 2048;

  private record Frame(long method, long signature, long source, int classSerial, int line) {
  }

  private record ThreadRoot(long address, int serial, int traceSerial) {
  }

  /**
   * Frames by frame id, traces by serial with frame ids innermost first, class name string ids by
   * class serial, thread roots in dump order, and method ids interned by class, name, descriptor
   * and flags.
   */
  @NotNull private final HashMap<Long, Frame> frames = new HashMap<>();
  @NotNull private final HashMap<Integer, long[]> traces = new HashMap<>();
  @NotNull private final HashMap<Integer, Long> classNames = new HashMap<>();
  @NotNull private final ArrayList<ThreadRoot> threads = new ArrayList<>();
  @NotNull private final HashMap<List<Object>, Integer> methodIds = new HashMap<>();

  void addClass(int serial, long nameId) {
    classNames.put(serial, nameId);
  }

  void addFrame(long id, long method, long signature, long source, int classSerial, int line) {
    frames.put(id, new Frame(method, signature, source, classSerial, line));
  }

  void addTrace(int serial, @NotNull long[] frameIds) {
    traces.put(serial, frameIds);
  }

  void addThread(long address, int serial, int traceSerial) {
    threads.add(new ThreadRoot(address, serial, traceSerial));
  }

  /**
   * Names each thread after its Thread object's name field.
   */
  void addTo(@NotNull HeapSnapshot heap, @NotNull ProfilingSession session, @NotNull Map<Long, String> strings,
             @NotNull LongToIntFunction objectIds) {
    if (threads.isEmpty()) {
      return;
    }
    ThreadProfilingRecordProto.Builder record = ThreadProfilingRecordProto.newBuilder();
    for (ThreadRoot root : threads) {
      // Each thread takes the next id after the entries already in the table.
      int id = session.getFinalizers().size() + 1;
      String name = threadName(heap, objectIds.applyAsInt(root.address));
      // Threads with no Thread object or no name value are called "Thread <serial>".
      session.getFinalizers().put(id, new FinalizerInfo(id, name != null ? name : "Thread " + root.serial, "", false, 0L, false, 0L, 0L));
      long[] trace = traces.get(root.traceSerial);
      // A thread whose trace serial has no recorded trace points at frame 0.
      record.addThreadStateBuilder().setThread(id).setFrame(trace == null ? 0 : stack(session, strings, trace));
    }
    session.getCallGraph().addThreadRecord(record.build());
  }

  @Nullable
  private static String threadName(@NotNull HeapSnapshot heap, int object) {
    if (object == 0) {
      return null;
    }
    int field = heap.getClassOf(object).getInstanceFieldIndex("name");
    // Slot 0 holds the object's class, so the field's reference is read one slot further on.
    int name = field < 0 ? 0 : heap.getReference(object, 1 + field);
    return name == 0 ? null : heap.readStringValue(name, true);
  }

  /**
   * Puts the stack into the frame table as the JFR loader does: a frame holds the line its caller
   * called it from, and the innermost frame's own line is a line frame below it.
   */
  private int stack(@NotNull ProfilingSession session, @NotNull Map<Long, String> strings, @NotNull long[] trace) {
    FrameStore store = session.getFrameStore();
    FrameTable table = session.getFrameTable();
    int parent = 0;
    int line = 0;
    for (int i = trace.length - 1; i >= 0; i--) {
      Frame frame = frames.get(trace[i]);
      // A frame id without a STACK FRAME record is left out, and the next frame attaches to the
      // last one found.
      if (frame == null) {
        continue;
      }
      String className = strings.getOrDefault(classNames.getOrDefault(frame.classSerial, 0L), "").replace('/', '.');
      int method = methodId(session, className, strings.getOrDefault(frame.method, ""), strings.getOrDefault(frame.signature, "()"),
          strings.get(frame.source), frame.line == NATIVE_LINE ? NATIVE_MASK : 0);
      parent = table.findOrAddChild(parent, store.pack(0, method, line));
      // Negative HPROF lines, such as the native marker, count as 0.
      line = Math.max(frame.line, 0);
    }
    // No own-line frame when the innermost frame has no positive line.
    if (line > 0) {
      parent = table.findOrAddChild(parent, store.pack(0, methodId(session, "", "<<own>>", "()", null, 0), line));
    }
    return parent;
  }

  private int methodId(@NotNull ProfilingSession session, @NotNull String className, @NotNull String name,
                       @NotNull String descriptor, @Nullable String source, int flags) {
    // The source file is not part of the key, so the first source seen for a method is kept; a new
    // method takes the table's getMaxIndex() as its id.
    return methodIds.computeIfAbsent(List.of(className, name, descriptor, flags), key -> {
      MethodTable methods = session.getMethodTable();
      int id = methods.getMaxIndex();
      methods.addMethodRecord(id, new MethodRecord(session.getStringId(name), session.getStringId(descriptor),
          session.getStringId(className), session.getValueStringId(MethodInfo.getReturnTypeName(descriptor)),
          session.getValueStringId(source), flags));
      return id;
    });
  }
}
