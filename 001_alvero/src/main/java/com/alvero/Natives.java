/*
 * Keeps the snapshot's graph store and its bit sets behind numeric handles and runs reachability,
 * retained-set and dominator algorithms over them. newHandle registers an object weakly in one
 * shared table and returns its slot. Every accessor and algorithm resolves its long arguments back
 * to a NativeStore or a long[] bit set, so callers must keep those objects strongly reachable
 * while they use the handles. The outgoing references of an object are the slice of store.refs
 * that starts at refStarts[id] and holds refCounts[id] entries, and every traversal walks these
 * slices with an explicit stack. computeDominatorsImpl fills store.dominators, by computing it or
 * by loading the cache file, and getDominatorImpl reads from that array.
 */
package com.alvero;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.g.allocation.NativeStore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;

/**
 * The object graph of a heap snapshot and the bit sets over it, kept in Java arrays and reached
 * through handles. Algorithms work on int arrays indexed by object id; id 0 is null.
 */
public final class Natives {
  /**
   * Written first into the dominator cache file and checked on read, so a file in another format
   * is never loaded.
   */
  private static final long CACHE_MAGIC = 0x4a444f4d31L;
  /**
   * Accepts optional spaces around a class part made of word characters, $, dots, asterisks and
   * brackets, then a colon, then a method name that may also hold $, angle brackets or asterisks,
   * then an optional parameter list without nested parentheses; for example "java.util.List :
   * add(int)" matches.
   */
  private static final Pattern METHOD_PATTERN = Pattern.compile(
    "\\s*[\\w$.*\\[\\]]+\\s*:\\s*[\\w$<>*]+\\s*(\\(\\s*[^()]*\\))?\\s*");

  /**
   * Slot i holds the target of handle i, and slot 0 is never filled, so 0 is never a valid handle;
   * writes happen under the class lock.
   */
  private static WeakReference<?>[] handles = new WeakReference<?>[64];

  private Natives() {
  }

  /**
   * Reuses the first slot from 1 upward that is empty or whose target was collected. When there is
   * none, it doubles the table and returns the old length, so a full 64-slot table gives handle 64
   * and grows to 128.
   */
  public static synchronized long newHandle(@NotNull Object target) {
    for (int i = 1; i < handles.length; i++) {
      WeakReference<?> ref = handles[i];
      if (ref == null || ref.get() == null) {
        handles[i] = new WeakReference<>(target);
        return i;
      }
    }
    int handle = handles.length;
    WeakReference<?>[] grown = new WeakReference<?>[handles.length * 2];
    System.arraycopy(handles, 0, grown, 0, handles.length);
    grown[handle] = new WeakReference<>(target);
    handles = grown;
    return handle;
  }

  /**
   * A handle that is out of range is ignored, so releasing 0 does nothing.
   */
  public static synchronized void releaseHandle(long handle) {
    if (handle > 0 && handle < handles.length) handles[(int) handle] = null;
  }

  private static Object resolve(long handle) {
    // Reads the table field once, so the bounds check and the element read use the same array even
    // if newHandle swaps the field in between.
    WeakReference<?>[] table = handles;
    Object target = handle > 0 && handle < table.length && table[(int) handle] != null ? table[(int) handle].get() : null;
    // A released, out-of-range or collected handle fails here rather than yielding null.
    if (target == null) throw new IllegalStateException("invalid handle " + handle);
    return target;
  }

  private static NativeStore store(long handle) {
    return (NativeStore) resolve(handle);
  }

  private static long[] bits(long handle) {
    return (long[]) resolve(handle);
  }

  /**
   * The bit lives in word id/64, and Java uses only the low 6 bits of a long shift, so 1L << id
   * picks bit id%64; for example, id 70 is bit 6 of word 1.
   */
  private static boolean isSet(long[] bits, int id) {
    return (bits[id >>> 6] & (1L << id)) != 0;
  }

  private static void set(long[] bits, int id) {
    bits[id >>> 6] |= 1L << id;
  }

  public static int getRefImpl(long h, int id, int index) {
    return store(h).getRef(id, index);
  }

  public static void setRefImpl(long h, int id, int ref, int index) {
    store(h).setRef(id, ref, index);
  }

  public static int getRefCountImpl(long h, int id) {
    return store(h).refCounts[id];
  }

  public static void setNewRefCount(long h, int id, int count) {
    store(h).resize(id, count);
  }

