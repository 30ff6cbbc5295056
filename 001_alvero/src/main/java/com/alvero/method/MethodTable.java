/*
 * Holds the resolved MethodInfo entries of an IndexedTable, keyed by protocol index. Raw
 * MethodRecord values arrive from MethodRecordProto messages through readRecord, or directly
 * through addMethodRecord. Each is resolved against the table's StringResolver, ConstantPool and
 * MethodFilter into a MethodInfo. writeRecord goes the other way, from the stored raw record back
 * to a message. The copy constructor starts from another table's entries and re-resolves them only
 * when the constant pool key or the filter differs.
 */
package com.alvero.method;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.protocol.generated.MethodRecordProto;
import com.alvero.protocol.generated.MethodTableProto;
import com.alvero.ui.MethodFilter;
import com.alvero.util.TextUtils;

public final class MethodTable extends IndexedTable {

    @NotNull
    private final StringResolver strings;

    @NotNull
    private final MethodFilter methodFilter;

    @NotNull
    private final com.alvero.model.ConstantPool constantPool;

    /**
     * Shared signature for methods whose parameter string is empty or "()". It is built against
     * ConstantPool.DEFAULT, not against the table's own pool.
     */
    private final com.alvero.model.MethodSignature emptySignature =
            com.alvero.model.MethodSignature.of(com.alvero.model.ConstantPool.DEFAULT, "()");

    public MethodTable(@NotNull StringResolver strings, @NotNull MethodFilter methodFilter,
                       @NotNull com.alvero.model.ConstantPool constantPool) {
        super(MethodTableProto.getDefaultInstance());
        if (strings == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (methodFilter == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (constantPool == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        this.strings = strings;
        this.methodFilter = methodFilter;
        this.constantPool = constantPool;
    }

    /**
     * Constructs an instance of MethodTable based on another given MethodTable.
     * Resolved results may differ since now we have different binding to string resolver, method filter and constant pool.
     */
    public MethodTable(@NotNull MethodTable methodTable, @NotNull StringResolver strings,
                       @NotNull MethodFilter methodFilter, @NotNull com.alvero.model.ConstantPool constantPool) {
        super(methodTable);
        if (methodTable == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (strings == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (methodFilter == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        if (constantPool == null) {
            throw new IllegalArgumentException("Parameter 4 must not be null");
        }
        this.strings = strings;
        this.methodFilter = methodFilter;
        this.constantPool = constantPool;

        // The source table's entries were resolved with its own pool and filter. When either
        // differs, each entry is rebuilt from its raw record, so names, signatures and enabled
        // follow the new bindings. When key and filter are equal, the copied entries are kept as
        // they are.
        if (!methodTable.constantPool.getKey().equals(this.constantPool.getKey())
                || !methodTable.methodFilter.equals(this.methodFilter)) {
            // Recalculate on change of constant pool or method filter:
            forEach((index, methodInfo) -> addMethodRecord(index, methodInfo.getRecord()));
        }
    }

    /**
     * Parse record records DTO from protocol and add resolved methods with index from header.
     */
    void addRecord(int index, @NotNull MethodRecordProto.Builder record) {
        if (record == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        addMethodRecord(index, new MethodRecord(
                record.getMethodName(), record.getParameters(), record.getClassName(), record.getReturnType(),
                record.getSourceName(), record.getMask()));
    }

    /**
     * This method can be used to add/replace record explicitly bypassing protocol.
     */
    public void addMethodRecord(int index, @NotNull MethodRecord methodRecord) {
        if (methodRecord == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // Every string is looked up by its index in the string table. Parameters and source name
        // go through get with a cast to String, the other fields through getString.
        String className = strings.getString(methodRecord.className);
        com.alvero.types.ClassRef declaringClass = com.alvero.types.ClassRef.of(constantPool, className);
        String parameters = (String) strings.get(methodRecord.parameters);
        // Raw parameter descriptors become fully qualified readable text, which drops the return
        // type. The return type is resolved separately below from its own index.
        com.alvero.model.MethodSignature signature = TextUtils.isEmpty(parameters) || "()".equals(parameters)
                ? emptySignature
                : com.alvero.model.MethodSignature.of(constantPool, MethodInfo.toReadableParams(parameters, true));
        com.alvero.types.ClassRef returnType =
                com.alvero.types.ClassRef.of(constantPool, strings.getString(methodRecord.returnType));
        // The name resolver receives the class name, the raw method name and the signature text,
        // so the stored name may differ from the raw string.
        com.alvero.method.MethodRef.Named method = com.alvero.method.MethodRef.of(constantPool, declaringClass, signature,
                constantPool.getNameResolver().resolve(className, strings.getString(methodRecord.methodName),
                        signature.getText()));

        // enabled is fixed at resolution time. That is why a changed filter needs the rebuild in
        // the copy constructor.
        boolean enabled = methodFilter.accepts(declaringClass.getClassName(), method.getName(), signature.getText());
        addMethod(index, new MethodInfo(index, methodRecord, declaringClass, method, signature, returnType,
                constantPool.resolveSourceName((String) strings.get(methodRecord.sourceName),
                        declaringClass.getClassName()), enabled));
    }

    /**
     * Allocate index in table with possible collisions. Allocation technique:
     * index 0 is reserved
     * index is max(maxTableIndex, 1)
     * Index registered with EMPTY(NULL) value inside table.
     * Using this index caller may add methods to serve some virtual nodes.
     *
     * @return new index
     */
    public int allocateMethodIndex() {
        // Index 0 is never returned: when getMaxIndex is 0, the result is 1. The slot is
        // registered with a null entry, and callers place their own method there later.
        int newIndex = Math.max(getMaxIndex(), 1);
        addMethod(newIndex, null);
        return newIndex;
    }

    /**
     * Complement of addRecord
     * @return method record from protocol for given method info and index (rebuild method record from {@link MethodInfo#getRecord()})
     */
    @Nullable2
    public MethodRecordProto toRecord(int index, @NotNull MethodRecordProto.Builder builder) {
        if (builder == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // With no MethodInfo at index, the method returns null instead of a message.
        MethodInfo methodInfo = (MethodInfo) get(index);
        if (methodInfo == null) {
            return null;
        }
        MethodRecord r = methodInfo.getRecord();
        // Writes back the raw string-table indexes and the mask, not resolved text, so addRecord
        // on the result rebuilds an equal MethodRecord.
        return builder
                .setClassName(r.className)
                .setMethodName(r.methodName)
                .setParameters(r.parameters)
                .setReturnType(r.returnType)
                .setSourceName(r.sourceName)
                .setMask(r.mask)
                .build();
    }

    @Override
    void readRecord(int tableIndex, @NotNull GeneratedMessage.Builder builder) {
        if (builder == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // The builder must be a MethodRecordProto.Builder, or the cast throws ClassCastException.
        addRecord(tableIndex, (MethodRecordProto.Builder) builder);
    }

    @Nullable2
    @Override
    public Message writeRecord(int tableIndex, @NotNull GeneratedMessage.Builder builder) {
        if (builder == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // Returns null for indexes that hold no MethodInfo, as toRecord does.
        return toRecord(tableIndex, (MethodRecordProto.Builder) builder);
    }
}
