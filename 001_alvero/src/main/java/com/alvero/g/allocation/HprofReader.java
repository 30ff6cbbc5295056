/*
 * Turns an HPROF heap dump into a HeapStore and a HeapSnapshot by reading the file twice, front to
 * back. The first read, numberObjects, collects strings, class names, stack frames and traces,
 * roots and class records, and gives each class, instance and array dump the next int id in file
 * order; it then adds array classes for primitive types the dump lacks and lays out every class.
 * The second read, readObjects, walks the same records in the same order, so its running id
 * matches the first, resolves each reference address through the shared address map and feeds
 * objects to the store through three Batch buffers. load then turns the recorded roots and loader
 * groups into the snapshot and lets HprofThreads add threads and stacks.
 */
package com.alvero.g.allocation;

import collections.primitive.IntIntMap;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.g.d.reference.DelegatingHeapBuffer;
import com.alvero.method.CallGraph;
import com.alvero.method.FrameTable;
import com.alvero.method.GenerationTable;
import com.alvero.method.ProfilingSession;
import com.alvero.method.PropertyTable;
import com.alvero.method.SnapshotInfo;
import com.alvero.method.ThreadTable;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.method.heap.containers.ContainerType;
import com.alvero.method.sets.BitSetFactory;
import com.alvero.util.SnapshotException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Reads a heap dump in the HPROF format ("JAVA PROFILE 1.0.x") into a {@link HeapStore} and opens
 * it as a {@link HeapSnapshot}. The first pass numbers the objects 1..N-1 in file order and reads
 * the classes; the second hands every object to the store with its class, shallow size, reference
 * slots and the file position of its primitive data.
 */
public final class HprofReader {
  /**
   * Top-level record tags come first; the ROOT_* and *_DUMP values below are sub-record tags found
   * only inside HEAP_DUMP and HEAP_DUMP_SEGMENT bodies, which is why ROOT_JNI_GLOBAL can share
   * 0x01 with STRING.
   */
  private static final int STRING = 0x01;
  private static final int LOAD_CLASS = 0x02;
  private static final int STACK_FRAME = 0x04;
  private static final int STACK_TRACE = 0x05;
  private static final int HEAP_DUMP = 0x0C;
  private static final int HEAP_DUMP_SEGMENT = 0x1C;
  private static final int ROOT_UNKNOWN = 0xFF;
  private static final int ROOT_JNI_GLOBAL = 0x01;
  private static final int ROOT_JNI_LOCAL = 0x02;
  private static final int ROOT_JAVA_FRAME = 0x03;
  private static final int ROOT_NATIVE_STACK = 0x04;
  private static final int ROOT_STICKY_CLASS = 0x05;
  private static final int ROOT_THREAD_BLOCK = 0x06;
  private static final int ROOT_MONITOR_USED = 0x07;
  private static final int ROOT_THREAD_OBJECT = 0x08;
  private static final int CLASS_DUMP = 0x20;
  private static final int INSTANCE_DUMP = 0x21;
  private static final int OBJ_ARRAY_DUMP = 0x22;
  private static final int PRIM_ARRAY_DUMP = 0x23;
  /**
   * JVM type letters by HPROF basic type code.
   */
  private static final String TYPES = "\0\0L\0ZCFDBSIJ";
  /**
   * 32 << 30 bytes is 32 GiB; a dump with 8-byte ids and any object at or above this address is
   * sized with full 8-byte references.
   */
  private static final long COMPRESSED_OOPS_LIMIT = 32L << 30;

  @NotNull
  private final File file;
  /**
   * Byte width of every identifier in the file, 4 or 8, from the header; readHeader also copies it
   * into each Input.
   */
  private int idSize;
  private long timestamp;
  /**
   * String records by their id; names of classes, fields, methods and threads are all looked up
   * here.
   */
  private final HashMap<Long, String> strings = new HashMap<>();
  /**
   * Class object address to the string id of its name, from LOAD_CLASS records.
   */
  private final HashMap<Long, Long> classNameIds = new HashMap<>();
  /**
   * Class dumps by class object address; synthesized primitive array classes sit under the
   * negative of their id.
   */
  private final HashMap<Long, ClassDump> classDumps = new HashMap<>();
  /**
   * Object address to id, filled by number() in the first pass and read by every reference lookup
   * in the second pass and in load.
   */
  private final AddressMap ids = new AddressMap();
  /**
   * Address of each id, index 0 unused; grows by doubling and is copied into the store's native
   * store.
   */
  private long[] addresses = new long[1 << 16];
  /**
   * Next id to hand out; it starts at 1 because id 0 stands for no object, which is also what
   * AddressMap.get returns for address 0 or an unknown address.
   */
  private int count = 1;
  /**
   * First-pass estimate of the store's reference slots: one per object for its class, plus one per
   * idSize word of instance data, per array element and per static reference, and five per class
   * object.
   */
  private long referenceSlots;
  private long maxAddress;
  /**
   * Each root as {RootType ordinal, address}; load resolves the address only after all objects are
   * numbered.
   */
  private final ArrayList<long[]> roots = new ArrayList<>();
  private final HashMap<Character, Integer> primitiveArrayClasses = new HashMap<>();
  /**
   * Loader groups keyed by the loader's object id, 0 when the loader address is 0 or unknown.
   */
  private final HashMap<Integer, LoaderGroup> loaderGroups = new HashMap<>();
  /**
   * Id of the dump whose name equals ClassNames.classClassName(), or 0 if there is none; slot 0 of
   * every class object points at it.
   */
  private int classClassId;
  /**
   * Both set at the end of the first pass and used by layout and by the whole second pass.
   */
  private TypeSizes typeSizes;
  private PointerMode pointerMode;
  private final HprofThreads threads = new HprofThreads();