  public static int getArrayLengthImpl(long h, int id) {
    return store(h).arrayLengths[id];
  }

  public static long getPrimitiveDataPositionImpl(long h, int id) {
    return store(h).dataPositions[id];
  }

  public static long getOIDImpl(long h, int id) {
    return store(h).addresses[id];
  }

  public static int getDominatorImpl(long h, int id) {
    int[] dominators = store(h).dominators;
    // Stays 0 for every object until dominators are computed or loaded into the store.
    return dominators != null ? dominators[id] : 0;
  }

  public static int getGenerationImpl(long h, int id) {
    return 0;
  }

  public static int getAllocatorFrameImpl(long h, int id) {
    return 0;
  }

  public static int getAllocatorThreadImpl(long h, int id) {
    return 0;
  }

  public static long getAllocatorTimestampMs(long h, int id) {
    return 0;
  }

  public static int getCrc32(long h, int id) {
    return 0;
  }

  @NotNull
  public static String getStorageStatisticsImpl(long h) {
    NativeStore store = store(h);
    return "objects: " + store.capacity + ", reference slots: " + store.refEnd + " of " + store.refs.length;
  }

  /**
   * Marks in {@code set} every object reachable from {@code roots}.
   */
  public static void f(long h, @NotNull int[] roots, long set) {
    NativeStore store = store(h);
    long[] out = bits(set);
    // Sized so that every root fits without growing, and mark doubles it when needed.
    int[] stack = new int[Math.max(16, roots.length)];
    int top = 0;
    for (int root : roots) {
      // A root that is already marked, for example one listed twice, is not stacked again, so each
      // id is pushed at most once.
      if (!isSet(out, root)) {
        set(out, root);
        stack[top++] = root;
      }
    }
    mark(store, stack, top, out, null);
  }

  /**
   * Marks in {@code out} what {@code roots} reach strongly: the slot {@code refIndices[i]} of an
   * instance of class {@code classIds[i]} is not followed. With bit 0 of {@code flags} the last pair
   * names an object (the Finalizer class and its {@code unfinalized} slot) instead of a class.
   */
  public static void fStrong(long h, long roots, long out, int flags, @NotNull int[] classIds, @NotNull int[] refIndices) {
    NativeStore store = store(h);
    long[] result = bits(out);
    int pairs = classIds.length;
    int objectId = 0;
    int objectSlot = -1;
    // The object pair is taken off the end so that the class loop below never sees it; without the
    // flag, every pair is a class pair.
    if ((flags & 1) != 0 && pairs > 0) {
      pairs--;
      objectId = classIds[pairs];
      objectSlot = refIndices[pairs];
    }
    // Indexed by class id, each entry holds the slot to drop, and 0 means none, because slot 0 is
    // never skipped below.
    int[] skipped = new int[store.capacity];
    for (int i = 0; i < pairs; i++) skipped[classIds[i]] = refIndices[i];

    long[] start = bits(roots);
    int[] stack = new int[16];
    int top = 0;
    // Ids start at 1 because 0 is null, and ids at or beyond capacity are left out.
    for (int id = nextSetBit(start, 1); id >= 0 && id < store.capacity; id = nextSetBit(start, id + 1)) {
      if (!isSet(result, id)) {
        set(result, id);
        if (top == stack.length) stack = grow(stack);
        stack[top++] = id;
      }
    }
    int[] refs = store.refs;
    while (top > 0) {
      int id = stack[--top];
      int begin = store.refStarts[id];
      int count = store.refCounts[id];
      // The first reference slot is used as the object's class id to look up the slot to skip, and
      // the named object overrides this with its own slot.
      int skip = count > 0 ? skipped[refs[begin]] : 0;
      if (id == objectId) skip = objectSlot;
      for (int i = 0; i < count; i++) {
        // The condition i > 0 means slot 0 is always followed, which also makes a skip value of 0
        // mean nothing is skipped.
        if (i == skip && i > 0) continue;
        int ref = refs[begin + i];
        if (ref != 0 && !isSet(result, ref)) {
          set(result, ref);
          if (top == stack.length) stack = grow(stack);
          stack[top++] = ref;
        }
      }
    }
  }

