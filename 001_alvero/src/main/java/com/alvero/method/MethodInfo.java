/*
 * Turns one method's descriptor into an object that can be compared and printed. The constructor
 * takes an id, the raw MethodRecord, and class, name, signature and return-type references that
 * are already resolved. It derives the name-based markers (access, special, constructor, own) once
 * and stores them. Bit flags are read on demand from the record's mask, and the source line bounds
 * stay -1 until they are set. The blocking-call check is cached after its first run. Static
 * helpers turn JVM type descriptors into readable Java type names, and the print methods write a
 * source location or a method name through a HyperlinkHandler.
 */
package com.alvero.method;

import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.help.Colors;
import com.alvero.ui.HyperlinkHandler;
import com.alvero.help.Spacing;
import com.alvero.ae.calltree.TreeNode2;
import com.alvero.util.FlagSet;
import com.alvero.util.TextUtils;
import com.alvero.util.logging.Log;

import java.util.Objects;

/**
 * Describes a method of a loaded class, resolved from a {@link MethodRecord}.
 */
public final class MethodInfo implements TreeNode2 {

    /**
     * Shared zero-length array for wherever an empty result of this type is needed.
     */
    @NotNull
    public static final MethodInfo[] EMPTY_ARRAY = new MethodInfo[0];

    /**
     * Label that printLocationWithSeparators prints in place of a file name when only a line
     * number is known, giving text like Line:12.
     */
    public static final String LINE_LABEL = "Line";

    /**
     * Each flag owns a distinct bit of the int mask taken from the record. The accessors below
     * test that bit in getMask(), so a flag is set only when the record's mask carries that same
     * bit.
     */
    public static final FlagSet.Flag INTERNAL = new FlagSet.Flag("Internal", 1L);
    public static final FlagSet.Flag NON_JAVA = new FlagSet.Flag("NonJava", 2L);
    public static final FlagSet.Flag WALL_TIME = new FlagSet.Flag("WallTime", 4L);
    public static final FlagSet.Flag NOT_INSTRUMENTED = new FlagSet.Flag("NotInstrumented", 8L);
    public static final FlagSet.Flag NEVER_FILTER = new FlagSet.Flag("NeverFilter", 16L);
    public static final FlagSet.Flag INSTRUMENTED_FOR_TRACING =
            new FlagSet.Flag("InstrumentedForTracing", 128L);
    public static final FlagSet.Flag ALWAYS_WALL_TIME = new FlagSet.Flag("AlwaysWallTime", 256L);
    public static final FlagSet.Flag EXCLUDED_BY_ADAPTIVE_TRACING =
            new FlagSet.Flag("ExcludedByAdaptiveTracing", 512L);
    public static final FlagSet.Flag NATIVE = new FlagSet.Flag("Native", 2048L);
    private static final FlagSet.Flag NEVER_EXCLUDE_BY_ADAPTIVE_TRACING =
            new FlagSet.Flag("NeverExcludeByAdaptiveTracing", 4096L);
    private static final FlagSet.Flag SHOULD_INLINE_RESULT_CALCULATED =
            new FlagSet.Flag("ShouldInlineResultCalculated", 8192L);
    private static final FlagSet.Flag SHOULD_INLINE = new FlagSet.Flag("ShouldInline", 16384L);

    /**
     * Groups all twelve flags declared above into one FlagSet, including the three private ones.
     */
    public static final FlagSet ALL_FLAGS = new FlagSet(
            INTERNAL, NON_JAVA, WALL_TIME, NOT_INSTRUMENTED, NEVER_FILTER, INSTRUMENTED_FOR_TRACING, ALWAYS_WALL_TIME,
            EXCLUDED_BY_ADAPTIVE_TRACING, NATIVE, NEVER_EXCLUDE_BY_ADAPTIVE_TRACING, SHOULD_INLINE_RESULT_CALCULATED,
            SHOULD_INLINE);

    /**
     * Index under which MethodTable stored this method. It takes no part in equals or hashCode.
     */
    private final int methodId;

    /**
     * Raw string-table indexes and mask that this object was resolved from. getMask reads the
     * flags from it, and MethodTable.toRecord writes it back unchanged.
     */
    @NotNull
    private final MethodRecord record;

    @NotNull
    private final com.alvero.types.ClassRef declaringClass;