  private HprofReader(@NotNull File file) {
    this.file = file;
  }

  /**
   * Reads the dump and builds its snapshot, which belongs to the session.
   */
  @NotNull
  public static HeapSnapshot load(@NotNull File file, @NotNull ProfilingSession session, @NotNull SnapshotLoadOptions options,
                                  @NotNull BitSetFactory bitSetFactory) {
    // numberObjects must run before readObjects, which needs the ids, class layouts, pointer mode
    // and slot estimate it leaves behind.
    HprofReader reader = new HprofReader(file);
    HeapStore store;
    try {
      reader.numberObjects();
      store = reader.readObjects(bitSetFactory);
    } catch (IOException e) {
      // I/O failures, including a file that ends inside a record (EOFException from Input), are
      // rethrown as SnapshotException.
      throw new SnapshotException("Cannot read the heap dump " + file + ": " + e.getMessage(), e);
    }
    ArrayList<GcRoot> gcRoots = new ArrayList<>();
    for (long[] root : reader.roots) {
      // Roots whose address is 0 or matches no dumped object get id 0 and are dropped.
      int id = reader.ids.get(root[1]);
      // root[0] is the ordinal stored by root() or the thread-object case, mapped back to its
      // RootType.
      if (id != 0) gcRoots.add(new GcRoot(id, 0, RootType.values()[(int) root[0]]));
    }
    ArrayList<LoaderGroup> loaderGroups = new ArrayList<>(reader.loaderGroups.values());
    // Groups are ordered by index, the order in which layout created them.
    loaderGroups.sort(Comparator.comparingInt(LoaderGroup::getIndex));
    HeapSnapshot heap = new HeapSnapshot(file, store, new Info(session, reader.timestamp), options, null, store.getRootClassIds(),
                            gcRoots.toArray(new GcRoot[0]), reader.pointerMode, loaderGroups, new IntIntMap(), false, bitSetFactory);
    // Threads come last because their names are read from Thread objects in the finished snapshot.
    reader.threads.addTo(heap, session, reader.strings, reader.ids::get);
    return heap;
  }

  // first pass: header, strings, class names, classes, roots, and an id for every object
  private void numberObjects() throws IOException {
    try (Input in = new Input(file)) {
      readHeader(in);
      while (in.hasMore()) {
        // Each top-level record is a tag, a 4-byte time offset that is ignored, and an unsigned
        // 4-byte body length; end marks where the next record starts.
        int tag = in.u1();
        in.u4();
        long length = in.u4() & 0xffffffffL;
        long end = in.position + length;
        if (tag == STRING) {
          long id = in.id();
          // The body is the string's id followed by its UTF-8 bytes, so the text takes length -
          // idSize bytes.
          strings.put(id, new String(in.bytes((int) (length - idSize)), StandardCharsets.UTF_8));
        } else if (tag == LOAD_CLASS) {
          // LOAD_CLASS holds the class serial, the class object address, a stack trace serial that
          // is skipped and the name's string id.
          int serial = in.u4();
          long classAddress = in.id();
          in.u4();
          classNameIds.put(classAddress, in.id());
          threads.addClass(serial, classNameIds.get(classAddress));
        } else if (tag == STACK_FRAME) {
          // Java evaluates arguments left to right, so these reads take frame id, method name,
          // signature and source file ids, class serial and line in file order.
          threads.addFrame(in.id(), in.id(), in.id(), in.id(), in.u4(), in.u4());
        } else if (tag == STACK_TRACE) {
          // Serial, thread serial (skipped), frame count, then that many frame ids.
          int serial = in.u4();
          in.u4();
          long[] frameIds = new long[in.u4()];
          for (int i = 0; i < frameIds.length; i++) frameIds[i] = in.id();
          threads.addTrace(serial, frameIds);
        } else if (tag == HEAP_DUMP || tag == HEAP_DUMP_SEGMENT) {
          while (in.position < end) numberRecord(in);
        }
        // Skipping to end passes over record kinds not handled here and any bytes a handler left
        // unread, keeping the loop on record boundaries.
        in.skip(end - in.position);
      }
    }
    // Checked before the synthesized array classes are added, so a file with no class, instance or
    // array dumps fails here.
    if (count == 1) throw new SnapshotException("The heap dump " + file + " holds no objects");
    for (ClassDump dump : classDumps.values()) {
      // Takes each class's id from the address map, the same lookup through which references to
      // the class resolve.
      dump.id = ids.get(dump.address);
    }
    for (ClassDump dump : classDumps.values()) {
      // className also caches the source-style name in the dump, which layout reuses.
      String name = className(dump.address);
      if (name.equals(ClassNames.classClassName())) classClassId = dump.id;
      // A dump named like "int[]" becomes the array class for that element letter.
      if (TYPE_NAMES.containsKey(name)) primitiveArrayClasses.put(TYPE_NAMES.get(name), dump.id);
    }
    // Example: idSize 8 with an object at 0x800000000 (32 GiB) gives full pointers; idSize 4
    // always gives compressed ones.
    pointerMode = idSize == 8 && maxAddress >= COMPRESSED_OOPS_LIMIT ? PointerMode._64_BIT_FULL : PointerMode._64_BIT_COMPRESSED;
    typeSizes = new TypeSizes(idSize);
    // For each primitive letter without a dumped array class, an empty class with address 0 is
    // made and given the next id; these ids follow every dumped object's, and readObjects adds
    // their class objects after the file loop.
    for (char type : "ZCFDBSIJ".toCharArray()) {
      if (!primitiveArrayClasses.containsKey(type)) {
        ClassDump dump = new ClassDump(0, 0, 0, 0, -1);
        if (count == addresses.length) addresses = Arrays.copyOf(addresses, count * 2);
        dump.id = count++;
        dump.name = primitiveName(type) + "[]";
        // Keyed by -id because all these dumps have address 0 and would otherwise share one key.
        classDumps.put(-(long) dump.id, dump);
        primitiveArrayClasses.put(type, dump.id);
      }
    }
    // Laid out only once every class is known, since each class needs its superclass laid out
    // first.
    for (ClassDump dump : classDumps.values()) {
      layout(dump);
    }
  }