  /**
   * Marks in {@code out} the retained set of the objects of {@code objects}: they and all objects
   * that only they keep reachable from {@code roots}.
   */
  public static void f0m(long h, long objects, @NotNull int[] roots, long out) {
    NativeStore store = store(h);
    long[] set = bits(objects);
    int[] ids = new int[16];
    int count = 0;
    for (int id = nextSetBit(set, 1); id >= 0 && id < store.capacity; id = nextSetBit(set, id + 1)) {
      if (count == ids.length) ids = grow(ids);
      ids[count++] = id;
    }
    retain(store, ids, 0, count, roots, bits(out));
  }

  public static void f0o(long h, @NotNull int[] ids, int from, int to, @NotNull int[] roots, long out) {
    retain(store(h), ids, from, to, roots, bits(out));
  }

  private static void retain(NativeStore store, int[] ids, int from, int to, int[] roots, long[] out) {
    // kept starts as the objects themselves, so the marking from the roots treats them as already
    // visited and never passes through them; it is sized like out, so every id must fit within
    // out's bit range.
    long[] kept = new long[out.length];
    for (int i = from; i < to; i++) set(kept, ids[i]);
    // Copies the objects so they can be subtracted once the roots' marking is done.
    long[] avoided = kept.clone();
    int[] stack = new int[Math.max(16, roots.length)];
    int top = 0;
    for (int root : roots) {
      if (!isSet(kept, root)) {
        set(kept, root);
        stack[top++] = root;
      }
    }
    mark(store, stack, top, kept, null);
    // kept now holds what the roots reach without going through the objects. For example, roots
    // {1} with edges 1->2, 2->3, 3->4 and 1->4 and objects {2} leave kept as {1, 4}.
    for (int i = 0; i < kept.length; i++) kept[i] &= ~avoided[i];

    top = 0;
    for (int i = from; i < to; i++) {
      int id = ids[i];
      if (!isSet(out, id)) {
        set(out, id);
        if (top == stack.length) stack = grow(stack);
        stack[top++] = id;
      }
    }
    // Marking from the objects without ever entering kept yields the retained set; in the example,
    // out becomes {2, 3}, because 4 is still reachable from 1.
    mark(store, stack, top, out, kept);
  }

  // marks everything the stacked ids reach, never entering an id of excluded
  private static void mark(NativeStore store, int[] stack, int top, long[] marked, @Nullable long[] excluded) {
    int[] refs = store.refs;
    while (top > 0) {
      int id = stack[--top];
      int begin = store.refStarts[id];
      int end = begin + store.refCounts[id];
      for (int i = begin; i < end; i++) {
        int ref = refs[i];
        // An id is marked when it is pushed rather than when it is popped, so it enters the stack
        // at most once and cycles end.
        if (ref != 0 && !isSet(marked, ref) && (excluded == null || !isSet(excluded, ref))) {
          set(marked, ref);
          if (top == stack.length) stack = grow(stack);
          stack[top++] = ref;
        }
      }
    }
  }

