/*
 * Reads Java-level values out of a parsed heap snapshot by resolving class and field names to
 * reference slots. Static fields are read from the class object at slot 5 plus the static field
 * index, and instance fields at slot 1 plus the instance field index. The private helpers throw on
 * a missing class or field; public entry points either let that escape or turn it into null, 0 or
 * a default. readSystemProperties walks a Properties object and its defaults chain into a map,
 * getSerialFieldNames lists names from serialPersistentFields, and readStringField reads one
 * string field.
 */
package com.alvero.g.d.reference;

import primitive.collections.LongIntMap;
import collections.primitive.IntIntMap;
import primitive.collections.IntList;

import com.alvero.util.TextUtils;
import com.alvero.method.heap.containers.MapEntryIterator;
import com.alvero.method.heap.containers.MapType;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.g.allocation.ClassInfo;
import com.alvero.g.allocation.SetOps;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.util.logging.Log;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import collections.primitive.IntBitSet;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class HeapLookups {

    private HeapLookups() {
    }

    @SneakyThrows
    public static HashMap<String, String> readSystemProperties(HeapSnapshot heap) {
        int vectorId;
        try {
            vectorId = findStaticFieldRef(heap, "java.lang.System", "props");
        } catch (Exception e) {
            vectorId = findStaticFieldRef(heap, "java.lang.System", "systemProperties");
            if (vectorId == 0) {
                throw new Exception();
            }
        }

        if (vectorId == 0) {
            throw new Exception();
        } else {
            HashMap<String, String> resultMap = new HashMap();
            // Records each Properties object already read, so a defaults chain that loops back
            // ends instead of recursing without end.
            IntBitSet visitedSet = new IntBitSet();
            readPropertiesInto(heap, vectorId, resultMap, visitedSet);
            return resultMap;
        }
    }

    private static void readPropertiesInto(HeapSnapshot heap, int vectorId, HashMap<String, String> propertyMap, IntBitSet visitedSet) {
        visitedSet.add(vectorId);

        int val = 0;
        // A missing Properties class or defaults field is swallowed, leaving val at 0 so that only
        // this object's own entries are read.
        try {
            val = findNestedFieldRef(heap, vectorId, "java.util.Properties", "defaults");
        } catch (Exception e) {

        }

        // defaults are read first so that the object's own entries override them
        if (val != 0 && !visitedSet.contains(val)) {
            readPropertiesInto(heap, val, propertyMap, visitedSet);
        }

        // Entries are enumerated through the map container type of the object's class; a null type
        // is treated as a broken invariant.
        MapType arrayGroup = (MapType) heap.getClassOf(vectorId).getContainerType();
        if (arrayGroup == null) {
            Assertions.fail();
        }

        MapEntryIterator key = arrayGroup.entries(heap, vectorId);

        while (true) {
            while (key.hasNext()) {
                int keyAddr = key.nextKey();
                int valAddr = key.next();
                // A 0 address becomes null without reading, and a null key is logged and skipped.
                String keyValue = keyAddr != 0 ? heap.readStringValue(keyAddr, true) : null;
                if (keyValue == null) {
                    Log.warn("system properties: null key: " + keyAddr + " -> " + valAddr);
                } else {
                    String valueValue = valAddr != 0 ? heap.readStringValue(valAddr, true) : null;
                    // An unreadable value removes the key, which also drops a value inherited from
                    // defaults. For example, if defaults hold a=1 and this object has a with an
                    // unreadable value, the result has no a.
                    if (valueValue == null) {
                        Log.warn("system properties: null value: " + keyAddr + " \"" + keyValue + "\" -> " + valAddr);
                        propertyMap.remove(keyValue);
                    } else {
                        propertyMap.put(keyValue, valueValue);
                    }
                }
            }

            return;
        }
    }

    /**
     * Returns names in array order, skipping null elements, 0 names and names that read as null;
     * for example, [f1, 0, f2] gives two names. Returns null if serialPersistentFields is missing
     * or 0, or if any element's name field cannot be resolved. classId must have class info.
     */
    public static String[] getSerialFieldNames(@NotNull HeapSnapshot heap, int classId) {
        if (heap.getClassInfo(classId) == null) {
            Assertions.fail();
        }

        int serialFieldsAddr;
        try {
            // serialPersistentFields is looked up among the class's static fields through
            // findInstanceFieldRef.
            serialFieldsAddr = findInstanceFieldRef(heap, classId, "serialPersistentFields");
            if (serialFieldsAddr == 0) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        ArrayList<String> nameList = new ArrayList();
        int[] fieldObjects = collectArrayRefs(heap, serialFieldsAddr);
        int fieldCount = fieldObjects.length;

        for (int pos = 0; pos < fieldCount; ++pos) {
            int fieldObj = fieldObjects[pos];
            if (fieldObj != 0) {
                int nameAddr;
                try {
                    // The name slot is resolved against ObjectStreamField's declared layout, not
                    // against fieldObj's own class.
                    nameAddr = findNestedFieldRef(heap, fieldObj, "java.io.ObjectStreamField", "name");
                } catch (Exception e) {
                    return null;
                }

                if (nameAddr != 0) {
                    String fieldName = heap.readStringValue(nameAddr, true);
                    if (fieldName != null) {
                        nameList.add(fieldName);
                    }
                }
            }
        }

        return nameList.toArray(new String[0]);
    }

    /**
     * Gives the object held in HashSet.PRESENT, or 0 when the class, the field or its value is
     * absent.
     */
    public static int findHashSetPresent(HeapSnapshot heap) {
        try {
            return findStaticFieldRef(heap, HashSet.class.getName(), "PRESENT");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Resolves the class by name, then reads one of its static fields; throws when no class id
     * matches.
     */
    @SneakyThrows
    private static int findStaticFieldRef(HeapSnapshot heap, String className, String fieldName) {
        int classId = heap.findClassIdByName(className);
        if (classId == 0) {
            throw new Exception();
        } else {
            return findInstanceFieldRef(heap, classId, fieldName);
        }
    }

    /**
     * Treats objectId as a class id: it needs class info for it, takes a static field index, and
     * reads slot 5 + index. For example, static index 2 is slot 7, the same numbering
     * ReferenceKeeper uses for unfinalizedOffset.
     */
    @SneakyThrows
    private static int findInstanceFieldRef(HeapSnapshot heap, int objectId, String fieldName) {
        ClassInfo classInfo = heap.getClassInfo(objectId);
        if (classInfo == null) {
            throw new Exception();
        } else {
            int fieldIndex = classInfo.findStaticFieldIndex(fieldName);
            if (fieldIndex < 0) {
                throw new Exception();
            } else {
                return heap.getReference(objectId, 5 + fieldIndex);
            }
        }
    }

    /**
     * The index comes from the class named className, not from objectId's own class, so objectId
     * is expected to hold that class's instance fields at the same indices. Index i is read at
     * slot 1 + i. Throws if the class, its info or the field is missing.
     */
    @SneakyThrows
    public static int findNestedFieldRef(HeapSnapshot heap, int objectId, String className, String fieldName) {
        int ns = heap.findClassIdByName(className);
        if (ns == 0) {
            throw new Exception();
        } else {
            ClassInfo classInfo = heap.getClassInfo(ns);
            if (classInfo == null) {
                throw new Exception();
            } else {
                int fieldIndex = classInfo.getInstanceFieldIndex(fieldName);
                if (fieldIndex < 0) {
                    throw new Exception();
                } else {
                    return heap.getReference(objectId, 1 + fieldIndex);
                }
            }
        }
    }

    /**
     * Uses the same slot rule as findNestedFieldRef (slot 1 + instance field index), but takes the
     * index from objId's actual class.
     */
    @SneakyThrows
    public static int findFieldInObject(HeapSnapshot heap, int objId, String fieldName) {
        ClassInfo classInfo = heap.getClassOf(objId);
        if (classInfo == null) {
            throw new Exception();
        } else {
            int fieldIndex = classInfo.getInstanceFieldIndex(fieldName);
            if (fieldIndex < 0) {
                throw new Exception();
            } else {
                return heap.getReference(objId, 1 + fieldIndex);
            }
        }
    }

    /**
     * A failed lookup, a 0 reference or a string that TextUtils.isEmpty accepts all yield
     * defaultValue; target is passed unchanged to readStringValue.
     */
    @Nullable
    public static String readStringField(@NotNull HeapSnapshot heap, int objId, @NotNull String fieldName, @Nullable String defaultValue, boolean target) {
        try {
            int stringRef = findFieldInObject(heap, objId, fieldName);
            if (stringRef == 0) {
                return defaultValue;
            } else {
                String value = heap.readStringValue(stringRef, target);
                return !TextUtils.isEmpty(value) ? value : defaultValue;
            }
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static void fillHandleMap(@NotNull HeapSnapshot heap, @NotNull IntIntMap handleMap, @NotNull LongIntMap idMap) {
        Assertions.fail();
        int classId = heap.findClassIdByName("AlveRo.Probes.ObjectMap<System.Object,System.Int32>/TrackedObjectReference");
        if (classId == 0) {
            return;
        }
        ClassInfo classInfo = heap.getClassInfo(classId);

        int myHandleOffset = classInfo.findFieldIndex("myHandle");
        int myObjectIdOffset = classInfo.findFieldIndex("myObjectID");
        if (myHandleOffset == -1 || myObjectIdOffset == -1) {
            return;
        }

        BitSetIterator refs = SetOps.selectInstances(heap.getAllObjectsSet(), false, classId).iterator();

        while (refs.hasNext()) {
            // Each tracked reference contributes objectId -> handle id, where the raw myHandle
            // value is translated through idMap. Pairs with 0 on either side, and entries whose
            // reads throw, are skipped.
            try {
                int refId = refs.next();
                int objectId = (int) heap.readFieldValue(refId, myObjectIdOffset);
                int handleId = idMap.get(heap.readFieldValue(refId, myHandleOffset));
                if (objectId != 0 && handleId != 0) {
                    handleMap.put(objectId, handleId);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Collects an array's non-null references from slot 1 up to getRefCount - 1, so slot 0 is
     * never included and the result can be shorter than the array.
     */
    private static int[] collectArrayRefs(HeapSnapshot heap, int arrayId) {
        IntList collector = new IntList();
        int count = heap.getRefCount(arrayId);

        for (int idx = 1; idx < count; ++idx) {
            int ref = heap.getReference(arrayId, idx);
            if (ref != 0) {
                collector.add(ref);
            }
        }

        return collector.toArray();
    }
}