  /**
   * Reads the NUL-terminated format string, the identifier size and the 8-byte timestamp; both
   * passes call it so their positions line up.
   */
  private void readHeader(@NotNull Input in) throws IOException {
    StringBuilder format = new StringBuilder();
    for (int c = in.u1(); c != 0; c = in.u1()) format.append((char) c);
    if (!format.toString().startsWith("JAVA PROFILE 1.0")) throw new SnapshotException("Not an HPROF heap dump: " + file);
    idSize = in.u4();
    if (idSize != 4 && idSize != 8) throw new SnapshotException("Unsupported identifier size " + idSize + " in " + file);
    // The Input needs the size before its first id() call.
    in.idSize = idSize;
    timestamp = in.u8();
  }

  /**
   * Reads one heap dump sub-record, numbering object dumps and recording roots and class layouts
   * while skipping values.
   */
  private void numberRecord(@NotNull Input in) throws IOException {
    int tag = in.u1();
    switch (tag) {
      // The third argument is the byte count after the root's id, e.g. a JAVA_FRAME root carries a
      // thread serial and a frame number, 8 bytes.
      case ROOT_UNKNOWN -> root(in, RootType.OTHER, 0);
      case ROOT_JNI_GLOBAL -> root(in, RootType.JNI_GLOBAL, idSize);
      case ROOT_JNI_LOCAL -> root(in, RootType.JNI_LOCAL, 8);
      case ROOT_JAVA_FRAME -> root(in, RootType.JAVA_FRAME, 8);
      case ROOT_NATIVE_STACK -> root(in, RootType.NATIVE_STACK, 4);
      case ROOT_STICKY_CLASS -> root(in, RootType.STICKY_CLASS, 0);
      case ROOT_THREAD_BLOCK -> root(in, RootType.THREAD, 4);
      case ROOT_MONITOR_USED -> root(in, RootType.MONITOR, 0);
      case ROOT_THREAD_OBJECT -> {
        // A thread object root holds the address, thread serial and stack trace serial; it is kept
        // as a THREAD root and handed to HprofThreads.
        long address = in.id();
        roots.add(new long[]{RootType.THREAD.ordinal(), address});
        threads.addThread(address, in.u4(), in.u4());
      }
      case CLASS_DUMP -> {
        long address = in.id();
        in.u4();
        // Reads superclass and loader addresses in that order; the id given is the one number()
        // assigns below, and position is just past the loader id.
        ClassDump dump = new ClassDump(address, in.id(), in.id(), count, in.position);
        // Skips signers, protection domain, two reserved ids and the 4-byte instance size.
        in.skip(4L * idSize + 4);
        int constants = in.u2();
        // Constant pool entries: a 2-byte index, a type code and a value sized by that type.
        for (int i = 0; i < constants; i++) {
          in.u2();
          in.skip(size(in.u1()));
        }
        // Points past the 2-byte count about to be read, at the first static field's name id.
        dump.staticsPosition = in.position + 2;
        int statics = in.u2();
        dump.staticNames = new String[statics];
        dump.staticTypes = new char[statics];
        for (int i = 0; i < statics; i++) {
          dump.staticNames[i] = string(in.id());
          int type = in.u1();
          dump.staticTypes[i] = TYPES.charAt(type);
          in.skip(size(type));
          // Each static reference adds one slot to the estimate.
          if (type == 2) referenceSlots++;
        }
        int fields = in.u2();
        dump.fieldNames = new String[fields];
        dump.fieldTypes = new char[fields];
        // Instance field entries are a name id and a type code only, with no values.
        for (int i = 0; i < fields; i++) {
          dump.fieldNames[i] = string(in.id());
          dump.fieldTypes[i] = TYPES.charAt(in.u1());
        }
        classDumps.put(address, dump);
        number(address);
        // Five slots for the class object itself: its class, loader, superclass, signers and
        // protection domain, the layout readObjects fills.
        referenceSlots += 5;
      }
      case INSTANCE_DUMP -> {
        number(in.id());
        // Skips the stack trace serial and the class address.
        in.skip(4L + idSize);
        long length = in.u4() & 0xffffffffL;
        // One slot for the class plus one per idSize word of field data, an upper bound on the
        // reference fields it can hold.
        referenceSlots += 1 + length / idSize;
        in.skip(length);
      }
      case OBJ_ARRAY_DUMP -> {
        number(in.id());
        in.u4();
        long length = in.u4() & 0xffffffffL;
        referenceSlots += 1 + length;
        // Skips the array class id and the element ids, length of them.
        in.skip(idSize + length * idSize);
      }
      case PRIM_ARRAY_DUMP -> {
        number(in.id());
        in.u4();
        long length = in.u4() & 0xffffffffL;
        referenceSlots++;
        // Skips length elements of the size the element type code gives.
        in.skip(length * size(in.u1()));
      }
      // An unknown sub-tag gives no length to skip, so reading cannot go on.
      default -> throw new SnapshotException("Unknown heap dump record " + tag + " at " + in.position + " in " + file);
    }
  }