  /**
   * Computes the immediate dominator of every object of {@code reachable} with the Lengauer-Tarjan
   * algorithm, over a virtual root 0 whose successors are {@code roots}. An object that only the
   * virtual root dominates gets dominator 0. The result is kept in {@code resultPath} and read back
   * from there while the snapshot file and the graph stay the same.
   */
  public static void computeDominatorsImpl(@NotNull String vertexPath, @NotNull String edgePath, @NotNull String resultPath,
                                           @NotNull IntConsumer progress, long h, @NotNull int[] roots, long reachable) {
    NativeStore store = store(h);
    long[] inGraph = bits(reachable);
    int n = store.capacity;
    Path result = Path.of(resultPath);
    // When a cache file's header matches the store, its values are loaded and the computation is
    // skipped.
    if (readDominators(store, result)) {
      progress.accept(100);
      return;
    }

    // depth-first numbering from the virtual root; order[k] is the node numbered k (1-based)
    int[] number = new int[n];
    // Has room for the virtual root and every object; numbering starts at 1 so that number[w] == 0
    // can mean unvisited.
    int[] order = new int[n + 1];
    int[] parent = new int[n];
    // nextEdge[v] counts the successors of v that the walk has already tried, so v's walk resumes
    // where it stopped once a child is finished.
    int[] nextEdge = new int[n];
    // Each node is pushed once, when it gets its number, so n + 1 slots always suffice.
    int[] stack = new int[n + 1];
    int count = 0;
    int top = 0;
    // The virtual root takes id 0 and number 1.
    number[0] = ++count;
    order[count] = 0;
    stack[top++] = 0;
    int[] refs = store.refs;
    while (top > 0) {
      int v = stack[top - 1];
      int w = -1;
      while (w < 0) {
        int i = nextEdge[v]++;
        if (v == 0) {
          if (i >= roots.length) break;
          w = roots[i];
        } else {
          if (i >= store.refCounts[v]) break;
          w = refs[store.refStarts[v] + i];
        }
        // Skips successors outside 1..n-1, successors already numbered and successors not in
        // reachable; the inner loop ends with w < 0 once v has no candidate left.
        if (w <= 0 || w >= n || number[w] != 0 || !isSet(inGraph, w)) w = -1;
      }
      // When v has no unvisited successor it is popped; otherwise w is numbered, takes v as its
      // tree parent and is visited next.
      if (w < 0) {
        top--;
      } else {
        number[w] = ++count;
        order[count] = w;
        parent[w] = v;
        stack[top++] = w;
      }
    }
    // Released so that its memory can be reclaimed before the arrays below are built.
    nextEdge = null;
    progress.accept(30);

    // predecessors of every numbered node, as start offsets into one array
    int[] predStart = new int[n + 1];
    // The first pass counts each node's predecessors into predStart[w + 1]. The prefix sum then
    // turns these counts into offsets, so the predecessors of w lie in [predStart[w], predStart[w
    // + 1]).
    for (int k = 1; k <= count; k++) {
      int v = order[k];
      forEachSuccessor(store, roots, v, number, w -> predStart[w + 1]++);
    }
    for (int i = 0; i < n; i++) predStart[i + 1] += predStart[i];
    int[] preds = new int[predStart[n]];
    // The stack array is no longer needed and serves as each node's write cursor, starting at that
    // node's offset.
    int[] fill = stack;
    System.arraycopy(predStart, 0, fill, 0, n);
    for (int k = 1; k <= count; k++) {
      int v = order[k];
      forEachSuccessor(store, roots, v, number, w -> preds[fill[w]++] = v);
    }
    progress.accept(50);

    // semi reuses the DFS numbers: semi[v] starts as v's number and is lowered to the number of
    // its semidominator.
    int[] semi = number;
    int[] label = new int[n];
    int[] ancestor = new int[n];
    int[] dominator = new int[n];
    int[] bucketHead = new int[n];
    int[] bucketNext = new int[n];
    // Only numbered nodes enter the forest; an ancestor of -1 marks a forest root, and a bucket
    // head of -1 marks an empty list.
    for (int k = 1; k <= count; k++) {
      int v = order[k];
      label[v] = v;
      ancestor[v] = -1;
      bucketHead[v] = -1;
    }
    // The stack array is reused once more as eval's scratch path, since fill is no longer needed.
    int[] path = stack;
    // Nodes are handled in decreasing DFS number, stopping before number 1, which is the virtual
    // root.
    for (int k = count; k >= 2; k--) {
      int w = order[k];
      for (int i = predStart[w]; i < predStart[w + 1]; i++) {
        // Each predecessor's smallest semidominator along its forest path bounds semi[w]; a
        // predecessor not yet processed is still a forest root and gives its own number.
        int u = eval(preds[i], ancestor, label, semi, path);
        if (semi[u] < semi[w]) semi[w] = semi[u];
      }
      // semi holds a number, so order turns it into the node whose bucket receives w.
      int s = order[semi[w]];
      bucketNext[w] = bucketHead[s];
      bucketHead[s] = w;
      int p = parent[w];
      // Linking w under its parent makes w's path visible to later eval calls.
      ancestor[w] = p;
      for (int v = bucketHead[p]; v >= 0; v = bucketNext[v]) {
        int u = eval(v, ancestor, label, semi, path);
        dominator[v] = semi[u] < semi[v] ? u : p;
      }
      bucketHead[p] = -1;
    }
    // Runs in increasing DFS order, so dominator[dominator[w]] is already final when it is copied.
    for (int k = 2; k <= count; k++) {
      int w = order[k];
      if (dominator[w] != order[semi[w]]) dominator[w] = dominator[dominator[w]];
    }
    progress.accept(90);
    // Stored first because writeDominators reads the values from the store.
    store.dominators = dominator;
    writeDominators(store, result);
    progress.accept(100);
  }

