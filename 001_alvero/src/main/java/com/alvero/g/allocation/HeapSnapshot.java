/*
 * Holds a loaded heap snapshot and answers per-object questions about class, references, sizes,
 * text, field values and reachability. Most answers come from the native store behind nativeHandle
 * or from seeking in the snapshot file. The constructor works in a fixed order: it takes tables
 * from the HeapStore, records GC root flags and turns some weak roots into reference edges,
 * computes strong and finalizer reachability, runs the native dominator computation and sums
 * retained sizes, then resolves the String field layout, web application roots, class loaders and
 * statistics. Every read of the snapshot file goes through the one shared SeekableReader inside a
 * block synchronized on this instance. Class ids, loader ids, class ids by name, the UTF-16 byte
 * order, String offset and coder scans, and the pointer mode are each computed on first use and
 * cached.
 */
package com.alvero.g.allocation;

import collections.primitive.ByteMap;
import collections.primitive.IndexedSet;
import collections.primitive.IntBitSet;
import collections.primitive.IntIntMap;
import collections.primitive.IntKeyMap;
import collections.primitive.IntSet;
import collections.primitive.LongKeyMap;
import com.alvero.Natives;
import com.alvero.contract.Check;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.ProgressMonitor;
import com.alvero.help.views.summary.AggregateKey;
import com.alvero.help.views.summary.ObjectSetAggregate;
import com.alvero.help.views.summary.ObjectSetBreakdown;
import com.alvero.help.views.summary.ObjectSetHistogram;
import com.alvero.help.views.summary.ObjectSetStats;
import com.alvero.help.views.summary.ResultCache;
import com.alvero.help.views.summary.WebAppAggregate;
import com.alvero.method.AddressUtils;
import com.alvero.method.CallGraph;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.GenerationTable;
import com.alvero.method.SetVisitor;
import com.alvero.method.SnapshotFileException;
import com.alvero.method.SnapshotInfo;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.method.allocation.describe.ObjectDescriber;
import com.alvero.method.heap.containers.ChunkedMaps;
import com.alvero.g.d.reference.BufferedFileReader;
import com.alvero.g.d.reference.ReferenceIndex;
import com.alvero.g.d.reference.ReferenceKeeper;
import com.alvero.g.d.reference.SeekableReader;
import com.alvero.method.sets.BitSetFactory;
import com.alvero.method.sets.BitSetView;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.remap.IdRemapper;
import com.alvero.util.BooleanFlag;
import com.alvero.util.ClassMap;
import com.alvero.util.CleanerRegistry;
import com.alvero.util.ObjectUtils;
import com.alvero.util.FileUtils;
import com.alvero.util.IntCounter;
import com.alvero.util.PagedIntArray;
import com.alvero.util.PagedIntSetMap;
import com.alvero.util.Properties;
import com.alvero.util.SnapshotException;
import com.alvero.util.TextUtils;
import com.alvero.util.UiSettings;
import com.alvero.util.io.Silently;
import com.alvero.util.logging.Log;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class HeapSnapshot implements ReferenceIndex {
  public static final int TYPE_UNKNOWN = 0x0000;
  public static final int TYPE_OBJECT = 0x0001;
  public static final int TYPE_CLASS = 0x0001;
  public static final int TYPE_ARRAY = 0x0002;
  public static final int TYPE_PRIMITIVE = 0x0003;
  public static final int TYPE_STRING = 0x0004;
  public static final String CLASS_VALUE_MAP = "classValueMap";
  public static final int TYPE_OTHER = 0x0005;
  public static final int NULL_ID = 0;
  /**
   * Read from the system property yk.dominators, default true; when false the constructor skips
   * the native dominator computation and each retained size equals its shallow size.
   */
  public static final boolean computeDominators = Properties.getBoolean("yk.dominators", true);
  /**
   * Returned by readStringSlice in place of the text when any read or decode step throws.
   */
  private static final String READ_ERROR_TEXT = "<Error reading from snapshot>";
  @NotNull
  public final IntKeyMap<int[]> publicRefArrays;
  public final boolean weakRefsAware;
  private final String description;
  private final ClassMap<ClassInfo> classesById;
  @NotNull
  private final IntKeyMap<int[]> refArrays;
  /**
   * Scratch buffer for readStringSlice, used only while holding the lock on this; its 1024-byte
   * length also bounds the Latin-1 path that builds the String straight from bytes.
   */
  private final byte[] smallBuffer = new byte[1024];
  /**
   * Cache for findClassIdByName: a positive value is the chosen class id, and -1 records a name
   * that was not found so that the root classes are not scanned again.
   */
  private final IndexedSet<String> classIdByName = new IndexedSet<>();
  @NotNull
  public final IntKeyMap<String> classLabels = new IntKeyMap<>();

  /**
   * Indices of the String fields count, offset, value and coder, set in stage 2 of the
   * constructor; a negative index means the class has no such field, and locateText, isEmptyString
   * and the hasString... methods branch on that.
   */
  private final int stringCountField;
  private final int stringOffsetField;
  private final int stringValueField;
  private final int stringCoderField;
  /**
   * Shallow sizes come from the store; retained sizes are filled by computeRetainedSizes, or
   * copied from shallow sizes when dominators are off.
   */
  private final PackedSizeMap shallowSizes;
  private final PackedSizeMap retainedSizes;
  /**
   * Per-object cache of class id and class loader id: getClassId treats a value above 0 as cached,
   * and getClassLoaderId treats a value of 0 or more as cached.
   */
  @NotNull
  private final RefTable refTable;

  /**
   * Objects the store flagged as empty; readArrayBytes and countZeroElements use this to avoid
   * reading their full data.
   */
  private final BitSetView<?> emptyFlags;

  /**
   * Memo for getStringOffset: scannedStrings marks strings whose offset was read, and emptyStrings
   * those whose offset was 0. Both are null when String has no offset field.
   */
  private final ObjectBitSet emptyStrings;
  private final ObjectBitSet scannedStrings;
  /**
   * Memo for isLatin1String: scannedCoders marks strings whose coder was read, and emptyCoders
   * those with coder 0, which locateText treats as Latin-1. Both are null when String has no coder
   * field.
   */
  private final ObjectBitSet emptyCoders;
  private final ObjectBitSet scannedCoders;
  /**
   * The group at position i has getIndex() == i; buildLoaderGroups checks this.
   */
  @NotNull
  private final LoaderGroup[] loaderGroups;
  @NotNull
  public final IntIntMap forwardIdMap;
  /**
   * Inverse of forwardIdMap, built in the constructor; mapId reads it when there is no idRemapper.
   * If two ids map to the same value, the one visited last wins.
   */
  @NotNull
  private final IntIntMap reverseIdMap = new IntIntMap();
  @NotNull
  public final IntIntMap secondaryIdMap;

  @NotNull
  public final Indexer<ObjectIndexEntry> refIndex = new Indexer<>();
  @NotNull
  public final Indexer<FieldIndexEntry> fieldIndex = new Indexer<>();
  @NotNull
  public final Indexer<InstanceInfo> instanceIndex = new Indexer<>();
  public final NumberCache classCounts = new NumberCache();
  @Nullable
  public final IdRemapper idRemapper;
  @NotNull
  private final File snapshotFile;
  /**
   * 8 KB scratch buffer for countZeroElements, used only under the lock on this.
   */
  private final byte[] chunkBuffer = new byte[8192];
  private final long nativeHandle;
  @NotNull
  private final NativeStore nativeStore;
  /**
   * Each resolves its class name on first use through getClassIdByName, which throws
   * SnapshotException if the snapshot lacks the class.
   */
  private final LazyClassId objectClassId;
  private final LazyClassId arrayClassId;
  private final LazyClassId stringClassId;
  /**
   * Ids of all classes named "char[]". A set because the name is not unique.
   */
  @NotNull
  private final IntSet charArrayIds;
  @NotNull
  private final TypeSizes typeSizes;
  /**
   * Per root object, the bitwise OR of the masks of all its root types; stored as a byte, so
   * getRootFlags masks with 0xff to read it unsigned.
   */
  private final ByteMap rootFlags;
  /**
   * Starts empty; its native handle is passed to the dominator computation. getReachability and
   * getUnreachableSet read it.
   */
  @NotNull
  private final ObjectBitSet reachableSet;
  /**
   * An empty set inverted, so it holds every id within the set's capacity.
   */
  @NotNull
  private final ObjectBitSet allObjects;
  /**
   * Filled in the constructor; computeFinalizerReachable may add to strongReachable when the
   * snapshot has no java.lang.ref.Finalizer class.
   */
  private final ObjectBitSet strongReachable;
  private final ObjectBitSet finalizerReachable;
  @NotNull
  private final SizeCalculator retainedSetComputer;
  /**
   * Keyed by AddressUtils.pack(originalId, rootId); the value is the sorted, comma-joined set of
   * root labels on the edge that replaced a weak root.
   */
  private final LongKeyMap<String> refLabels = new LongKeyMap<>();
  @Nullable
  private final WebAppRoots webAppHelper;
  @NotNull
  final SeekableReader fileReader;
  @NotNull
  private final IntKeyMap<InstanceInfo> instancesById;
  private final int[] rootClassIds;
  @NotNull
  private final SnapshotInfo snapshotInfo;
  @NotNull
  private final SnapshotLoadOptions snapshotSettings;
  /**
   * Object id to finalizer id, the reverse of the constructor's finalizerIds argument;
   * getFinalizerInfo uses it to index snapshotInfo.getFinalizers().
   */
  @NotNull
  private final IntIntMap finalizerIds = new IntIntMap();
  @NotNull
  private final BitSetFactory bitSetFactory;
  /**
   * Not final because computeFinalizerReachable may drop roots that fall inside the retained set
   * of special roots.
   */
  private GcRoot[] gcRoots;
  @NotNull
  private final LongKeyMap<TypeKey> typesById;
  /**
   * Read by getLocations; a key with no entry yields an empty array.
   */
  @NotNull
  private final HashMap<TypeKey, LocationInfo[]> locationsByType = new HashMap<>();
  @NotNull
  private final IntKeyMap<LocationInfo> locationsById;
  /**
   * Holds precomputed stats, histograms, breakdowns and web-app aggregates for the all-objects and
   * strong-reachable sets.
   */
  private final ResultCache resultCache;
  /**
   * Lazy caches for getLoaderGroupSet, one for all objects and one for the strong-reachable set.
   */
  private ClassSet allClassesCache;
  private ClassSet filteredClassesCache;
  @Nullable
  private TableIndex tableIndex;
  @Nullable
  private FrameIndex frameIndex;
  private ReferenceCounter referenceCounter;
  @Nullable
  private PointerMode referenceMode;
  private ReferenceKeeper referenceFilter;
  /**
   * Object ids run from 1 to objectCount - 1; 0 is NULL_ID, so the loops over objects start at 1.
   */
  private final int objectCount;
  /**
   * Sorted ids of the root objects, leaving out the weak roots that were turned into reference
   * edges.
   */
  private final int[] rootIds;

  /**
   * Set in stage 3 of the constructor; isClassLoader and newInstanceIndex fail if they run before
   * then.
   */
  @Nullable
  private final IntBitSet classLoaderIds;

  @NotNull
  private final MemStatistics memStats;

  private final boolean littleEndian;
  /**
   * -1 means not yet computed; see getLastGeneration.
   */
  private int lastGeneration = -1;
  /**
   * Null until isLowEndianStrings first runs; it then caches the detected or fallback byte order.
   */
  private Boolean compactStringsLowEndian;

  /**
   * Builds the snapshot model from the loaded store. Progress is reported in stages, and a failure
   * of the native dominator computation becomes a DominatorComputationException whose message
   * depends on the yk.dom and yk.agent.path properties.
   */
  public HeapSnapshot(@NotNull File file, @NotNull HeapStore store, @NotNull SnapshotInfo snapshotInfo, @NotNull SnapshotLoadOptions snapshotSettings,
                      @Nullable IdRemapper idRemapper, @NotNull int[] rootClassIds, @NotNull GcRoot[] gcRoots, @Nullable PointerMode referenceMode,
                      @NotNull ArrayList<LoaderGroup> loaderGroups, @NotNull IntIntMap finalizerIds, boolean weakRefsAware, @NotNull BitSetFactory bitSetFactory) {
    Log.info("initMemPart: 0");
    this.snapshotInfo = snapshotInfo;
    this.snapshotSettings = snapshotSettings;

    snapshotFile = file;
    littleEndian = store.littleEndian;
    ByteOrder byteOrder = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
    BufferedFileReader reader = new BufferedFileReader(snapshotFile, byteOrder, 2048);
    // The cleanup action captures only the local reader, not this, so registering it does not keep
    // the snapshot reachable; the reader is closed after the snapshot becomes unreachable.
    CleanerRegistry.getCleaner().register(this, () -> Silently.run(reader::close));
    fileReader = reader;

    this.idRemapper = idRemapper;
    typeSizes = store.getTypeSizes();

    this.weakRefsAware = weakRefsAware;
    objectClassId = new LazyClassId(ClassNames.objectClassName());
    arrayClassId = new LazyClassId(ClassNames.objectArrayClassName());
    stringClassId = new LazyClassId(ClassNames.stringClassName());
    locationsById = store.locationsById;
    typesById = store.typesById;
    secondaryIdMap = store.secondaryIdMap;
    refArrays = store.refArrays;
    publicRefArrays = store.publicRefArrays;
    nativeHandle = store.nativeStore.handle;
    nativeStore = store.nativeStore;
    objectCount = store.objectCount;
    classesById = store.classesById;
    description = store.describe();

    forwardIdMap = store.forwardIdMap;
    forwardIdMap.forEachEntry((id, mappedId) -> {
      reverseIdMap.put(mappedId, id);
      return true;
    });

    emptyFlags = store.emptyFlags;
    shallowSizes = store.shallowSizes;
    retainedSizes = new PackedSizeMap(objectCount);

    refTable = RefTable.create(objectCount, rootClassIds);
    // Copies every object's class id into refTable, starting at 1 because 0 is NULL_ID; then
    // clears store.classIds so the store stops holding that array.
    for (int i = 1; i < objectCount; i++) {
      refTable.setClassId(i, store.getClassId(i));
    }
    store.classIds = null;
    // Reference 1 of a class object is read as its class loader and cached under the class id; a
    // zero root class id fails the check.
    for (int id : rootClassIds) {
      if (id == 0) Check.fail();
      int loaderId = getReference(id, 1);
      refTable.setClassLoaderId(id, loaderId);
    }

    rootFlags = new ByteMap(1000, 1.0F);
    this.rootClassIds = rootClassIds;
    this.gcRoots = gcRoots;

    // External-format and HPROF snapshots must come with a pointer mode; for other formats
    // getPointerMode may detect it later from array sizes.
    if ((snapshotInfo.isExternalFormat() || snapshotInfo.isHprof()) && referenceMode == null) Check.fail();
    this.referenceMode = referenceMode;
    this.loaderGroups = buildLoaderGroups(loaderGroups);

    // Reverses the argument map so getFinalizerInfo can look up by object id.
    finalizerIds.forEachEntry((id, re) -> {
      this.finalizerIds.put(re, id);
      return true;
    });
    Log.info("initMemPart: 1");

    this.bitSetFactory = bitSetFactory;

    IntBitSet roots = new IntBitSet();
    PagedIntSetMap nonclones = new PagedIntSetMap();
    // Every root ORs its type mask into rootFlags. When weakRefsAware, a weak root whose
    // originalId maps through finalizerIds to a nonzero object becomes an edge from that object to
    // the root object instead of a root, and a root that maps to itself is skipped outright. Every
    // other root goes into roots.
    for (GcRoot root : this.gcRoots) {
      int rootId = root.objectId;
      rootFlags.put(rootId, (byte) (rootFlags.get(rootId) | root.type.getMask()));
      if (weakRefsAware && root.type.isWeak()) {
        int originalId = root.originalId;
        if (originalId != NULL_ID) {
          originalId = finalizerIds.get(originalId);
          if (originalId != NULL_ID) {
            if (rootId == originalId) continue;
            nonclones.add(originalId, rootId);
            String rootLabel = root.getLabel(snapshotInfo);
            if (rootLabel != null) {
              // Labels on one edge accumulate without duplicates and in sorted order. For example,
              // old label "A,C" plus new label "B" gives the parts A, C, B, sorted and joined as
              // "A,B,C"; adding "A" again keeps "A,C" unchanged.
              long token = AddressUtils.pack(originalId, rootId);
              String oldLabel = refLabels.get(token);
              String newLabel;
              if (oldLabel == null) {
                newLabel = rootLabel;
              } else {
                List<String> oldParts = Arrays.asList(oldLabel.split(","));
                if (oldParts.contains(rootLabel)) {
                  newLabel = oldLabel;
                } else {
                  ArrayList<String> newParts = new ArrayList<>(oldParts);
                  newParts.add(rootLabel);
                  Collections.sort(newParts);
                  StringBuilder sb = new StringBuilder(oldLabel.length() + rootLabel.length() + 1);
                  for (String newPart : newParts) {
                    TextUtils.appendSeparated(sb, newPart, ',');
                  }
                  newLabel = sb.toString();
                }
              }
              refLabels.put(token, newLabel);
            }
            continue;
          }
        }
      }
      roots.add(rootId);
    }
    // Appends the collected edges to each origin object's reference list. nonclones only holds
    // keys that got at least one id, so the null and empty checks hold.
    ReferenceIndex referenceIndex = ReferenceIndex.of(this);
    for (int id : nonclones.keys()) {
      IntBitSet set = nonclones.getSet(id);
      if (set == null) Check.fail();
      if (set.isEmpty()) Check.fail();
      addReferences(referenceIndex, id, set.toArray());
    }
    rootIds = roots.toArray();
    Arrays.sort(rootIds);

    // reachableSet is created before SizeCalculator, which is given it, and before the dominator
    // computation, which is given its handle.
    reachableSet = newObjectSet();

    retainedSetComputer = new SizeCalculator(this, reachableSet);
    allObjects = newObjectSet();
    allObjects.invert();

    ProgressMonitor progress = ProgressMonitor.instance();
    progress.setProgress(10);
    // Strong reachability is computed first: computeFinalizerReachable either adds to
    // strongReachable or merges a strong closure into its result.
    ReferenceKeeper referenceKeeper = getRefFilter();
    progress.setProgress(12);
    strongReachable = computeStrongRoots(referenceKeeper, false);
    progress.setProgress(20);
    finalizerReachable = computeFinalizerReachable(referenceKeeper);

    // Builds classLabels: for each root object with at least one non-empty label, the distinct
    // labels are sorted and joined with ", ". Labels "b", "a", "b" on one object give "a, b".
    IntKeyMap<HashSet<String>> classGroups = new IntKeyMap<>();
    for (GcRoot gcRoot : this.gcRoots) {
      int id = gcRoot.objectId;
      String name = gcRoot.getLabel(snapshotInfo);
      if (!TextUtils.isEmpty(name)) {
        HashSet<String> set = classGroups.get(id);
        if (set == null) {
          set = new HashSet<>();
          classGroups.put(id, set);
        }
        set.add(name);
      }
    }
    classGroups.forEachEntry((id, set) -> {
      ArrayList<String> names = new ArrayList<>(set);
      Collections.sort(names);
      classLabels.put(id, String.join(", ", names));
      return true;
    });
    progress.setProgress(30);

    Log.info("initMemPart: 2");

    progress.nextStage();
    progress.setText("Performing final tasks loading the snapshot:  " + 1 + "/4");
    progress.setIndeterminate(true);

    // DominatorInput is built from the snapshot's absolute path and passed to the native
    // computation. It is disposed in the finally block whether or not the computation succeeds.
    if (computeDominators) {
      DominatorInput input = new DominatorInput(snapshotFile.getAbsolutePath());

      try {
        Natives.computeDominatorsImpl(
          input.vertexPath,
          input.edgePath,
          input.resultPath,
          input::reportProgress,
          nativeHandle,
          getRootIds(),
          reachableSet.getHandle()
        );
        Log.info("initMemPart: 5.1");
      } catch (Exception e) {
        // With yk.dom set to low_mem, the error points to the temporary directory and its free
        // space; if even the temporary directory cannot be resolved, a plain SnapshotException is
        // thrown instead.
        if ("low_mem".equals(Properties.getString("yk.dom", "snca"))) {
          File tmpDir;
          try {
            tmpDir = TempFiles.tempDir();
          } catch (Exception ex) {
            throw new SnapshotException("Cannot open snapshot: dominator computing failed due to a problem with temporary directory", ex);
          }

          throw new DominatorComputationException("Cannot open snapshot: dominator computing failed.\n\n" +
            "Please ensure that the temporary directory " + FileUtils.getDisplayPath(tmpDir) + " has enough free disk space." +
            "\n\nTo use alternate directory for temporary files:\n" +
            "\n" +
            "1) Open " + UiSettings.uiIniFile + " in a text editor\n" +
            "2) Add or edit the line -Dyk.tmp.dir=<your custom directory>\n" +
            "3) Save the file\n" +
            "4) Restart the profiler UI\n" +
            "\n" +
            "If this does not help, please contact support@profiler.example\n" +
            "and provide the log file " + Natives.getLogFilePath(), e);
        }

        // When yk.agent.path is set, the native log is copied to standard error before the
        // exception is thrown; an unreadable log is skipped.
        if (!Properties.getString("yk.agent.path", "").isEmpty()) {
          String logFilePath = Natives.getLogFilePath();
          System.err.println("<<<<<<<<<<< Start of log file content: " + logFilePath + " >>>>>>>>>>>>");
          try {
            String logFileContents = FileUtils.readText(new File(logFilePath));
            System.err.println(logFileContents);

          } catch (IOException ignored) {
          }
          System.err.println("<<<<<<<<<<< End of log file content: " + logFilePath + " >>>>>>>>>>>>");
        }

        // In the default mode the error suggests switching to the low_mem mode.
        throw new DominatorComputationException("Cannot open snapshot: dominator computing failed.\n\n" +
          "Please try the following workaround:\n" +
          "\n" +
          "1) Open " + UiSettings.uiIniFile + " in a text editor\n" +
          "2) Uncomment the line -Dyk.dom=low_mem\n" +
          "3) Save the file\n" +
          "4) Restart the profiler UI\n" +
          "\n" +
          "If this does not help, please contact support@profiler.example\n" +
          "and provide the log file " + Natives.getLogFilePath(), e);
      } finally {
        input.dispose();
      }


      // Runs only after the native computation has produced dominators, since it walks
      // getDominator for every object.
      computeRetainedSizes();
      Log.info("initMemPart: 5.2");
    } else {
      Log.info("initMemPart: skipping dominator computing");
      // Without dominators, each retained size is the shallow size; a shallow size of 0 or less
      // fails the check.
      for (int i = getObjectCount() - 1; i >= 1; i--) {
        long shallowSize = getShallowSize(i);
        if (shallowSize <= 0) Check.fail();
        retainedSizes.put(i, shallowSize);
      }
    }
    progress.nextStage();
    progress.setText("Performing final tasks loading the snapshot:  " + 2 + "/4");
    Log.info("initMemPart: task " + 2 + "/4");
    // Stage 2 needs java.lang.String in the snapshot: stringClassId.resolve throws otherwise. The
    // four field indices decide which String layout locateText expects.
    ClassInfo stringClass = getClassInfo(stringClassId.resolve());
    stringValueField = stringClass.getInstanceFieldIndex("value");
    stringOffsetField = stringClass.findFieldIndex("offset");
    stringCountField = stringClass.findFieldIndex("count");
    stringCoderField = stringClass.findFieldIndex("coder");

    // The memo sets exist only for layouts that have the field, so getStringOffset and
    // isLatin1String are reached only when their field exists.
    if (hasStringOffsetField()) {
      emptyStrings = newObjectSet();
      scannedStrings = newObjectSet();
    } else {
      emptyStrings = null;
      scannedStrings = null;
    }

    if (hasStringCoderField()) {
      emptyCoders = newObjectSet();
      scannedCoders = newObjectSet();
    } else {
      emptyCoders = null;
      scannedCoders = null;
    }

    // Scans every class, because several classes can share the name "char[]".
    charArrayIds = findClassIdsByName("char[]");
    // This is passed before construction finishes. classLoaderIds, instancesById, resultCache and
    // memStats are still null while WebAppRoots runs.
    if (WebAppRoots.ENABLED) {
      Log.info("WebApplicationHelper: starting...");
      webAppHelper = new WebAppRoots(this);
      Log.info("WebApplicationHelper: done");
    } else {
      webAppHelper = null;
    }

    progress.nextStage();
    progress.setText("Performing final tasks loading the snapshot:  " + 3 + "/4");
    Log.info("initMemPart: task " + 3 + "/4");
    // collect class loaders: instances of ClassLoader plus anything referenced as a class's loader
    ObjectBitSet allObjectsSet = getAllObjectsSet();
    // Starts from the set of java.lang.ClassLoader instances, then adds the loader of every
    // object's class; a loader not already in the set is logged and added. The set is copied into
    // classLoaderIds before try-with-resources closes it.
    try (ObjectBitSet loaderSet = SetOps.selectInstances(allObjectsSet, true, getClassIdByName("java.lang.ClassLoader"))) {
      new SetVisitor() {
        @Override
        protected boolean visit(int id) {
          int loaderId = getClassLoaderId(id);
          if (loaderId != NULL_ID && !loaderSet.contains(loaderId)) {
            Log.warn("strange class loader #" + loaderId);
            loaderSet.mark(loaderId);
          }
          return true;
        }
      }.visitAll(allObjectsSet);
      classLoaderIds = new IntBitSet(loaderSet.toArray());
    }
    // Needs classLoaderIds, so it runs after stage 3.
    instancesById = newInstanceIndex();
    resultCache = new ResultCache(getAllObjectsSet(), strongReachable);
    progress.nextStage();
    progress.setText("Performing final tasks loading the snapshot:  " + 4 + "/4");
    Log.info("initMemPart: task " + 4 + "/4 (MemStatistics)");
    // Runs last because MemStatistics receives this and may use anything set above.
    memStats = new MemStatistics(this);
    Log.info("initMemPart: done; storage stats:\n" + describeStorage());
  }

  // sums shallow sizes up the dominator tree, processing leaves first
  private void computeRetainedSizes() {
    int[][] refs = null;

    int n = objectCount;

    PackedSizeMap ss = retainedSizes;
    PackedSizeMap shallowSizes = this.shallowSizes;
    int[] inDomCount = new int[n];
    for (int i = 1; i < n; i++) {
      int idom = getDominator(i);
      if (idom != 0) inDomCount[idom]++;
    }
    int index = 0;

    PagedIntArray stk = new PagedIntArray(10000);

    for (int i = 1; i < n; i++) {
      if (inDomCount[i] == 0) stk.set(index++, i);
    }

    while (index > 0) {
      int i = stk.get(--index);

      // ss.add returns the new total, which at this point already holds every child's
      // contribution.
      long retained = ss.add(i, shallowSizes.get(i));

      int idom = getDominator(i);
      if (idom != 0) {
        ss.add(idom, retained);

        int remaining = --inDomCount[idom];
        if (remaining == 0) stk.set(index++, idom);
      }
    }
  }

  @NotNull
  private static LoaderGroup[] buildLoaderGroups(@NotNull ArrayList<LoaderGroup> loaderGroups) {
    // Checks that each group's index matches its position, so loaderGroups[group.getIndex()] finds
    // the group.
    LoaderGroup[] array = loaderGroups.toArray(LoaderGroup.EMPTY_ARRAY);
    for (int i = 0; i < array.length; i++) {
      boolean ok = array[i].getIndex() == i;
      if (!ok) Check.fail();
    }
    return array;
  }

  @NotNull
  public TypeSizes getTypeSizes() {
    return typeSizes;
  }

  /**
   * A native value of 0 means no generation is recorded, and the object counts as belonging to the
   * last generation.
   */
  public int getGeneration(int id) {
    int v = getGenerationNative(id);
    return v == NULL_ID ? getLastGeneration() : v;
  }

  /**
   * Scans the generation table from its end for the highest id above 0 with a non-null entry,
   * gives 0 if there is none, and caches the result.
   */
  public int getLastGeneration() {
    if (lastGeneration == -1) {
      lastGeneration = 0;
      GenerationTable table = snapshotInfo.getGenerationTable();
      for (int id = table.size() - 1; id >= 1; id--) {
        if (table.get(id) != null) {
          lastGeneration = id;
          break;
        }
      }
    }
    return lastGeneration;
  }

  public long getRetainedSize(int id) {
    return retainedSizes.get(id);
  }

  public long getShallowSize(int id) {
    return shallowSizes.get(id);
  }

  /**
   * Reference 0 of an object is its class. When the cache and that reference are both 0, arrays
   * fall back to the object-array class and other objects to the object class; the result is
   * cached in refTable.
   */
  public int getClassId(int id) {
    int typeId = refTable.getClassId(id);
    if (typeId > 0) return typeId;
    typeId = getReference(id, 0);
    if (typeId == 0) {
      // no class reference: fall back to the object array class for arrays, the object class otherwise
      typeId = isArray(id) ? arrayClassId.resolve() : objectClassId.resolve();
      if (typeId == 0) Check.fail();
    }
    refTable.setClassId(id, typeId);
    return typeId;
  }

  /**
   * A class id stands for itself through resolveClassId, so a class gets its own loader. The
   * loader is reference 1 of the class and is cached under the class id.
   */
  public int getClassLoaderId(int objectId) {
    int loaderId = refTable.getClassLoaderId(objectId);
    if (loaderId >= 0) return loaderId;
    int typeId = resolveClassId(objectId);
    if (typeId == 0) Check.fail();
    loaderId = getReference(typeId, 1);
    refTable.setClassLoaderId(typeId, loaderId);
    return loaderId;
  }

  /**
   * Returns the class info for the given class id, falling back to the object class info.
   */
  @Nullable
  public ClassInfo getClassInfo(int classId) {
    ClassInfo ci = classesById.get(classId);
    return ci == null ? classesById.get(objectClassId.resolve()) : ci;
  }

  /**
   * Returns 0 when there is no class info.
   */
  public int getClassTotal(int classId) {
    ClassInfo info = getClassInfo(classId);
    return info != null ? info.getInstanceCount() : 0;
  }

  public ClassInfo getClassOf(int objectId) {
    int classId = getClassId(objectId);
    return getClassInfo(classId);
  }

  public ClassInfo getClassOfResolved(int objectId) {
    int classId = resolveClassId(objectId);
    return getClassInfo(classId);
  }

  /**
   * Uses the object's class, or the id itself when it is a class, and falls back to
   * LocationInfo.UNKNOWN.
   */
  @NotNull
  public LocationInfo getLocationInfo(int instanceId) {
    int classId = resolveClassId(instanceId);
    if (classId == 0) Check.fail();
    LocationInfo info = locationsById.get(classId);
    return ObjectUtils.notNullOr(info, LocationInfo.UNKNOWN);
  }

  /**
   * Returns the id itself if it is a class, otherwise the id of its class.
   */
  public int resolveClassId(int instanceOrClassId) {
    return hasClassInfo(instanceOrClassId) ? instanceOrClassId : getClassId(instanceOrClassId);
  }

  @NotNull
  public LocationInfo[] getLocations(TypeKey key) {
    LocationInfo[] locations = locationsByType.get(key);
    return ObjectUtils.notNullOr(locations, LocationInfo.EMPTY_ARRAY);
  }

  @NotNull
  public TypeKey getType(LocationInfo location) {
    return ObjectUtils.notNullOr(typesById.get(location.getModuleId()), TypeKey.UNKNOWN);
  }

  /**
   * Count of the object's outgoing references, as held by the native store.
   */
  public int getRefCount(int id) {
    return Natives.getRefCountImpl(nativeHandle, id);
  }

  /**
   * Sets reference number {@code refIndex} of {@code id} to {@code refId}.
   * Reference 0 is the class reference. This method is not synchronized.
   */
  public void setReference(int id, int refId, int refIndex) {
    if (id >= objectCount) return;
    if (id == 0) Check.fail();
    if (refIndex < 0) {
      Check.fail();
    }
    Natives.setRefImpl(nativeHandle, id, refId, refIndex);
    if (refIndex == 0) {
      if (refId <= 0) {
        throw new SnapshotFileException(snapshotFile, "invalid class reference " + refId);
      }
      refTable.setClassId(id, refId);
    }
  }

  public int getReference(int id, int refIndex) {
    return Natives.getRefImpl(nativeHandle, id, refIndex);
  }

  public boolean isString(int objectId) {
    int classId = getClassId(objectId);
    return classId == stringClassId.resolve();
  }

  /**
   * True when locateText finds a data position for the String or char[] value.
   */
  public boolean hasText(int objectId) {
    return locateText(objectId, null, null) != 0;
  }

  /**
   * The number of items (not bytes) of data<br/>
   * or -1 if no data is available.
   */
  public int getTextLength(int objectId) {
    IntCounter cnt = new IntCounter();
    if (locateText(objectId, cnt, null) == 0) {
      return -1;
    }
    return cnt.get();
  }

  /**
   * Returns {@code null} if the object holds no text.
   */
  @Nullable
  public String readStringValue(int id, boolean expensive) {
    return readStringSlice(id, 0, expensive ? Integer.MAX_VALUE : 1024, true);
  }

  /**
   * Same as {@link #readStringValue(int, boolean)}, but assert result is not null
   */
  @NotNull
  public String readStringOrFail(int id, boolean expensive) {
    String s = readStringValue(id, expensive);
    if (s == null) Check.fail();
    return s;
  }

  @Nullable
  public String readStringSlice(int id, long skip, int count, boolean appendDotsIf) {
    if (skip < 0) Check.fail();

    IntCounter lengthCounter = new IntCounter();
    BooleanFlag latin1Flag = new BooleanFlag();
    long position = locateText(id, lengthCounter, latin1Flag);
    if (position == 0) return null;

    count = (int) Math.min(lengthCounter.get() - skip, count);

    if (count <= 0) return "";

    try {
      synchronized (this) {
        byte[] buf = smallBuffer;
        SeekableReader r = fileReader;
        // l is the result length, with room for the three dots.
        boolean appendDots = appendDotsIf && skip + count < lengthCounter.get();
        int l = appendDots ? count + 3 : count;
        char[] chars;
        // Latin-1 text uses one byte per character, so skip moves the position by that many bytes.
        // If l fits in smallBuffer, the dots are written into the buffer and the String is built
        // straight from the bytes; otherwise the bytes are widened into chars in chunks of up to
        // 1024.
        if (latin1Flag.get()) {
          position += skip;
          r.seek(position);
          if (l <= buf.length) {
            r.readFully(buf, 0, count);
            if (appendDots) {
              buf[count] = '.';
              buf[count + 1] = '.';
              buf[count + 2] = '.';
            }
            return new String(buf, 0, l, TextUtils.LATIN1);
          } else {
            chars = new char[l];
            for (int i = 0; i < count; ) {
              int len2 = Math.min(buf.length, count - i);
              r.readFully(buf, 0, len2);
              for (int j = 0; j < len2; j++) {
                byte b = buf[j];
                chars[i + j] = (char) (b & 0xff);
              }
              i += len2;
            }
          }
        } else {
          // UTF-16 text uses two bytes per character. A String with a coder field uses the byte
          // order found by isLowEndianStrings; char arrays and Strings without a coder field use
          // the snapshot's byte order. Reading goes in chunks of 512 characters.
          boolean lowEndian = !isArray(id) && hasStringCoderField() ? isLowEndianStrings() : littleEndian;
          position += skip * 2;
          r.seek(position);
          chars = new char[l];
          if (lowEndian) {
            for (int i = 0; i < count; ) {
              int len2 = Math.min(buf.length / 2, count - i);
              r.readFully(buf, 0, len2 * 2);
              for (int j = 0; j < len2; j++) {
                byte b0 = buf[j * 2];
                byte b1 = buf[j * 2 + 1];
                // b1 << 8 sign-extends, but the cast to char keeps only the low 16 bits, so bytes
                // 0x41 0x00 give 'A'.
                chars[i + j] = (char) (b0 & 0xff | b1 << 8);
              }
              i += len2;
            }
          } else {
            for (int i = 0; i < count; ) {
              int len2 = Math.min(buf.length / 2, count - i);
              r.readFully(buf, 0, len2 * 2);
              for (int j = 0; j < len2; j++) {
                byte b1 = buf[j * 2];
                byte b0 = buf[j * 2 + 1];
                chars[i + j] = (char) (b0 & 0xff | b1 << 8);
              }
              i += len2;
            }
          }
        }
        if (appendDots) {
          chars[chars.length - 1] = '.';
          chars[chars.length - 2] = '.';
          chars[chars.length - 3] = '.';
        }
        return new String(chars);
      }
    } catch (Throwable e) {
      return READ_ERROR_TEXT;
    }
  }

  /**
   * Reads the static HI_BYTE_SHIFT and LO_BYTE_SHIFT of java.lang.StringUTF16: 8 and 0 mean
   * big-endian, 0 and 8 mean little-endian. Any other case, including a missing class or field,
   * falls back to little-endian. Each outcome is cached, so detection and its log messages happen
   * at most once.
   */
  private boolean isLowEndianStrings() {
    if (compactStringsLowEndian != null) return compactStringsLowEndian;
    // derive the byte order of UTF16 strings from the shift constants of java.lang.StringUTF16
    int STRING_UTF16_ID = findClassIdByName("java.lang.StringUTF16");
    if (STRING_UTF16_ID > NULL_ID) {
      ClassInfo ci = getClassInfo(STRING_UTF16_ID);
      if (ci == null) Check.fail();
      int HI_BYTE_SHIFT = ci.findStaticFieldIndex("HI_BYTE_SHIFT");
      int LO_BYTE_SHIFT = ci.findStaticFieldIndex("LO_BYTE_SHIFT");
      if (HI_BYTE_SHIFT >= 0 && LO_BYTE_SHIFT >= 0) {
        long hi = readFieldValue(STRING_UTF16_ID, HI_BYTE_SHIFT);
        long lo = readFieldValue(STRING_UTF16_ID, LO_BYTE_SHIFT);
        if (hi == 8 && lo == 0) {
          Log.info("compact strings: big endian was detected");
          return (compactStringsLowEndian = false);
        } else if (hi == 0 && lo == 8) {
          Log.info("compact strings: low endian was detected");
          return (compactStringsLowEndian = true);
        } else {
          Log.warn("compact strings: unexpected values " + hi + " " + lo);
        }
      } else {
        Log.warn("compact strings: field(s) not found: " + HI_BYTE_SHIFT + " " + LO_BYTE_SHIFT);
      }
    } else {
      Log.warn("compact strings: java.lang.StringUTF16 not found");
    }
    Log.warn("compact strings: fall back to low endian");
    return (compactStringsLowEndian = true);
  }

  public boolean hasStringOffsetField() {
    return stringOffsetField >= 0;
  }

  public boolean hasStringCoderField() {
    return stringCoderField >= 0;
  }

  /**
   * The first read marks the string as scanned and remembers a zero offset in emptyStrings. Later
   * calls skip the file for zero offsets but read nonzero offsets again.
   */
  private long getStringOffset(int id) {
    if (!hasStringOffsetField()) return 0;
    if (!scannedStrings.contains(id)) {
      scannedStrings.mark(id);
      long r = readFieldValue(id, stringOffsetField);
      if (r == 0) emptyStrings.mark(id);
      return r;
    } else {
      return emptyStrings.contains(id) ? 0 : readFieldValue(id, stringOffsetField);
    }
  }

  /**
   * Called only when String has a coder field. A coder value of 0 is taken as Latin-1, and the
   * answer is memoized in the scanned and empty coder sets.
   */
  private boolean isLatin1String(int id) {
    if (!scannedCoders.contains(id)) {
      boolean latin1 = readFieldValue(id, stringCoderField) == 0;
      if (latin1) emptyCoders.mark(id);
      scannedCoders.mark(id);
      return latin1;
    } else {
      return emptyCoders.contains(id);
    }
  }

  /**
   * Gets the file position of the text of a string or char array, or 0 if there is none.
   */
  public long getTextPosition(int id) {
    return locateText(id, null, null);
  }

  // file position of the characters of a string or char[], or 0; optionally reports length and latin1 encoding
  private long locateText(int objectId, @Nullable IntCounter lengthHolder, @Nullable BooleanFlag latin1FlagHolder) {
    int clid = getClassId(objectId);
    boolean isString = clid == stringClassId.resolve();
    if (isString) {
      if (stringValueField < 0) return 0;
      int valueId = getReference(objectId, 1 + stringValueField);
      if (valueId == 0) return 0;
      long valueByteOffset = getDataPosition(valueId);
      if (valueByteOffset == 0) return 0;
      if (valueByteOffset <= 0) Check.fail();
      boolean hasCoder = hasStringCoderField();
      boolean latin1 = hasCoder ? isLatin1String(objectId) : isByteArray(valueId);

      if (lengthHolder != null) {
        if (stringCountField >= 0) {
          int count = (int) readFieldValue(objectId, stringCountField);
          lengthHolder.set(count);
        } else {
          int length = getArrayLength(valueId, 0);
          lengthHolder.set(hasCoder && !latin1 ? length / 2 : length);
        }
      }

      long offset = getStringOffset(objectId);
      if (latin1) {
        if (latin1FlagHolder != null) latin1FlagHolder.set(true);
        return valueByteOffset + offset;
      } else {
        return valueByteOffset + 2 * offset;
      }
    } else if (isCharArrayId(clid)) {
      long valueByteOffset = getDataPosition(objectId);
      if (valueByteOffset == 0) return 0;
      if (valueByteOffset <= 0) Check.fail();
      if (lengthHolder != null) {
        lengthHolder.set(getArrayLength(objectId, 0));
      }
      return valueByteOffset;
    } else {
      return 0;
    }
  }

  /**
   * Without a count field, emptiness is a zero-length value array; a String whose value reference
   * is 0 is not empty.
   */
  public boolean isEmptyString(int objectId) {
    // check if it is a string
    int clid = getClassId(objectId);
    boolean isString = clid == stringClassId.resolve();
    if (!isString) return false;
    if (stringValueField < 0) return false;
    if (stringCountField >= 0) {
      int count = (int) readFieldValue(objectId, stringCountField);
      return count == 0;
    } else {
      // get value
      int data = getReference(objectId, 1 + stringValueField);
      if (data == 0) {
        return false;
      }
      int length = getArrayLength(data, 0);
      return length == 0;
    }
  }

  /**
   * Returns 0 when the object has no data or any read fails, the same as a field holding 0. For
   * classes, fid indexes static fields; for instances, it indexes instance fields.
   */
  public long readFieldValue(int objectId, int fid) {
    long valueByteOffset = getDataPosition(objectId);
    if (valueByteOffset == 0) return 0;

    // a negative position holds the value itself
    if (valueByteOffset < 0) {
      // An inline value is only valid for field 0 of an instance, and is cut to the width of that
      // field's type. For example, a stored 0xFF with type 'B' returns -1, and any nonzero low
      // byte with type 'Z' returns 1. Floats come back as their raw 32-bit pattern, sign-extended.
      valueByteOffset = -valueByteOffset;

      if (hasClassInfo(objectId)) Check.fail();
      if (fid != 0) Check.fail();
      ClassInfo classInfo = getClassOf(objectId);
      char type = classInfo.getFieldType(0);
      switch (type) {
        case 'B':
          return (byte) (valueByteOffset & 0xffL);
        case 'F':
        case 'I':
          return (int) (valueByteOffset & 0xffffffffL);
        case 'S':
          return (short) (valueByteOffset & 0xffffL);
        case 'Z':
          return (valueByteOffset & 0xffL) != 0 ? 1L : 0L;
        default:
          return valueByteOffset;
      }
    }

    int fieldOffset;
    char type;

    // classes are read through their static fields
    if (hasClassInfo(objectId)) {
      ClassInfo cinfo = getClassInfo(objectId);
      fieldOffset = cinfo.getStaticFieldOffset(fid);
      type = cinfo.getStaticFieldType(fid);
    } else {
      ClassInfo ainfo = getClassOf(objectId);
      fieldOffset = ainfo.getFieldOffset(fid);
      type = ainfo.getFieldType(fid);
    }
    try {
      synchronized (this) {
        SeekableReader r = fileReader;
        r.seek(valueByteOffset + fieldOffset);
        return TypeSizes.readValue(type, r);
      }
    } catch (Throwable e) {
      return 0;
    }
  }

  public boolean hasDataPosition(int objectId) {
    return getDataPosition(objectId) != 0;
  }

  public long getDataPosition(int objectId) {
    return Natives.getPrimitiveDataPositionImpl(nativeHandle, objectId);
  }

  /**
   * Visits all values in the range
   */
  public void forEachValue(int id, ValueVisitor visitor, long from, long toExclusive) {
    if (!isPrimitiveArray(id)) {
      Check.fail();
    }
    if (from < 0) {
      Check.fail();
    }
    if (from > toExclusive) {
      Check.fail();
    }
    if (toExclusive > getArrayElementCount(id)) {
      Check.fail();
    }
    long dataPosition = getDataPosition(id);
    if (dataPosition == 0) {
      for (long i = from; i < toExclusive; i++) {
        visitor.processValue(0, i);
      }
      return;
    }
    if (dataPosition <= 0) Check.fail();
    ClassInfo classInfo = getClassOf(id);
    char type = classInfo.getElementType();
    try {
      synchronized (this) {
        SeekableReader r = fileReader;
        long pos = dataPosition + from * typeSizes.getSize(type);
        r.seek(pos);
        for (long i = from; i < toExclusive; i++) {
          visitor.processValue(TypeSizes.readValue(type, r), i);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Does not close @out
   */
  @SneakyThrows
  public void writeArrayTo(int id, OutputStream out) {
    if (!isByteArray(id)) Check.fail();
    long elementCount = getArrayLength(id, 0);
    long dataPosition = getDataPosition(id);
    if (dataPosition == 0) {
      for (long i = 0; i < elementCount; i++) {
        out.write(0);
      }
      return;
    }
    if (dataPosition <= 0) Check.fail();
    synchronized (this) {
      byte[] buf = new byte[4096];
      SeekableReader r = fileReader;
      r.seek(dataPosition);
      for (long i = 0; i < elementCount; ) {
        int len = (int) Math.min(buf.length, elementCount - i);
        r.readFully(buf, 0, len);
        out.write(buf, 0, len);
        i += len;
      }
    }
  }

  @Nullable
  public byte[] readArrayBytes(int objectId, boolean forceFullRead) {
    long dataPosition = getDataPosition(objectId);
    if (dataPosition == 0) return null;

    ClassInfo classInfo = getClassOf(objectId);
    int size;
    if (classInfo.isPrimitiveArray()) {
      if (dataPosition <= 0) Check.fail();
      long elementCount = getArrayElementCount(objectId);
      // For an empty instance without forceFullRead, only one element is read.
      if (elementCount > 0 && !forceFullRead) {
        if (isEmptyInstance(objectId)) {
          elementCount = 1;
        }
      }
      char type = classInfo.getElementType();
      size = (int) (elementCount * typeSizes.getSize(type));
    } else {
      if (isArray(objectId)) return null;
      // a negative position holds the value itself
      if (dataPosition < 0) return AddressUtils.toBytes(-dataPosition);
      size = classInfo.instanceSize;
    }

    // If the read throws, the rest of the buffer stays zero and the buffer is still returned.
    byte[] buf = new byte[size];
    try {
      synchronized (this) {
        SeekableReader r = fileReader;
        r.seek(dataPosition);
        r.readFully(buf, 0, buf.length);
      }
    } catch (Throwable e) {
    }

    // clear the bytes between primitive fields, where references are stored
    if (!classInfo.isPrimitiveArray() && classInfo.getReferenceFieldCount() != 0) {
      // Zeroes each gap between the end of one field and the offset of the next. With an int at
      // offset 0 and a long at offset 8, bytes 4 to 7 are cleared. Bytes after the last field are
      // left as read.
      int count = classInfo.getFieldCount();
      int pos = 0;
      for (int i = 0; i < count; i++) {
        char type = classInfo.getFieldType(i);
        int typeSize = typeSizes.getSize(type);
        int offset = classInfo.getFieldOffset(i);
        for (int j = pos; j < offset; j++) {
          buf[j] = 0;
        }
        pos = offset + typeSize;
      }
      return buf;
    }
    return buf;
  }

  /**
   * Counts the elements of a primitive array whose bytes are all zero.
   */
  long countZeroElements(int id) {
    if (!isPrimitiveArray(id)) Check.fail();
    long dataPosition = getDataPosition(id);
    if (dataPosition == 0) {
      return getArrayElementCount(id);
    }
    if (isEmptyInstance(id)) return 0;
    if (dataPosition <= 0) Check.fail();
    ClassInfo info = getClassOf(id);
    char type = info.getElementType();
    try {
      synchronized (this) {
        SeekableReader r = fileReader;
        r.seek(dataPosition);
        int typeSize = typeSizes.getSize(type);
        int i;
        long len = getArrayElementCount(id) * typeSize;
        long zeroCount = 0;
        while (len > 0) {
          byte[] buf = chunkBuffer;
          int r1 = (int) Math.min(len, buf.length);
          r.readFully(buf, 0, r1);
          int limit = r1 / typeSize;
          for (i = 0; i < limit; i++) {
            boolean zero = true;
            for (int j = 0; j < typeSize; j++) {
              if (buf[i * typeSize + j] != (byte) 0) {
                zero = false;
                break;
              }
            }
            if (zero) {
              zeroCount++;
            }
          }
          len -= r1;
        }
        return zeroCount;
      }
    } catch (Throwable e) {
      return 0;
    }
  }

  public boolean isEmptyInstance(int objectId) {
    return emptyFlags.contains(objectId);
  }

  /**
   * Returns -1 when no frame is recorded; when the frame's info has enabled set, its visible
   * parent from the frame table is returned instead.
   */
  public int getAllocatorFrameOrParent(int id) {
    int frameId = Natives.getAllocatorFrameImpl(nativeHandle, id);
    if (frameId == NULL_ID) return -1;
    if (snapshotInfo.getFrameTable().getFrameInfo(frameId).enabled) {
      frameId = snapshotInfo.getFrameTable().getVisibleParent(frameId);
      if (frameId < 0) {
        Check.fail();
      }
    }
    return frameId;
  }

  public int getAllocatorFrame(int id) {
    int r = Natives.getAllocatorFrameImpl(nativeHandle, id);
    return r == NULL_ID ? -1 : r;
  }

  public boolean hasAllocatorThread(int id) {
    int r = Natives.getAllocatorThreadImpl(nativeHandle, id);
    return r != NULL_ID;
  }

  public int getAllocatorThread(int id) {
    return Natives.getAllocatorThreadImpl(nativeHandle, id);
  }

  public long getAllocatorTimestamp(int id) {
    return Natives.getAllocatorTimestampMs(nativeHandle, id);
  }

  public int getCrc32(int id) {
    return Natives.getCrc32(nativeHandle, id);
  }

  public boolean hasClassInfo(int classId) {
    return classesById.get(classId) != null;
  }

  /**
   * Valid only after stage 3 of the constructor has set classLoaderIds.
   */
  public boolean isClassLoader(int id) {
    if (classLoaderIds == null) Check.fail();
    return classLoaderIds.contains(id);
  }

  /**
   * The idRemapper, when present, takes priority over reverseIdMap.
   */
  public int mapId(int secondId) {
    IdRemapper idRemapper = this.idRemapper;
    return idRemapper != null ? idRemapper.map(secondId) : reverseIdMap.get(secondId);
  }

  @Nullable
  public FinalizerInfo getFinalizerInfo(int objectId) {
    int id = finalizerIds.get(objectId);
    return id != NULL_ID ? snapshotInfo.getFinalizers().get(id) : null;
  }

  public boolean isPrimitiveArray(int objectId) {
    if (!isArray(objectId)) return false;
    ClassInfo info = getClassOf(objectId);
    return info.isPrimitiveArray();
  }

  public boolean isByteArray(int objectId) {
    if (!isArray(objectId)) return false;
    ClassInfo info = getClassOf(objectId);
    return info.isByteArray();
  }

  /**
   * True if the object is an array of some type.
   */
  public boolean isArray(int objectId) {
    // The native length is -1 for objects that are not arrays.
    return Natives.getArrayLengthImpl(nativeHandle, objectId) != -1;
  }

  /**
   * Arrays are always treated as one-dimensional.
   */
  public int getArrayRank(int objectId) {
    return 1;
  }

  /**
   * dimension is ignored, since arrays are one-dimensional here; gives -1 for non-arrays.
   */
  public int getArrayLength(int objectId, int dimension) {
    return Natives.getArrayLengthImpl(nativeHandle, objectId);
  }

  public int getPaddingSize(int objectId, int dimension) {
    return 0;
  }

  public long getArrayElementCount(int objectId) {
    return getArrayLength(objectId, 0);
  }

  /**
   * @param id an instance id
   * @return 0 if no dominator is found
   */
  public int getDominator(int id) {
    return Natives.getDominatorImpl(nativeHandle, id);
  }

  public int getObjectCount() {
    return objectCount;
  }

  public long getNativeHandle() {
    return nativeHandle;
  }

  public String describeStorage() {
    return description + "\nSS: " + shallowSizes.describe() + "\nRS: " + retainedSizes.describe() + "\n" + Natives.getStorageStatisticsImpl(nativeHandle);
  }

  public int getClassIdByName(String className) {
    int id = findClassIdByName(className);
    if (id == 0) {
      throw new SnapshotException("The snapshot does not contain class " + className);
    }
    return id;
  }

  /**
   * @return 0 for not found class, otherwise id of class instance
   */
  public synchronized int findClassIdByName(String className) {
    int classId = classIdByName.get(className);
    if (classId > 0) return classId;
    if (classId == -1) return 0;
    classId = 0;
    int bestRank = -1;
    for (int id : getRootClassIds()) {
      ClassInfo ci = getClassInfo(id);
      if (ci != null && className.equals(ci.getName())) {
        int rank = ci.getReferenceFieldCount() + ci.getFieldCount();
        if (classId == 0 || rank > bestRank) {
          classId = id;
          bestRank = rank;
        }
      }
    }
    classIdByName.put(className, classId != 0 ? classId : -1);
    return classId;
  }

  private boolean isCharArrayId(int classId) {
    return charArrayIds.contains(classId);
  }

  /**
   * Checks every object id, not just root classes, for class info with the given name.
   */
  private IntSet findClassIdsByName(String className) {
    final IntSet list = new IntSet(2);
    for (int i = getObjectCount() - 1; i >= 1; i--) {
      ClassInfo ci = classesById.get(i);
      if (ci != null && className.equals(ci.getName())) {
        list.add(i);
      }
    }
    return list;
  }

  @NotNull
  public InstanceInfo getInstanceInfo(int id) {
    InstanceInfo info = instancesById.get(id);
    if (info == null) Check.fail();
    return info;
  }

  private int getGenerationNative(int id) {
    return Natives.getGenerationImpl(nativeHandle, id);
  }

  /**
   * Appends {@code refs} to the references of {@code id}.
   */
  public static void addReferences(@NotNull ReferenceIndex index, int id, @NotNull int[] refs) {
    int count = index.getRefCount(id);
    int[] oldRefs = new int[count];
    for (int i = 0; i < count; i++) {
      oldRefs[i] = index.getReference(id, i);
    }
    Natives.setNewRefCount(index.getNativeHandle(), id, count + refs.length);
    if (index.getRefCount(id) != count + refs.length) Check.fail();
    for (int i = 0; i < count; i++) {
      index.setReference(id, oldRefs[i], i);
    }
    int next = count;
    for (int ref : refs) {
      index.setReference(id, ref, next++);
    }
  }

  /**
   * Gives the label stored when a weak root from originalId to rootId was turned into an edge, or
   * null if there is none.
   */
  public String getRefLabel(int originalId, int rootId) {
    long token = AddressUtils.pack(originalId, rootId);
    return refLabels.get(token);
  }

  @NotNull
  public ObjectBitSet newObjectSet(int capacity) {
    return ObjectBitSet.create(bitSetFactory, capacity, this);
  }

  @NotNull
  public ObjectBitSet newObjectSet() {
    return ObjectBitSet.create(bitSetFactory, getObjectCount(), this);
  }

  @NotNull
  public ObjectBitSet getUnreachableSet() {
    ObjectBitSet set = reachableSet.copy();
    set.invert();
    return set;
  }

  @NotNull
  public MemStatistics getMemStatistics() {
    return memStats;
  }

  public int[] getRootClassIds() {
    return rootClassIds;
  }

  /**
   * Returns the set of classes of the given objects.
   */
  @NotNull
  public ObjectBitSet getClassesOf(@NotNull ObjectBitSet objects) {
    // Returns a new set holding the class id of each marked object.
    ObjectBitSet classes = newObjectSet();
    BitSetIterator it = objects.iterator();
    while (it.hasNext()) {
      classes.mark(getClassId(it.next()));
    }
    return classes;
  }

  public ObjectBitSet getReachableSet() {
    return reachableSet;
  }

  public ObjectBitSet getAllObjectsSet() {
    return allObjects;
  }

  @NotNull
  public SizeCalculator getRetainedSetComputer() {
    return retainedSetComputer;
  }

  @NotNull
  public GcRoot[] getGcRoots() {
    return gcRoots;
  }

  /**
   * Checks run from strongest to weakest, so an object that is both strong- and
   * finalizer-reachable is reported as STRONG.
   */
  @NotNull
  public Reachability getReachability(int id) {
    if (id <= 0) Check.fail();
    if (!reachableSet.contains(id)) {
      return Reachability.UNREACHABLE;
    }
    if (strongReachable.contains(id)) {
      return Reachability.STRONG;
    }
    if (finalizerReachable.contains(id)) {
      return Reachability.FINALIZER;
    }
    return Reachability.WEAK_OR_SOFT;
  }

  @NotNull
  public ObjectBitSet getObjects(@NotNull Reachability reachability) {
    if (reachability == Reachability.UNREACHABLE) {
      return getUnreachableSet();
    }
    if (reachability == Reachability.STRONG) {
      return strongReachable.copy();
    }
    ObjectBitSet set = newObjectSet();
    int capacity = getAllObjectsSet().getCapacity();
    for (int i = 1; i < capacity; i++) {
      if (getReachability(i) == reachability) {
        set.mark(i);
      }
    }
    return set;
  }

  @NotNull
  public ObjectBitSet getStrongReachable() {
    return strongReachable;
  }

  @NotNull
  public ObjectBitSet getFinalizerReachable() {
    return finalizerReachable;
  }

  /**
   * The native closure starts from the root ids and follows references the ReferenceKeeper flags
   * allow; softOverPending is passed into those flags.
   */
  private ObjectBitSet computeStrongRoots(@NotNull ReferenceKeeper referenceKeeper, boolean softOverPending) {
    ObjectBitSet result = newObjectSet();
    try (ObjectBitSet roots = newObjectSet()) {
      roots.markAll(getRootIds());
      Natives.fStrong(nativeHandle, roots.getHandle(), result.getHandle(), referenceKeeper.getFlags(softOverPending), referenceKeeper.classIds, referenceKeeper.refIndices);
      result.validate();
    }
    return result;
  }

  @NotNull
  private ObjectBitSet computeFinalizerReachable(@NotNull ReferenceKeeper referenceKeeper) {
    if (idRemapper != null) {
      return newObjectSet();
    }
    int finalizerClassId = findClassIdByName("java.lang.ref.Finalizer");
    if (finalizerClassId == 0) {
      if (snapshotInfo.isHprof()) {
        return newObjectSet();
      }
      // Without a Finalizer class, candidates are objects whose only root type is OTHER and that
      // no reachable object references. Their retained set is both the result and an addition to
      // strongReachable, and roots inside it lose their flags and are dropped from gcRoots.
      Log.info("FRM: trying special roots");
      ObjectBitSet candidates = newObjectSet();
      for (GcRoot root : getGcRoots()) {
        if (root.type == RootType.OTHER) {
          candidates.mark(root.objectId);
        }
      }
      for (GcRoot root : getGcRoots()) {
        if (root.type != RootType.OTHER) {
          candidates.unmark(root.objectId);
        }
      }
      Log.info("FRM: OTHER: " + candidates.count());
      removeReferencedObjects(candidates);
      Log.info("FRM: OTHER w/o incoming refs: " + candidates.count());
      ObjectBitSet retained = retainedSetComputer.copySet(candidates);
      Log.info("FRM: with retained: " + retained.count());
      strongReachable.markAll(retained);
      Log.info("FRM: old roots: " + gcRoots.length);
      ArrayList<GcRoot> keptRoots = new ArrayList<>();
      for (GcRoot root : gcRoots) {
        int id = root.objectId;
        if (retained.contains(id)) {
          rootFlags.put(id, (byte) 0);
        } else {
          keptRoots.add(root);
        }
      }
      gcRoots = keptRoots.toArray(new GcRoot[0]);
      Log.info("FRM: new roots: " + gcRoots.length);
      return retained;
    }
    // The referents of every reachable Finalizer seed a strong closure
    // from which the Finalizer objects themselves are removed.
    ObjectBitSet finalizers = SetOps.selectInstances(reachableSet, false, finalizerClassId);
    ObjectBitSet referents = newObjectSet();
    BitSetIterator it = finalizers.iterator();
    while (it.hasNext()) {
      int finalizerId = it.next();
      int refCount = getRefCount(finalizerId);
      for (int i = 0; i < refCount; i++) {
        // isFinalizerEdge picks which reference slots of a Finalizer count as its referent.
        if (referenceKeeper.isFinalizerEdge(finalizerId, i)) {
          int ref = getReference(finalizerId, i);
          if (ref != 0) {
            referents.mark(ref);
          }
        }
      }
    }
    boolean softOverPending = Properties.getBoolean("yk.soft_over_pending", true);
    ObjectBitSet result = newObjectSet();
    Natives.fStrong(nativeHandle, referents.getHandle(), result.getHandle(), referenceKeeper.getFlags(softOverPending), referenceKeeper.classIds, referenceKeeper.refIndices);
    result.validate();
    referents.close();
    result.unmarkAll(finalizers);
    finalizers.close();
    // The result is then united with a strong closure: one computed with softOverPending when
    // yk.soft_over_pending is true (the default), otherwise strongReachable.
    if (softOverPending) {
      try (ObjectBitSet softStrong = computeStrongRoots(referenceKeeper, true)) {
        result.markAll(softStrong);
      }
    } else {
      result.markAll(strongReachable);
    }
    return result;
  }

  public int[] getRootIds() {
    return rootIds;
  }

  /**
   * With weakRefsAware and excludeWeak, the weak type bits are cleared; otherwise all bits are
   * returned.
   */
  public int getRootFlags(int id, boolean excludeWeak) {
    int flags = rootFlags.get(id) & 0xff;
    if (weakRefsAware && excludeWeak) {
      return flags & ~RootType.WEAK_MASK;
    }
    return flags;
  }

  /**
   * The object's class and label, as "java.util.HashMap 0x7f0012a8".
   */
  public String getInstanceName(int id) {
    return getClassOf(id).getName() + " " + getObjectLabel(id);
  }

  /**
   * Gives "#" with the remapped id when an idRemapper is present. Without one, it gives "#" with
   * the id when the format has no addresses or the address is 0, and "0x" with the hex address
   * otherwise.
   */
  public String getObjectLabel(int id) {
    IdRemapper idRemapper = this.idRemapper;
    if (idRemapper != null) {
      return "#" + idRemapper.map(id);
    }
    if (!hasObjectAddresses()) {
      return "#" + id;
    }
    long address = getObjectAddress(id);
    if (address == 0) {
      return "#" + id;
    }
    return "0x" + TextUtils.toHex(address);
  }

  public long getObjectAddress(int id) {
    return Natives.getOIDImpl(nativeHandle, id);
  }

  /**
   * Addresses are taken as available only for HPROF snapshots.
   */
  public boolean hasObjectAddresses() {
    return snapshotInfo.isHprof();
  }

  // numbers class loaders that share a description; a unique description gets no number
  @NotNull
  private IntKeyMap<InstanceInfo> newInstanceIndex() {
    // The index is the number of loaders with the same description seen so far, so two loaders
    // described "X" get 1 and 2. After counting, each loader whose description occurs fewer than
    // twice is marked unique, and entry 0 gets index 1 and is always unique.
    IntKeyMap<InstanceInfo> infos = new IntKeyMap<>();
    IndexedSet<String> nameCounts = new IndexedSet<>();
    if (classLoaderIds == null) Check.fail();
    classLoaderIds.forEach(id -> {
      if (!infos.containsKey(id)) {
        String name = describeClassLoader(id);
        nameCounts.addTo(name, 1);
        int index = nameCounts.get(name);
        infos.put(id, new InstanceInfo(this, id, index));
      }
      return true;
    });
    infos.put(0, new InstanceInfo(this, 0, 1));
    infos.forEachValue(info -> {
      int id = info.getObjectId();
      if (id == 0 || nameCounts.get(describeClassLoader(id)) < 2) {
        info.markUnique();
      }
    });
    return infos;
  }

  /**
   * Needs the class to have an ObjectDescriber; the result is the class name, a space, then the
   * description.
   */
  @NotNull
  private String describeClassLoader(int id) {
    ClassInfo classInfo = getClassOf(id);
    ObjectDescriber describer = classInfo.getDescriber();
    if (describer == null) Check.fail();
    return classInfo.getName() + " " + describer.describe(this, id);
  }

  @NotNull
  public ObjectSetStats getStats(@NotNull ObjectBitSet objects) {
    if (objects.isAllObjects()) {
      return resultCache.getAllStats();
    }
    if (!objects.isStrongReachable()) {
      return new ObjectSetStats(objects);
    }
    return resultCache.getStrongStats();
  }

  @Nullable
  public ClassSet getLoaderGroupSet(@NotNull ObjectBitSet objects) {
    if (objects.isAllObjects()) {
      if (allClassesCache == null) {
        allClassesCache = new ClassSet(Arrays.asList(loaderGroups));
      }
      return allClassesCache;
    }
    if (objects.isStrongReachable()) {
      if (filteredClassesCache == null) {
        filteredClassesCache = new ClassSet(collectLoaderGroups(objects));
      }
      return filteredClassesCache;
    }
    return null;
  }

  @NotNull
  public ObjectSetHistogram getHistogram(ObjectBitSet objects) {
    if (objects.isAllObjects()) {
      return resultCache.getAllHistogram();
    }
    if (!objects.isStrongReachable()) {
      return new ObjectSetHistogram(objects);
    }
    return resultCache.getStrongHistogram();
  }

  public ObjectSetAggregate<WebApplication> getWebAppAggregate(ObjectBitSet objects) {
    if (objects.isAllObjects()) {
      return resultCache.getAllWebAppAggregate();
    }
    if (objects.isStrongReachable()) {
      return resultCache.getStrongWebAppAggregate();
    }
    return new WebAppAggregate(objects);
  }

  @NotNull
  public ObjectSetBreakdown getBreakdown(ObjectBitSet objects) {
    if (objects.isAllObjects()) {
      return resultCache.getAllBreakdown();
    }
    if (!objects.isStrongReachable()) {
      return new ObjectSetBreakdown(objects);
    }
    return resultCache.getStrongBreakdown();
  }

  @NotNull
  public ReferenceKeeper getRefFilter() {
    if (referenceFilter == null) {
      referenceFilter = new ReferenceKeeper(getRootClassIds(), ReferenceIndex.of(this));
    }
    return referenceFilter;
  }

  public int getPointerSize() {
    // 8 bytes for full 64-bit pointers; every other mode counts as 4.
    return getPointerMode() == PointerMode._64_BIT_FULL ? 8 : 4;
  }

  @NotNull
  public PointerMode getPointerMode() {
    if (referenceMode == null) {
      try {
        referenceMode = detectPointerMode();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return referenceMode;
  }

  // guesses the reference size from the shallow size of an object array with enough elements
  @NotNull
  @SneakyThrows
  public PointerMode detectPointerMode() {
    // Uses the first array with at least 10 references, so the header part of its shallow size
    // counts for less. Example: 20 references and 176 bytes give 8 per reference, which means full
    // pointers; 96 bytes give 4, which means compressed. With no such array, it throws and names
    // the VM from the snapshot properties.
    for (int i = 1; i < objectCount; i++) {
      if (isArray(i)) {
        int refCount = getRefCount(i);
        if (refCount >= 10) {
          return getShallowSize(i) / refCount >= 8 ? PointerMode._64_BIT_FULL : PointerMode._64_BIT_COMPRESSED;
        }
      }
    }
    String vmName = snapshotInfo.getProperties().getProperty(Properties.JAVA_VM_NAME);
    throw new Exception("Cannot detect whether compressed oops are used: " + TextUtils.quote(vmName));
  }

  @NotNull
  public LoaderGroup[] getLoaderGroups() {
    return loaderGroups;
  }

  @NotNull
  public HashSet<LoaderGroup> collectLoaderGroups(@NotNull ObjectBitSet objects) {
    try (ObjectBitSet classes = getClassesOf(objects)) {
      HashSet<LoaderGroup> groups = new HashSet<>(classes.count());
      BitSetIterator it = classes.iterator();
      while (it.hasNext()) {
        groups.add(getClassInfo(it.next()).getLoaderGroup());
      }
      return groups;
    }
  }

  @NotNull
  public CallGraph getHeapInfo() {
    return snapshotInfo.getCallGraph();
  }

  @NotNull
  public SnapshotInfo getSnapshotInfo() {
    return snapshotInfo;
  }

  @NotNull
  public SnapshotLoadOptions getSnapshotSettings() {
    return snapshotSettings;
  }

  public boolean hasGenerations() {
    return getLastGeneration() > 0;
  }

  @NotNull
  public synchronized TableIndex getTableIndex() {
    if (tableIndex == null) {
      tableIndex = new TableIndex(this);
    }
    return tableIndex;
  }

  @NotNull
  public synchronized FrameIndex getFrameIndex() {
    if (frameIndex == null) {
      frameIndex = new FrameIndex(this);
    }
    return frameIndex;
  }

  /**
   * The ReferenceCounter is built under the lock on the first call and then reused; id indexes its
   * counts array directly.
   */
  public synchronized int getInboundReferenceCount(int id) {
    if (referenceCounter == null) {
      referenceCounter = new ReferenceCounter(this);
    }
    return referenceCounter.counts[id];
  }

  public long getAgeMs(int id) {
    // A timestamp of 0 or less means none is recorded, and the age is reported as 0.
    long timestamp = getAllocatorTimestamp(id);
    if (timestamp <= 0) {
      return 0;
    }
    return snapshotInfo.getSnapshotTime() - timestamp;
  }

  @NotNull
  public ObjectAge getObjectAge(int id) {
    return ObjectAge.of(getAgeMs(id));
  }

  @NotNull
  public WebApplication getWebAppInfo(int id) {
    return webAppHelper != null ? webAppHelper.findRootFor(id) : WebApplication.UNOWNED;
  }

  public boolean hasWebApps() {
    return webAppHelper != null && webAppHelper.hasRoots();
  }

  @NotNull
  public ChunkedMaps getChunkedMaps() {
    return new ChunkedMaps(this);
  }

  /**
   * Tries the entry class names in turn and returns the first found; the getLinkedListEntryClassId
   * and getHashtableEntryClassId methods below do the same. Each gives 0 when no name is found.
   */
  public int getHashMapEntryClassId() {
    int classId = findClassIdByName("java.util.HashMap$Entry");
    if (classId != 0) {
      return classId;
    }
    int nodeClassId = findClassIdByName("java.util.HashMap$Node");
    if (nodeClassId != 0) {
      return nodeClassId;
    }
    return findClassIdByName("java.util.HashMap$HashMapEntry");
  }

  public int getLinkedListEntryClassId() {
    int classId = findClassIdByName("java.util.LinkedList$Entry");
    if (classId != 0) {
      return classId;
    }
    int nodeClassId = findClassIdByName("java.util.LinkedList$Node");
    if (nodeClassId != 0) {
      return nodeClassId;
    }
    return findClassIdByName("java.util.LinkedList$Link");
  }

  public int getHashtableEntryClassId() {
    int classId = findClassIdByName("java.util.Hashtable$Entry");
    if (classId != 0) {
      return classId;
    }
    return findClassIdByName("java.util.Hashtable$HashtableEntry");
  }

  // drops from the set every object referenced by a reachable object
  private void removeReferencedObjects(@NotNull ObjectBitSet objects) {
    BitSetIterator it = getReachableSet().iterator();
    while (it.hasNext()) {
      int id = it.next();
      int refCount = getRefCount(id);
      for (int i = 0; i < refCount; i++) {
        int ref = getReference(id, i);
        if (ref != 0) {
          objects.unmark(ref);
        }
      }
    }
  }

  /**
   * Class id looked up by name on first use.
   */
  private final class LazyClassId {
    private final String className;
    private int classId;

    public LazyClassId(String className) {
      this.className = className;
      classId = -1;
    }

    public int resolve() {
      if (classId == -1) {
        classId = getClassIdByName(className);
      }
      return classId;
    }
  }

  /**
   * Assigns consecutive indices to keys in the order they are first seen.
   */
  public static class Indexer<G extends AggregateKey> {
    private final IndexedSet<G> indices = new IndexedSet<>();
    private int nextIndex;

    public synchronized int indexOf(@NotNull G key) {
      if (!indices.containsKey(key)) {
        int index = nextIndex++;
        indices.put(key, index);
        return index;
      }
      return indices.get(key);
    }
  }

  /**
   * Thrown by the constructor when the native dominator computation fails; the message gives the
   * workaround for the current yk.dom mode.
   */
  public static class DominatorComputationException extends SnapshotException {
    public DominatorComputationException(@NotNull String message, @NotNull Throwable cause) {
      super(message, cause);
    }
  }

}