  /**
   * Records the root and skips the bytes that follow its id for that root kind.
   */
  private void root(@NotNull Input in, @NotNull RootType type, int extra) throws IOException {
    roots.add(new long[]{type.ordinal(), in.id()});
    in.skip(extra);
  }

  /**
   * Gives address the next id and records it both ways; a repeated address keeps the latest id in
   * the map.
   */
  private void number(long address) {
    if (count == addresses.length) addresses = Arrays.copyOf(addresses, count * 2);
    addresses[count] = address;
    ids.put(address, count++);
    maxAddress = Math.max(maxAddress, address);
  }

  /**
   * Byte size of a value of HPROF type code type: idSize for an object reference (2), otherwise
   * TYPE_SIZES, e.g. code 10 (int) gives 4.
   */
  private int size(int type) {
    return type == 2 ? idSize : TYPE_SIZES[type];
  }

  /**
   * Value sizes by type code, aligned with TYPES: 4 boolean and 8 byte take 1, 5 char and 9 short
   * 2, 6 float and 10 int 4, 7 double and 11 long 8.
   */
  private static final int[] TYPE_SIZES = {0, 0, 0, 0, 1, 2, 4, 8, 1, 2, 4, 8};
  /**
   * Primitive array names, as "int[]", to their element letter.
   */
  private static final HashMap<String, Character> TYPE_NAMES = new HashMap<>();

  static {
    for (char type : "ZCFDBSIJ".toCharArray()) TYPE_NAMES.put(primitiveName(type) + "[]", type);
  }

  @NotNull
  private static String primitiveName(char type) {
    return switch (type) {
      case 'Z' -> "boolean";
      case 'C' -> "char";
      case 'F' -> "float";
      case 'D' -> "double";
      case 'B' -> "byte";
      case 'S' -> "short";
      case 'I' -> "int";
      default -> "long";
    };
  }

  /**
   * Falls back to a readable placeholder when an id has no STRING record, so names are never null.
   */
  @NotNull
  private String string(long id) {
    String s = strings.get(id);
    return s != null ? s : "<unknown " + id + ">";
  }

  /**
   * The source-style name of the class, as "java.lang.String[]" for "[Ljava/lang/String;".
   */
  @NotNull
  private String className(long classAddress) {
    ClassDump dump = classDumps.get(classAddress);
    if (dump != null && dump.name != null) return dump.name;
    Long nameId = classNameIds.get(classAddress);
    String name = nameId != null ? string(nameId) : "<class " + Long.toHexString(classAddress) + ">";
    // Counts leading '[' as dimensions; an element "Lpkg/Name;" loses its L and ;, a single letter
    // becomes its primitive name, so "[[I" gives dims 2, base "int" and "int[][]".
    int dims = 0;
    while (dims < name.length() && name.charAt(dims) == '[') dims++;
    String base = name.substring(dims);
    if (dims > 0) {
      base = base.startsWith("L") && base.endsWith(";") ? base.substring(1, base.length() - 1)
        : base.length() == 1 ? primitiveName(base.charAt(0)) : base;
    }
    StringBuilder result = new StringBuilder(base.replace('/', '.'));
    for (int i = 0; i < dims; i++) result.append("[]");
    // Cached only when a dump exists; names of classes known only from LOAD_CLASS are rebuilt on
    // each call.
    if (dump != null) dump.name = result.toString();
    return result.toString();
  }