  /**
   * Both predecessor passes call this with the same arguments, so the counts and the fill line up;
   * a successor listed twice is reported twice.
   */
  private static void forEachSuccessor(NativeStore store, int[] roots, int v, int[] number, IntConsumer action) {
    if (v == 0) {
      for (int root : roots) {
        if (root > 0 && root < number.length && number[root] != 0) action.accept(root);
      }
      return;
    }
    int begin = store.refStarts[v];
    int end = begin + store.refCounts[v];
    for (int i = begin; i < end; i++) {
      int w = store.refs[i];
      if (w > 0 && w < number.length && w != v && number[w] != 0) action.accept(w);
    }
  }

  // the node of least semidominator number on the forest path above v, compressing that path
  private static int eval(int v, int[] ancestor, int[] label, int[] semi, int[] path) {
    // A forest root has no path above it and is its own answer.
    if (ancestor[v] < 0) return v;
    int depth = 0;
    // Collects the nodes whose ancestor is not itself a forest root, so the topmost of them keeps
    // its ancestor link.
    for (int x = v; ancestor[ancestor[x]] >= 0; x = ancestor[x]) path[depth++] = x;
    // Working from the top down lets each x take the already compressed label of its ancestor
    // before pointing past that ancestor.
    while (depth > 0) {
      int x = path[--depth];
      int a = ancestor[x];
      if (semi[label[a]] < semi[label[x]]) label[x] = label[a];
      ancestor[x] = ancestor[a];
    }
    return label[v];
  }

  private static boolean readDominators(NativeStore store, Path file) {
    if (!Files.isRegularFile(file)) return false;
    try (DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(Files.newInputStream(file), 1 << 16))) {
      // The signature and capacity tie the cache to this store, and any mismatch falls back to
      // computing.
      if (in.readLong() != CACHE_MAGIC || in.readLong() != store.signature || in.readInt() != store.capacity) return false;
      int[] dominators = new int[store.capacity];
      for (int i = 0; i < dominators.length; i++) dominators[i] = in.readInt();
      // Assigned only after every value is read, so a short file, which ends in an EOFException,
      // leaves the store unchanged.
      store.dominators = dominators;
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private static void writeDominators(NativeStore store, Path file) {
    try (OutputStream stream = Files.newOutputStream(file);
         DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(stream, 1 << 16))) {
      out.writeLong(CACHE_MAGIC);
      out.writeLong(store.signature);
      out.writeInt(store.capacity);
      for (int dominator : store.dominators) out.writeInt(dominator);
    } catch (IOException e) {
      // Removes a partly written file; a failed delete is ignored because the values remain in the
      // store.
      try {
        Files.deleteIfExists(file);
      } catch (IOException ignored) {
      }
    }
  }

  private static int nextSetBit(long[] bits, int from) {
    int word = from >>> 6;
    if (word >= bits.length) return -1;
    // Shifting -1L by from clears the bits below from in its word, since the shift uses from % 64;
    // for example, from 70 reads word 1 from bit 6 upward.
    long w = bits[word] & (-1L << from);
    while (true) {
      if (w != 0) return word * 64 + Long.numberOfTrailingZeros(w);
      // Returns -1 once no set bit remains, which ends the callers' loops.
      if (++word == bits.length) return -1;
      w = bits[word];
    }
  }

  private static int[] grow(int[] array) {
    // Doubles the length; every caller starts with an array of at least 16, so the length never
    // stays at 0.
    int[] grown = new int[array.length * 2];
    System.arraycopy(array, 0, grown, 0, array.length);
    return grown;
  }

  @NotNull
  public static String getLogFilePath() {
    // Names a file in the JVM temp directory without creating it.
    return new File(getPlatformTempDir(), "alvero-heap.log").getPath();
  }

  @NotNull
  public static String getPlatformTempDir() {
    return System.getProperty("java.io.tmpdir");
  }

  public static boolean isLivePid(int pid) {
    // ProcessHandle.of gives an empty Optional when no process has this pid, which yields false.
    return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
  }

  /**
   * Returns null for a valid "class : method(params)" pattern, else what is wrong with it.
   */
  @Nullable
  public static String validateMethodPattern(@NotNull String pattern) {
    // Checked first so that a missing colon gets its own message rather than the general one.
    if (pattern.indexOf(':') < 0) return "expected class : method";
    if (!METHOD_PATTERN.matcher(pattern).matches()) return "unexpected character or missing name";
    return null;
  }
}
