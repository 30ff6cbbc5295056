package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.allocation.describe.ObjectDescriber;
import com.alvero.method.heap.containers.ContainerType;
import com.alvero.model.ConstantPool;
import com.alvero.model.FieldInfo;
import com.alvero.types.ClassRef;

import java.util.ArrayList;

/**
 * A class of a heap snapshot. Its instance fields are split in two index spaces: the primitive
 * fields, read from the file at {@link #getFieldOffset} from the object's data position, and the
 * reference fields, whose values are reference slots {@code 1 + index}. Static fields have one index
 * space; static {@code i} is reference slot {@code 5 + i} of the class object (0 for a primitive
 * static) and its value is read at {@link #getStaticFieldOffset} from the class's data position.
 */
public final class ClassInfo {
  /**
   * Bytes of an instance's field data in the file.
   */
  public final int instanceSize;
  @NotNull
  private final String name;
  private final int superclassId;
  private final char elementType;
  @NotNull
  private final String[] fieldNames;
  @NotNull
  private final char[] fieldTypes;
  @NotNull
  private final int[] fieldOffsets;
  @NotNull
  private final String[] referenceFieldNames;
  @NotNull
  private final FieldInfo[] staticFields;
  @NotNull
  private final char[] staticTypes;
  @NotNull
  private final int[] staticOffsets;
  @NotNull
  private final LoaderGroup loaderGroup;
  @Nullable
  private final ContainerType containerType;
  int instanceCount;

  /**
   * @param fieldNames  the instance fields in the order of the data, 'L' for references
   * @param staticNames the static fields in the order of the data
   */
  public ClassInfo(@NotNull String name, int superclassId, char elementType, @NotNull String[] fieldNames, @NotNull char[] fieldTypes,
                   @NotNull String[] staticNames, @NotNull char[] staticTypes, @NotNull TypeSizes sizes,
                   @NotNull LoaderGroup loaderGroup, @Nullable ContainerType containerType) {
    this.name = name;
    this.superclassId = superclassId;
    this.elementType = elementType;
    this.loaderGroup = loaderGroup;
    this.containerType = containerType;
    ArrayList<String> primitiveNames = new ArrayList<>();
    ArrayList<String> referenceNames = new ArrayList<>();
    StringBuilder primitiveTypes = new StringBuilder();
    int[] offsets = new int[fieldNames.length];
    int offset = 0;
    for (int i = 0; i < fieldNames.length; i++) {
      if (fieldTypes[i] == 'L') {
        referenceNames.add(fieldNames[i]);
      } else {
        offsets[primitiveNames.size()] = offset;
        primitiveNames.add(fieldNames[i]);
        primitiveTypes.append(fieldTypes[i]);
      }
      offset += sizes.getSize(fieldTypes[i]);
    }
    instanceSize = offset;
    this.fieldNames = primitiveNames.toArray(new String[0]);
    this.fieldTypes = primitiveTypes.toString().toCharArray();
    fieldOffsets = java.util.Arrays.copyOf(offsets, primitiveNames.size());
    referenceFieldNames = referenceNames.toArray(new String[0]);

    staticFields = new FieldInfo[staticNames.length];
    staticOffsets = new int[staticNames.length];
    this.staticTypes = staticTypes;
    int idSize = sizes.getSize('L');
    offset = 0;
    for (int i = 0; i < staticNames.length; i++) {
      staticFields[i] = new FieldInfo(staticNames[i]);
      staticOffsets[i] = offset + idSize + 1;
      offset += idSize + 1 + sizes.getSize(staticTypes[i]);
    }
  }

  @NotNull
  public String getName() {
    return name;
  }

  /**
   * The name without the package: "Map$Entry" for "java.util.Map$Entry".
   */
  @NotNull
  public String getShortName() {
    return name.substring(name.lastIndexOf('.') + 1);
  }

  public int getSuperclassId() {
    return superclassId;
  }

  public int getInstanceCount() {
    return instanceCount;
  }

  public int getFieldCount() {
    return fieldNames.length;
  }

  public int getReferenceFieldCount() {
    return referenceFieldNames.length;
  }

  /**
   * The index of the primitive instance field, or -1.
   */
  public int findFieldIndex(@NotNull String fieldName) {
    return indexOf(fieldNames, fieldName);
  }

  /**
   * The index of the reference instance field, or -1.
   */
  public int getInstanceFieldIndex(@NotNull String fieldName) {
    return indexOf(referenceFieldNames, fieldName);
  }

  /**
   * The index of the static field, or -1.
   */
  public int findStaticFieldIndex(@NotNull String fieldName) {
    for (int i = 0; i < staticFields.length; i++) {
      if (staticFields[i].getName().equals(fieldName)) return i;
    }
    return -1;
  }

  private static int indexOf(@NotNull String[] names, @NotNull String fieldName) {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals(fieldName)) return i;
    }
    return -1;
  }

  @NotNull
  public String getFieldName(int index) {
    return fieldNames[index];
  }

  @NotNull
  public String getReferenceFieldName(int index) {
    return referenceFieldNames[index];
  }

  public char getFieldType(int index) {
    return fieldTypes[index];
  }

  public int getFieldOffset(int index) {
    return fieldOffsets[index];
  }

  public int getStaticFieldCount() {
    return staticFields.length;
  }

  @NotNull
  public FieldInfo getStaticField(int index) {
    return staticFields[index];
  }

  public char getStaticFieldType(int index) {
    return staticTypes[index];
  }

  public int getStaticFieldOffset(int index) {
    return staticOffsets[index];
  }

  /**
   * The element type of an array class, 0 for other classes.
   */
  public char getElementType() {
    return elementType;
  }

  public boolean isPrimitiveArray() {
    return elementType != 0 && elementType != 'L';
  }

  public boolean isByteArray() {
    return elementType == 'B';
  }

  @NotNull
  public ObjectDescriber getDescriber() {
    return ObjectDescriber.DEFAULT;
  }

  /**
   * How the instances hold their elements, or null if they are no container.
   */
  @Nullable
  public ContainerType getContainerType() {
    return containerType;
  }

  @NotNull
  public ClassRef getClassRef() {
    return ClassRef.of(ConstantPool.DEFAULT, name);
  }

  @NotNull
  public LoaderGroup getLoaderGroup() {
    return loaderGroup;
  }
}