  /**
   * Builds a class's ClassInfo once, superclass first; the early return covers classes already
   * reached through the recursion.
   */
  private void layout(@NotNull ClassDump dump) {
    if (dump.info != null) return;
    ClassDump superDump = classDumps.get(dump.superclass);
    String name = dump.name != null ? dump.name : className(dump.address);
    String[] fieldNames = dump.fieldNames != null ? dump.fieldNames : new String[0];
    char[] fieldTypes = dump.fieldTypes != null ? dump.fieldTypes : new char[0];
    ContainerType containerType = ContainerType.of(name, fieldNames);
    if (superDump != null) {
      layout(superDump);
      // Own fields come before inherited ones, the order an HPROF instance dump stores its values
      // in, so readObjects can walk bodyTypes straight through the data.
      dump.bodyTypes = concat(fieldTypes, superDump.bodyTypes);
      dump.bodyNames = concat(fieldNames, superDump.bodyNames);
      // A class with no container type of its own takes its superclass's.
      if (containerType == null) containerType = superDump.info.getContainerType();
    } else {
      dump.bodyTypes = fieldTypes;
      dump.bodyNames = fieldNames;
    }
    char elementType = 0;
    // Array classes get their element letter, 'L' for object arrays; other classes keep 0.
    if (name.endsWith("[]")) {
      Character primitive = TYPE_NAMES.get(name);
      elementType = primitive != null ? primitive : 'L';
    }
    // Classes with the same loader id share a group; a new group's index is the number of groups
    // made before it.
    LoaderGroup group = loaderGroups.computeIfAbsent(ids.get(dump.loader), loader -> new LoaderGroup(loaderGroups.size(), loader));
    String[] staticNames = dump.staticNames != null ? dump.staticNames : new String[0];
    char[] staticTypes = dump.staticTypes != null ? dump.staticTypes : new char[0];
    // Example in compressed mode with two reference fields: header 12 + 4 + 4 = 20, aligned to 24.
    dump.shallowSize = shallowSize(dump.bodyTypes);
    dump.info = new ClassInfo(name, superDump != null ? superDump.id : 0, elementType, dump.bodyNames, dump.bodyTypes,
                              staticNames, staticTypes, typeSizes, group, containerType);
  }

  @NotNull
  private static char[] concat(@NotNull char[] a, @NotNull char[] b) {
    // Returns a followed by b.
    char[] result = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }

  @NotNull
  private static String[] concat(@NotNull String[] a, @NotNull String[] b) {
    String[] result = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }

