/*
 * Takes heap dumps of the running JVM through the HotSpot diagnostic MXBean and opens them with
 * `AppModel` to check `HeapSnapshot` queries. The small nested classes are kept reachable through
 * static fields, so their instances can be found in a dump by class. `dumpLiveHeap` writes one
 * dump of reachable objects only, which most tests share. One test writes a full dump that keeps
 * unreachable objects. `instance` locates an object by its class and requires that class to have
 * exactly one instance in the dump.
 */
package com.alvero.g.allocation;

import com.alvero.g.d.reference.HeapLookups;
import com.alvero.method.AppModel;
import com.alvero.method.LoadWarnings;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.ui.FilterManager;
import com.alvero.util.SnapshotException;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.management.HotSpotDiagnosticMXBean;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HeapSnapshotTest {
  /**
   * Three instances are kept in `items`, which is why the class count below is 3.
   */
  static final class Item {
  }

  /**
   * Holder reaches `Held`, which reaches a `long[100]`; this chain drives the dominator and
   * retained-size checks.
   */
  static final class Holder {
    final String name = "holder \u00e9\u4e2d";
    Object held = new Held();
  }

  static final class Held {
    /**
     * 100 longs of 8 bytes each give a shallow size of at least 800 bytes, which one test asserts.
     */
    final long[] data = new long[100];
  }

  /**
   * An instance is created and dropped at once, so it exists only in a dump that keeps unreachable
   * objects.
   */
  static final class Garbage {
  }

  static final class Cached {
  }

  static final List<Item> items = new ArrayList<>();
  static Holder holder;
  static SoftReference<Cached> softlyHeld;

  @TempDir
  static Path dir;
  static File liveFile;
  static HeapSnapshot live;

  /**
   * With `live` true the dump holds only reachable objects; with false it keeps unreachable ones
   * as well.
   */
  static File dump(String name, boolean live) throws Exception {
    File file = dir.resolve(name).toFile();
    ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getPath(), live);
    return file;
  }

  /**
   * Each call opens the file anew, asserts it was recognised as an hprof dump, and returns its
   * heap snapshot.
   */
  static HeapSnapshot open(File file) {
    AppModel model = new AppModel(new FilterManager(), file, new LoadWarnings(), SnapshotLoadOptions.defaults());
    assertTrue(model.isHprof());
    return model.getHeapSnapshot();
  }

  /**
   * Fails the test unless the class has exactly one instance in the dump, then returns that
   * object's id.
   */
  static int instance(HeapSnapshot heap, Class<?> type) {
    ObjectBitSet instances = SetOps.selectInstances(heap.getAllObjectsSet(), false, heap.getClassIdByName(type.getName()));
    assertEquals(1, instances.count());
    return instances.first();
  }

  @BeforeAll
  static void dumpLiveHeap() throws Exception {
    for (int i = 0; i < 3; i++) items.add(new Item());
    holder = new Holder();
    // The dump is taken after the objects exist, so the static roots hold them in it.
    liveFile = dump("live.hprof", true);
    live = open(liveFile);
  }

  @Test
  void classIsFoundByNameWithItsInstances() {
    int itemClass = live.getClassIdByName(Item.class.getName());
    assertEquals(3, live.getClassTotal(itemClass));
    // A slash-separated name, once normalized, must resolve to the same class id as the dotted
    // name.
    assertEquals(itemClass, live.findClassIdByName(ClassNames.normalize(Item.class.getName().replace('.', '/'))));
    assertEquals("long[]", live.getClassInfo(live.getClassIdByName(ClassNames.normalize("[J"))).getName());
    // An unknown class gives 0 from `findClassIdByName`, while `getClassIdByName` throws.
    assertEquals(0, live.findClassIdByName("no.such.Class"));
    assertThrows(SnapshotException.class, () -> live.getClassIdByName("no.such.Class"));
  }

  @Test
  void stringValueReadsBack() throws Exception {
    int name = HeapLookups.findFieldInObject(live, instance(live, Holder.class), "name");
    assertTrue(live.isString(name));
    assertEquals(holder.name, live.readStringValue(name, true));
    assertEquals(holder.name.length(), live.getTextLength(name));
    // Reads the first 6 characters as a slice of the string's value.
    assertEquals("holder", live.readStringSlice(name, 0, 6, false));
  }

  @Test
  void objectHeldOnlyThroughAnotherIsDominatedByIt() throws Exception {
    int holderId = instance(live, Holder.class);
    int held = HeapLookups.findFieldInObject(live, holderId, "held");
    int data = HeapLookups.findFieldInObject(live, held, "data");
    assertEquals(holderId, live.getDominator(held));
    assertEquals(held, live.getDominator(data));
    assertEquals(100, live.getArrayLength(data, 0));
    long all = live.getShallowSize(holderId) + live.getShallowSize(held) + live.getShallowSize(data);
    assertTrue(live.getShallowSize(data) >= 800);
    // Holder's retained size must equal exactly the summed shallow sizes of the three chain
    // objects.
    assertEquals(all, live.getRetainedSize(holderId));
    assertEquals(Reachability.STRONG, live.getReachability(held));
    // The set is closed by try-with-resources; the retained size of a set holding only `holderId`
    // must match that object's retained size.
    try (ObjectBitSet set = live.newObjectSet()) {
      set.mark(holderId);
      assertEquals(all, live.getRetainedSetComputer().sizeOfSet(set));
    }
    // Dominator data is written to a sidecar file beside the dump, and reopening the same dump
    // must give the same dominator.
    assertTrue(DominatorInput.sidecar(liveFile).isFile());
    assertEquals(holderId, open(liveFile).getDominator(held));
  }

  @Test
  void objectNoLongerReferencedIsUnreachableAndOneHeldSoftlyIsNotPendingFinalization() throws Exception {
    new Garbage();
    softlyHeld = new SoftReference<>(new Cached());
    // The full dump keeps the dropped Garbage instance, which the live dump would omit.
    HeapSnapshot heap = open(dump("all.hprof", false));
    int garbage = instance(heap, Garbage.class);
    assertEquals(Reachability.UNREACHABLE, heap.getReachability(garbage));
    assertEquals(Reachability.WEAK_OR_SOFT, heap.getReachability(instance(heap, Cached.class)));
    // An unreachable object has no dominator, reported as 0.
    assertEquals(0, heap.getDominator(garbage));
    assertTrue(heap.getUnreachableSet().contains(garbage));
    assertEquals(Reachability.STRONG, heap.getReachability(instance(heap, Holder.class)));
  }

  @Test
  void damagedDumpIsRefused() throws Exception {
    File file = liveFile;
    File cut = dir.resolve("cut.hprof").toFile();
    byte[] bytes = Files.readAllBytes(file.toPath());
    // Keeps only the first half of the live dump's bytes, so the file ends partway through its
    // records and opening it must throw.
    Files.write(cut.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
    assertThrows(SnapshotException.class, () -> open(cut));
  }
}