    @NotNull
    private final com.alvero.method.MethodRef.Named method;

    @NotNull
    private final com.alvero.model.MethodSignature signature;

    @NotNull
    private final com.alvero.types.ClassRef returnType;

    /**
     * Passed through TextUtils.emptyToNull in the constructor. Null here suppresses the file part
     * of printed locations and is compared with Objects.equals in equals.
     */
    @Nullable2
    private final String sourceName;

    /**
     * Null until isBlockingCall first runs, then holds its answer, so the chain of class and name
     * comparisons runs at most once per answer stored.
     */
    @Nullable2
    private Boolean blockingCache;

    /**
     * Both bounds start at -1, meaning unknown. When scanning frames, AllocationMarker replaces a
     * -1 first line with 1 and a -1 last line with the graph's frame count minus one.
     */
    private int firstLine;
    private int lastLine;

    /**
     * Fixed in the constructor from the name prefix alone; see isAccessMethod.
     */
    private final boolean accessMethod;

    /**
     * True only for the two sentinel names tested in the constructor. For these,
     * AllocationMarker.describeAllocation prints the bare name.
     */
    public final boolean special;

    /**
     * Most probably super constructor or other fake constructor.
     */
    public final boolean constructor;

    /**
     * True for the name <<own>>. AllocationMarker.describeAllocation then reports a source line
     * instead of a method.
     */
    public final boolean own;

    /**
     * Result of the table's MethodFilter at the time of resolution. MethodTable rebuilds instances
     * when the filter changes, which is how this value gets recomputed.
     */
    public final boolean enabled;