  // second pass: every object with its class, size, slots and data position
  @NotNull
  private HeapStore readObjects(@NotNull BitSetFactory bitSetFactory) throws IOException {
    // The store is sized for count objects and the slot estimate, capped to fit an int array.
    HeapStore store = new HeapStore(count, (int) Math.min(Integer.MAX_VALUE - 16, referenceSlots), file.length() ^ file.lastModified() * 31,
                                    typeSizes, false, bitSetFactory);
    for (ClassDump dump : classDumps.values()) store.classesById.put(dump.id, dump.info);
    // Copies the addresses for ids 0..count-1; synthesized class ids keep address 0.
    System.arraycopy(addresses, 0, store.nativeStore.addresses, 0, count);
    DelegatingHeapBuffer buffer = new DelegatingHeapBuffer(store);
    // One batch per kind of object, all writing through the same buffer.
    Batch objects = new Batch(buffer, Batch.OBJECTS);
    Batch arrays = new Batch(buffer, Batch.ARRAYS);
    Batch classes = new Batch(buffer, Batch.CLASSES);
    int refSize = refSize();
    // Array header of 16 bytes, or 20 with full pointers; e.g. three references in compressed mode
    // give 16 + 12 = 28, aligned to 32.
    int arrayHeader = pointerMode == PointerMode._64_BIT_FULL ? 20 : 16;
    // A class object's base size is the shallow size of the class-of-classes dump when there is
    // one, else the aligned header; each class adds its statics to it.
    long classInstanceSize = align(header());
    for (ClassDump dump : classDumps.values()) if (dump.id == classClassId) classInstanceSize = dump.shallowSize;

    try (Input in = new Input(file)) {
      readHeader(in);
      // Ids are handed out again in file order and must match the first pass, since every
      // reference resolves to a first-pass id.
      int next = 1;
      while (in.hasMore()) {
        int tag = in.u1();
        in.u4();
        long recordLength = in.u4() & 0xffffffffL;
        long end = in.position + recordLength;
        if (tag == HEAP_DUMP || tag == HEAP_DUMP_SEGMENT) {
          while (in.position < end) {
            int subTag = in.u1();
            switch (subTag) {
              // Roots were gathered in the first pass; here each is skipped by its id plus the
              // extra bytes numberRecord skips.
              case ROOT_UNKNOWN, ROOT_STICKY_CLASS, ROOT_MONITOR_USED -> in.skip(idSize);
              case ROOT_JNI_GLOBAL -> in.skip(2L * idSize);
              case ROOT_JNI_LOCAL, ROOT_JAVA_FRAME, ROOT_THREAD_OBJECT -> in.skip(idSize + 8);
              case ROOT_NATIVE_STACK, ROOT_THREAD_BLOCK -> in.skip(idSize + 4);
              case CLASS_DUMP -> {
                ClassDump dump = classDumps.get(in.id());
                in.u4();
                // Class object slots: 0 its class, 1 loader, 2 superclass, 3 signers, 4 protection
                // domain, then one per static field, left 0 for primitive statics; the superclass
                // is read before the loader in the file.
                int[] refs = classes.slots(5 + dump.staticTypes.length);
                refs[0] = classClassId;
                refs[2] = ids.get(in.id());
                refs[1] = ids.get(in.id());
                refs[3] = ids.get(in.id());
                refs[4] = ids.get(in.id());
                // Skips the two reserved ids and the instance size.
                in.skip(2L * idSize + 4);
                int constants = in.u2();
                for (int i = 0; i < constants; i++) {
                  in.u2();
                  in.skip(size(in.u1()));
                }
                // The statics count, already known from the first pass.
                in.u2();
                long staticsSize = 0;
                for (int i = 0; i < dump.staticTypes.length; i++) {
                  in.id();
                  int type = in.u1();
                  // Example with one reference static and one int static in compressed mode:
                  // staticsSize is 4 + 4, so the size is align(base + 8).
                  if (type == 2) {
                    refs[5 + i] = ids.get(in.id());
                    staticsSize += refSize;
                  } else {
                    in.skip(size(type));
                    staticsSize += TYPE_SIZES[type];
                  }
                }
                // Skips the instance field table, each entry an id and a 1-byte type.
                in.skip(in.u2() * (idSize + 1L));
                // The class's data position is the staticsPosition from the first pass.
                classes.add(next++, classClassId, align(classInstanceSize + staticsSize), -1, dump.staticsPosition);
              }
              case INSTANCE_DUMP -> {
                in.id();
                in.u4();
                ClassDump dump = classDumps.get(in.id());
                // Without the class dump its field layout is unknown, so the record cannot be
                // read.
                if (dump == null) throw new SnapshotException("An instance of an unknown class at " + in.position + " in " + file);
                long length = in.u4() & 0xffffffffL;
                long position = in.position;
                char[] types = dump.bodyTypes;
                // Slot 0 is the class id, then one slot per reference field in bodyTypes order; an
                // address not in the map stores 0.
                int[] refs = objects.slots(1 + dump.info.getReferenceFieldCount());
                refs[0] = dump.id;
                int slot = 1;
                for (char type : types) {
                  if (type == 'L') refs[slot++] = ids.get(in.id());
                  else in.skip(typeSizes.getSize(type));
                }
                // Moves to the end of the field data by its declared length, whatever the field
                // walk consumed.
                in.skip(position + length - in.position);
                // The object's data position is the start of its field values.
                objects.add(next++, dump.id, dump.shallowSize, -1, position);
              }
              case OBJ_ARRAY_DUMP -> {
                in.id();
                in.u4();
                int length = in.u4();
                ClassDump dump = classDumps.get(in.id());
                int[] refs = arrays.slots(1 + length);
                refs[0] = dump.id;
                // Element addresses become ids; null elements stay 0.
                for (int i = 1; i <= length; i++) refs[i] = ids.get(in.id());
                arrays.add(next++, dump.id, align(arrayHeader + (long) length * refSize), length, 0);
              }
              case PRIM_ARRAY_DUMP -> {
                in.id();
                in.u4();
                int length = in.u4();
                int type = in.u1();
                // The record names no class, so the element letter picks it; after the first pass
                // the map holds an entry for each of the eight letters.
                int classId = primitiveArrayClasses.get(TYPES.charAt(type));
                arrays.slots(1)[0] = classId;
                // The data position is the start of the elements, taken before they are skipped.
                arrays.add(next++, classId, align(arrayHeader + (long) length * TYPE_SIZES[type]), length, in.position);
                in.skip((long) length * TYPE_SIZES[type]);
              }
              default -> throw new SnapshotException("Unknown heap dump record " + subTag + " at " + in.position + " in " + file);
            }
          }
        }
        in.skip(end - in.position);
      }
      for (ClassDump dump : classDumps.values()) {
        // Dumps with address 0, as the synthesized array classes have, get a class object here
        // with only slot 0 set; their ids follow every dumped object's.
        if (dump.address == 0) {
          classes.slots(5)[0] = classClassId;
          classes.add(dump.id, classClassId, align(classInstanceSize), -1, 0);
        }
      }
    }
    // Batches may still hold fewer than SIZE objects; each is flushed before the buffer itself.
    objects.flush();
    arrays.flush();
    classes.flush();
    buffer.flush();
    // Fails when the objects stored differ in number from the ids handed out in the first pass, so
    // the two passes did not see the same records.
    if (store.objectCount != count) throw new SnapshotException("Inconsistent heap dump " + file);
    return store;
  }

  private int refSize() {
    return pointerMode == PointerMode._64_BIT_FULL ? 8 : 4;
  }

  private int header() {
    return pointerMode == PointerMode._64_BIT_FULL ? 16 : 12;
  }

  private long shallowSize(@NotNull char[] bodyTypes) {
    long size = header();
    for (char type : bodyTypes) size += type == 'L' ? refSize() : typeSizes.getSize(type);
    return align(size);
  }

  /**
   * Rounds up to a multiple of 8 with a floor of 16: 20 gives 24, 8 gives 16, 0 gives 16.
   */
  private static long align(long size) {
    return Math.max(16, (size + 7) & ~7L);
  }

  /**
   * An HPROF snapshot of a session: taken at the time in the dump's header, without generations.
   */
  private static final class Info implements SnapshotInfo {
    @NotNull
    private final ProfilingSession session;
    private final long time;
    @NotNull
    private final GenerationTable generations = new GenerationTable();

