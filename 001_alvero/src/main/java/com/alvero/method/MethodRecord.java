package com.alvero.method;

/**
 * DTO with descriptor of method, contains indexes in string table that identify:
 * <ul>
 *     <li>- class where method is declared</li>
 *     <li>- method signature and return type datatypes</li>
 *     <li>- method name</li>
 *     <li>- and any other flags</li>
 * </ul>
 * All data from this record should be used to uniquely identify and characterize method.
 * This DTO is read from protocol and transform into {@link MethodInfo} during processing.
 */
public class MethodRecord {
    /**
     * Every field except mask is an index into the string table that MethodTable resolves.
     */
    public final int methodName; // Names must match fields in {@link com.alvero.protocol.generated.MethodRecordProto} !!!
    public final int parameters;
    public final int className;
    public final int returnType;
    public final int sourceName;
    /**
     * Holds the MethodInfo flag bits, such as NATIVE and NON_JAVA.
     */
    public final int mask;

    /**
     * All indexes and the mask are 0.
     */
    public MethodRecord() {
        this(0, 0, 0, 0, 0, 0);
    }

    public MethodRecord(int methodName, int parameters, int className, int returnType, int sourceName, int mask) {
        this.methodName = methodName;
        this.parameters = parameters;
        this.className = className;
        this.returnType = returnType;
        this.sourceName = sourceName;
        this.mask = mask;
    }
}