    public MethodInfo(int methodId, @NotNull MethodRecord record, @NotNull com.alvero.types.ClassRef declaringClass,
                      @NotNull com.alvero.method.MethodRef.Named method, @NotNull com.alvero.model.MethodSignature signature,
                      @NotNull com.alvero.types.ClassRef returnType, @Nullable2 String sourceName, boolean enabled) {
        if (record == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (declaringClass == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        if (method == null) {
            throw new IllegalArgumentException("Parameter 4 must not be null");
        }
        if (signature == null) {
            throw new IllegalArgumentException("Parameter 5 must not be null");
        }
        if (returnType == null) {
            throw new IllegalArgumentException("Parameter 6 must not be null");
        }
        this.methodId = methodId;
        this.enabled = enabled;
        this.record = record;
        this.method = method;
        this.signature = signature;
        this.declaringClass = declaringClass;
        this.returnType = returnType;
        this.sourceName = TextUtils.emptyToNull(sourceName);
        // These four markers depend only on the method name, so they are computed once here. A
        // name that matches neither sentinel leaves special false.
        accessMethod = this.method.getName().startsWith("access$");
        special = "<Objects allocated during JVM startup>".equals(this.method.getName())
                || "<Stack trace could not be retrieved>".equals(this.method.getName());
        constructor = "<<init>>".equals(method.getName());
        own = "<<own>>".equals(method.getName());
        // -1 stands for an unknown range. Callers fill in the bounds later through setFirstLine
        // and setLastLine.
        firstLine = -1;
        lastLine = -1;
    }

    public int getMethodId() {
        return methodId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @NotNull
    public MethodRecord getRecord() {
        MethodRecord record = this.record;
        if (record == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return record;
    }

    /**
     * Compares MethodInfo'a by (class, method) (case insensitive).
     */
    public int compareByClassAndName(MethodInfo other) {
        // The signature is ignored, so overloads of one method compare as 0. Both keys use
        // compareToIgnoreCase, so class a.Foo with method bar and class A.foo with method BAR also
        // give 0.
        int c = declaringClass.getClassName().compareToIgnoreCase(other.declaringClass.getClassName());
        if (c != 0) {
            return c;
        }
        return method.getName().compareToIgnoreCase(other.method.getName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MethodInfo)) {
            return false;
        }
        final MethodInfo mi = (MethodInfo) o;
        // Equality is by descriptor text: class name, signature text, method name, return type
        // name and source name. methodId, record, enabled and the line bounds are not compared, so
        // the same descriptor stored under two indexes compares equal.
        if (!declaringClass.getClassName().equals(mi.declaringClass.getClassName())) {
            return false;
        }
        if (!signature.getText().equals(mi.signature.getText())) {
            return false;
        }
        if (!method.getName().equals(mi.method.getName())) {
            return false;
        }
        if (!returnType.getClassName().equals(mi.returnType.getClassName())) {
            return false;
        }
        if (!Objects.equals(sourceName, mi.sourceName)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the five parts with the multiplier 29. A null source name contributes 0.
        int result = method.hashCode();
        result = 29 * result + signature.hashCode();
        result = 29 * result + declaringClass.hashCode();
        result = 29 * result + returnType.hashCode();
        result = 29 * result + (sourceName != null ? sourceName.hashCode() : 0);
        return result;
    }

    @NotNull
    public String getName() {
        String name = method.getName();
        if (name == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return name;
    }

    @NotNull
    public String getUnsuffixedName() {
        // Hands the name and the fixed suffix literal to TextUtils.removeSuffix. getName returns
        // the name without this step.
        String unsuffixedName = TextUtils.removeSuffix(method.getName(), "$$YJP$$");
        if (unsuffixedName == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return unsuffixedName;
    }

    @NotNull
    public com.alvero.model.MethodSignature getSignature() {
        com.alvero.model.MethodSignature signature = this.signature;
        if (signature == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return signature;
    }

    @NotNull
    public com.alvero.types.ClassRef getDeclaringClass() {
        com.alvero.types.ClassRef declaringClass = this.declaringClass;
        if (declaringClass == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return declaringClass;
    }

    @NotNull
    public com.alvero.types.ClassRef getReturnType() {
        com.alvero.types.ClassRef returnType = this.returnType;
        if (returnType == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return returnType;
    }

    @NotNull
    public String getFullName() {
        // Joins the class name, " : ", the name and the signature text. With class
        // java.lang.String, name valueOf and signature text "(int)", the result is
        // "java.lang.String : valueOf(int)".
        String result = getDeclaringClass().getClassName() + " : " + getName() + getSignature().getText();
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    @Nullable2
    public String getSourceName() {
        return sourceName;
    }

    /**
     * This method checks only the method name NOT the class.
     */
    public boolean isAccessMethod() {
        // A name such as access$000 sets this whatever the declaring class is.
        return accessMethod;
    }

    public boolean isRegularMethod() {
        // False for the <<init>> name and for the two sentinel names. <<own>> entries still count
        // as regular.
        return !constructor && !special;
    }

    public int getFirstLine() {
        return firstLine;
    }

    /**
     * @see #getFirstLine()
     */
    public void setFirstLine(int firstLine) {
        this.firstLine = firstLine;
    }

    /**
     * Only -1 means unset, so a first line of 0 counts as set.
     */
    public boolean hasFirstLine() {
        return getFirstLine() != -1;
    }

    /**
     * @see #getFirstLine()
     */
    public int getLastLine() {
        return lastLine;
    }

    /**
     * @see #getFirstLine()
     */
    public void setLastLine(int lastLine) {
        this.lastLine = lastLine;
    }

    /**
     * @param signature a string containing the formal parameters and return type of this method.
     */
    public static String toReadableParams(@NotNull String signature, boolean fullyQualified) {
        if (signature == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Expects a raw descriptor such as "(ILjava/lang/String;)V". A string that does not start
        // with '(' is logged and replaced by "()" rather than causing a failure.
        if (!signature.startsWith("(")) {
            Log.warn("Bad signature: " + signature);
            return "()";
        }
        // A string ending in ')' has no return type after it and is returned as it is, so already
        // readable text like "(int)" passes through unchanged.
        if (signature.endsWith(")")) {
            return signature;
        }
        // Only the part between index 1 and pos is converted. The return type after the last ')'
        // is dropped.
        int pos = signature.lastIndexOf(')');
        if (pos == -1) {
            throw new IllegalArgumentException("Signature should contain ')': " + signature);
        }
        final StringBuilder result = com.alvero.StringBuilders.create();
        result.append('(');
        // The loop body runs before each appendTypeName call in the update clause, so ", " is
        // added only once something follows '('. Trace of "(ILjava/lang/String;)V": pos is 20. 'I'
        // adds int and returns 2. Then ", " is added, and the class descriptor adds
        // java.lang.String and returns 20. The result is "(int, java.lang.String)".
        for (int start = 1; start < pos; start = appendTypeName(result, signature, start, pos, fullyQualified)) {
            if (result.length() > 1) {
                result.append(", ");
            }
        }
        result.append(')');
        return result.toString();
    }

    /**
     * String must not end with ')'!
     *
     * @param sb              string builder to append to
     * @param str             string to read from
     * @param start           initial position
     * @param end             pos where to stop
     * @param fullyQualified  for example "java.lang.Runnable" instead of shortcut "Runnable"
     * @return position after type name
     */
    public static int appendTypeName(@NotNull StringBuilder sb, @NotNull String str, int start, int end,
                                     boolean fullyQualified) {
        if (sb == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (str == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (start >= str.length()) {
            throw new IllegalArgumentException("Start position out of bounds");
        }
        // Parses one type descriptor starting at start and returns the index just past it, so
        // callers can chain calls over a parameter list.
        String typeName;
        int arrayCount = 0;
        int pos = start;
        // Each leading '[' adds one array dimension, so "[[I" yields int[][]. Reaching end while
        // reading brackets throws, because a type letter must follow them.
        while (str.charAt(pos) == '[') {
            arrayCount++;
            pos++;
            if (pos == end) {
                throw new IllegalArgumentException("Invalid type signature: " + TextUtils.quote(str) + ", start " + start);
            }
        }
        // Primitive letters map to Java keywords and consume one character. 'L' reads up to the
        // next ';'. Any other character throws.
        switch (str.charAt(pos++)) {
            case 'Z':
                typeName = "boolean";
                break;
            case 'B':
                typeName = "byte";
                break;
            case 'C':
                typeName = "char";
                break;
            case 'S':
                typeName = "short";
                break;
            case 'I':
                typeName = "int";
                break;
            case 'J':
                typeName = "long";
                break;
            case 'F':
                typeName = "float";
                break;
            case 'D':
                typeName = "double";
                break;
            case 'V':
                typeName = "void";
                break;
            case 'L':
                int semicolonPos = str.indexOf(';', pos);
                if (semicolonPos == -1) {
                    throw new IllegalArgumentException("Invalid type signature: " + str);
                }
                typeName = str.substring(pos, semicolonPos).replace('/', '.');
                // pos advances by the fully qualified length plus one for the ';', measured before
                // any shortening. Measured after stripping the package, it would stop inside the
                // class name. Replacing '/' with '.' does not change the length.
                pos += typeName.length() + 1;
                // The short form keeps the text after the last dot, so java.lang.Runnable becomes
                // Runnable. A class without a package stays whole.
                if (!fullyQualified) {
                    semicolonPos = typeName.lastIndexOf('.');
                    if (semicolonPos != -1) {
                        typeName = typeName.substring(semicolonPos + 1);
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid type signature: " + TextUtils.quote(str) + ", start " + start);
        }
        sb.append(typeName);
        // One "[]" pair is appended after the base name for each '[' counted above.
        while (arrayCount-- > 0) {
            sb.append("[]");
        }
        return pos;
    }

    @Nullable2
    public static String getReturnTypeName(@NotNull String str) {
        if (str == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Returns null when there is no ')' or nothing follows it, so "(I)" gives null. "(I)[J"
        // parses from index 3 and gives long[]. The return type is always fully qualified.
        int pos = str.lastIndexOf(')');
        if (pos == -1 || pos == str.length() - 1) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        appendTypeName(b, str, pos + 1, str.length(), true);
        return b.toString();
    }

    /**
     * This and the next two checks each test one bit of the record's mask on every call, with no
     * cached copy.
     */
    public boolean isExcludedByAdaptiveTracing() {
        return EXCLUDED_BY_ADAPTIVE_TRACING.isSet(getMask());
    }

    public boolean isNative() {
        return NATIVE.isSet(getMask());
    }

    public boolean isNonJava() {
        return NON_JAVA.isSet(getMask());
    }

    public int getMask() {
        return record.mask;
    }

    /**
     * Detect method blocking current thread.
     */
    public boolean isBlockingCall() {
        // After the first call, this returns the stored answer without comparing names again.
        if (blockingCache != null) {
            return blockingCache;
        }
        String clsName = getDeclaringClass().getClassName();
        String name = getName();
        // Matches exact pairs of class name and method name from a fixed list of JDK and platform
        // internals. The signature is not checked, so any overload with a listed name counts.
        final boolean res = clsName.equals("com.ibm.tools.attach.javaSE.IPC") && name.equals("waitSemaphore")
                || clsName.equals("java.lang.ref.Reference") && name.equals("waitForReferencePendingList")
                || clsName.equals("java.net.DualStackPlainSocketImpl") && name.equals("accept0")
                || clsName.equals("java.net.PlainSocketImpl") && name.equals("accept0")
                || clsName.equals("java.net.PlainSocketImpl") && name.equals("socketAccept")
                || clsName.equals("sun.awt.X11.XToolkit") && name.equals("waitForEvents")
                || clsName.equals("sun.awt.windows.WToolkit") && name.equals("eventLoop")
                // Note, no epollWait0
                || clsName.equals("sun.nio.ch.EPoll") && name.equals("wait")
                || clsName.equals("sun.nio.ch.EPollArrayWrapper") && name.equals("epollWait")
                // Note, no getQueuedCompletionStatusMultiple
                || clsName.equals("sun.nio.ch.Iocp") && name.equals("getQueuedCompletionStatus")
                || clsName.equals("sun.nio.ch.KQueue") && name.equals("poll")
                || clsName.equals("sun.nio.ch.Net") && name.equals("accept")
                || clsName.equals("sun.nio.ch.ServerSocketChannelImpl") && name.equals("accept0")
                || clsName.equals("sun.nio.ch.WEPoll") && name.equals("wait")
                || clsName.equals("sun.nio.ch.WindowsSelectorImpl$SubSelector") && name.equals("poll0");
        blockingCache = res;
        return res;
    }

    public void printLocationWithSeparators(
            @NotNull HyperlinkHandler hyperlinkHandler, int lineNumber, @NotNull Colors colors,
            @Nullable2 Spacing beforeLocation, @Nullable2 Spacing afterLocation) {
        if (hyperlinkHandler == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (colors == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        final String sourceName = getSourceName();
        final boolean nativeMethod = isNative();
        boolean printed = false;
        if (sourceName != null) {
            if (beforeLocation != null) {
                hyperlinkHandler.appendGap(beforeLocation);
            }
            hyperlinkHandler.appendStyled(sourceName, colors);
            printed = true;
        }
        if (nativeMethod) {
            if (sourceName == null) {
                if (beforeLocation != null) {
                    hyperlinkHandler.appendGap(beforeLocation);
                }
                hyperlinkHandler.appendStyled("(native)", colors);
            } else {
                hyperlinkHandler.appendStyled(" (native)", colors);
            }
            printed = true;
        } else if (lineNumber > 0) {
            if (sourceName == null) {
                if (beforeLocation != null) {
                    hyperlinkHandler.appendGap(beforeLocation);
                }
                // Without a source name the line gets a label, giving for example Line:12.
                hyperlinkHandler.appendStyled(LINE_LABEL, colors);
            }
            hyperlinkHandler.appendStyled(":", colors);
            hyperlinkHandler.appendStyled(Integer.toString(lineNumber), colors);
            printed = true;
        }
        if (printed && afterLocation != null) {
            hyperlinkHandler.appendGap(afterLocation);
        }
    }

    public void printLocation(@NotNull HyperlinkHandler handler, int lineNumber, @NotNull Colors colors) {
        if (handler == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (colors == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        final String sourceName = getSourceName();
        // Native methods print only Native Method and ignore the source name and line. Unlike
        // printLocationWithSeparators, no gaps are written.
        if (isNative()) {
            handler.appendStyled("Native Method", colors);
            return;
        }
        if (sourceName != null) {
            handler.appendStyled(sourceName, colors);
        }
        if (lineNumber > 0) {
            if (sourceName == null) {
                handler.appendStyled("Line", colors);
            }
            handler.appendStyled(":", colors);
            handler.appendStyled(Integer.toString(lineNumber), colors);
        }
    }

    public void printMethodName(@NotNull HyperlinkHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Expects the NON_JAVA bit in the mask. Without it, Assertions.fail is called.
        if (!isNonJava()) {
            Assertions.fail();
        }
        handler.appendMethodName(getName());
    }

    @Override
    public String toString() {
        // The identity hash tells apart instances that equals treats as the same method.
        return "Method@"
                + Integer.toHexString(System.identityHashCode(this))
                + "{" + methodId + " "
                + getDeclaringClass() + " " + getName() + "}";
    }
}