    Info(@NotNull ProfilingSession session, long time) {
      this.session = session;
      this.time = time;
    }

    @Override
    public boolean isHprof() {
      return true;
    }

    @Override
    public boolean isPortableHeapDump() {
      return false;
    }

    @Override
    public boolean isExternalFormat() {
      return true;
    }

    @NotNull
    @Override
    public GenerationTable getGenerationTable() {
      return generations;
    }

    @NotNull
    @Override
    public FrameTable getFrameTable() {
      // Frame, finalizer, property and call graph tables are the session's own, so what
      // HprofThreads adds to the session is seen through this info.
      return session.getFrameTable();
    }

    @NotNull
    @Override
    public ThreadTable getFinalizers() {
      return session.getFinalizers();
    }

    @Override
    public long getSnapshotTime() {
      return time;
    }

    @NotNull
    @Override
    public PropertyTable getProperties() {
      return session.getProperties();
    }

    @NotNull
    @Override
    public CallGraph getCallGraph() {
      return session.getCallGraph();
    }
  }

  /**
   * Per-class state filled in steps: record fields during numberRecord, then id, name, body
   * layout, shallow size and info in numberObjects and layout.
   */
  private static final class ClassDump {
    final long address;
    final long superclass;
    final long loader;
    final long position;
    int id;
    /**
     * Position of the first static field entry, given to the store as the class's data position.
     */
    long staticsPosition;
    String name;
    String[] staticNames;
    /**
     * Empty by default so synthesized classes have no statics.
     */
    char[] staticTypes = new char[0];
    String[] fieldNames;
    char[] fieldTypes = new char[0];
    /**
     * Own then inherited fields, set by layout.
     */
    String[] bodyNames;
    char[] bodyTypes;
    ClassInfo info;
    long shallowSize;

    ClassDump(long address, long superclass, long loader, int id, long position) {
      this.address = address;
      this.superclass = superclass;
      this.loader = loader;
      this.id = id;
      this.position = position;
    }
  }

  /**
   * Objects of one kind on their way to the store, flushed every few thousand.
   */
  private static final class Batch {
    static final int OBJECTS = 0;
    static final int ARRAYS = 1;
    static final int CLASSES = 2;
    private static final int SIZE = 4096;

    @NotNull
    private final DelegatingHeapBuffer buffer;
    private final int kind;
    /**
     * Parallel arrays, one entry per held object; refs holds their slots back to back,
     * refCounts[i] of them for object i.
     */
    private final int[] ids = new int[SIZE];
    private final int[] classIds = new int[SIZE];
    private final long[] sizes = new long[SIZE];
    private final int[] lengths = new int[SIZE];
    private final int[] flags = new int[SIZE];
    private final long[] positions = new long[SIZE];
    private final int[] refCounts = new int[SIZE];
    private int[] refs = new int[SIZE * 8];
    /**
     * Slots of the object being built, handed out by slots() and copied by add().
     */
    private int[] scratch = new int[64];
    /**
     * refCount slots are used in refs, pending belong to the current object, count objects are
     * held.
     */
    private int refCount;
    private int pending;
    private int count;

    Batch(@NotNull DelegatingHeapBuffer buffer, int kind) {
      this.buffer = buffer;
      this.kind = kind;
    }

    /**
     * Cleared room for the reference slots of the next object.
     */
    @NotNull
    int[] slots(int slots) {
      // Grows to at least slots and at least double, so the array returned is never shorter than
      // asked.
      if (slots > scratch.length) scratch = new int[Math.max(slots, scratch.length * 2)];
      Arrays.fill(scratch, 0, slots, 0);
      pending = slots;
      return scratch;
    }

    /**
     * Must follow a slots() call for the same object: it copies the pending slots in and resets
     * pending to 0; nonzero slots count as references, zero ones are null or unresolved.
     */
    void add(int id, int classId, long size, int length, long position) {
      // When the slots do not fit, the held objects are flushed first; an object needing more than
      // the whole refs array gets a larger one.
      if (refCount + pending > refs.length) {
        flush();
        if (pending > refs.length) refs = new int[pending];
      }
      System.arraycopy(scratch, 0, refs, refCount, pending);
      for (int i = 0; i < pending; i++) if (scratch[i] != 0) buffer.referenceCount++;
      ids[count] = id;
      classIds[count] = classId;
      sizes[count] = size;
      lengths[count] = length;
      positions[count] = position;
      refCounts[count] = pending;
      refCount += pending;
      pending = 0;
      buffer.recordInstance(id, classId);
      buffer.objectCount++;
      if (kind == ARRAYS) buffer.arrayCount++;
      buffer.totalSize += size;
      // A full batch is flushed at once, so count stays below SIZE between calls.
      if (++count == SIZE) flush();
    }

    /**
     * Hands the held objects to the buffer by kind, then their data positions and lengths and
     * their slots; afterwards the arrays are reused from index 0.
     */
    void flush() {
      if (count == 0) return;
      if (kind == OBJECTS) {
        buffer.storeObjects(ids, classIds, count);
        buffer.storeObjectSizes(ids, sizes, count);
      } else if (kind == ARRAYS) {
        buffer.storeArrays(ids, classIds, count);
        buffer.storeArraySizes(ids, sizes, count);
      } else {
        buffer.storeClasses(ids, classIds, count);
        buffer.storeClassSizes(ids, sizes, count);
        buffer.storeRoots(ids, count);
      }
      buffer.storeFieldValues(ids, lengths, flags, positions, count);
      buffer.storeFieldReferences(ids, refCounts, refs, count);
      count = 0;
      refCount = 0;
    }
  }

  /**
   * Object ids by address, open addressing.
   */
  private static final class AddressMap {
    /**
     * Power-of-two capacity so the mask works; key 0 marks an empty cell, so address 0 is never
     * stored.
     */
    private long[] keys = new long[1 << 16];
    private int[] values = new int[1 << 16];
    private int size;

    /**
     * Linear probing from the hashed cell; an empty cell ends the search with 0, the same answer
     * given for address 0.
     */
    int get(long address) {
      if (address == 0) return 0;
      int mask = keys.length - 1;
      for (int i = hash(address) & mask; ; i = (i + 1) & mask) {
        if (keys[i] == address) return values[i];
        if (keys[i] == 0) return 0;
      }
    }

    void put(long address, int id) {
      // Grows before the table is half full, so at least half the cells stay empty and every probe
      // loop ends.
      if (size * 2 >= keys.length) grow();
      int mask = keys.length - 1;
      int i = hash(address) & mask;
      while (keys[i] != 0 && keys[i] != address) i = (i + 1) & mask;
      // Overwriting an existing key leaves size unchanged.
      if (keys[i] == 0) size++;
      keys[i] = address;
      values[i] = id;
    }

    /**
     * Doubles and reinserts every key; put's size check cannot fire during this since the new
     * table is twice as large.
     */
    private void grow() {
      long[] oldKeys = keys;
      int[] oldValues = values;
      keys = new long[oldKeys.length * 2];
      values = new int[oldKeys.length * 2];
      size = 0;
      for (int i = 0; i < oldKeys.length; i++) if (oldKeys[i] != 0) put(oldKeys[i], oldValues[i]);
    }

    private static int hash(long address) {
      // Multiplies by a fixed odd constant and folds the high 32 bits into the low, so addresses
      // that differ mostly in high bits still spread over the masked index.
      long h = address * 0x9E3779B97F4A7C15L;
      return (int) (h ^ (h >>> 32));
    }
  }

  /**
   * The file read in order, with its position.
   */
  private static final class Input implements AutoCloseable {
    private final FileChannel channel;
    /**
     * 64 KiB read buffer kept in read mode between calls; limit 0 means empty.
     */
    private final ByteBuffer buffer = ByteBuffer.allocate(1 << 16);
    private final long length;
    long position;
    int idSize;

    Input(@NotNull File file) throws IOException {
      channel = FileChannel.open(file.toPath(), StandardOpenOption.READ);
      length = channel.size();
      // Starts empty so the first ensure reads from the file.
      buffer.limit(0);
    }

    boolean hasMore() {
      return position < length;
    }

    /**
     * Makes count bytes readable: moves unread bytes to the front, reads until count are there,
     * flips back; a file ending first throws EOFException.
     */
    private void ensure(int count) throws IOException {
      if (buffer.remaining() >= count) return;
      buffer.compact();
      // count must not exceed the buffer's capacity; every caller asks for 8 bytes or fewer.
      while (buffer.position() < count) {
        if (channel.read(buffer) < 0) throw new EOFException();
      }
      buffer.flip();
    }

    int u1() throws IOException {
      ensure(1);
      position++;
      return buffer.get() & 0xff;
    }

    int u2() throws IOException {
      ensure(2);
      position += 2;
      // ByteBuffer reads big-endian by default, the byte order HPROF uses; u2 masks to unsigned,
      // u4 returns a signed int and callers mask lengths.
      return buffer.getShort() & 0xffff;
    }

    int u4() throws IOException {
      ensure(4);
      position += 4;
      return buffer.getInt();
    }

    long u8() throws IOException {
      ensure(8);
      position += 8;
      return buffer.getLong();
    }

    long id() throws IOException {
      // 4-byte ids are masked so addresses read as unsigned.
      return idSize == 8 ? u8() : u4() & 0xffffffffL;
    }

    @NotNull
    byte[] bytes(int count) throws IOException {
      byte[] bytes = new byte[count];
      // Copies in chunks, refilling at least a byte at a time, so count may exceed the buffer
      // size.
      for (int done = 0; done < count; ) {
        ensure(1);
        int chunk = Math.min(count - done, buffer.remaining());
        buffer.get(bytes, done, chunk);
        done += chunk;
      }
      position += count;
      return bytes;
    }

    void skip(long count) throws IOException {
      // A skip past the end of the file fails at once rather than at the next read.
      if (position + count > length) throw new EOFException();
      // Short skips move within the buffer; longer ones reposition the channel and empty the
      // buffer so the next ensure reads from the new place.
      if (count <= buffer.remaining()) {
        buffer.position(buffer.position() + (int) count);
      } else {
        channel.position(position + count);
        buffer.limit(0);
      }
      position += count;
    }

    @Override
    public void close() throws IOException {
      channel.close();
    }
  }
}
