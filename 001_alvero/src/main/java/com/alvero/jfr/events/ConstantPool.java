package com.alvero.jfr.events;

import com.alvero.annotations.NotNull;
import com.alvero.method.MethodInfo;
import com.alvero.method.MethodRecord;
import com.alvero.method.MethodTable;
import com.alvero.method.ProfilingSession;

import java.util.HashMap;
import java.util.List;

import org.openjdk.jmc.common.IMCMethod;
import org.openjdk.jmc.common.IMCType;

/**
 * Gives the methods of a recording their ids in the session's method table, each method once.
 */
final class ConstantPool {
  /**
   * The source file that frames of a recording name: none, as JFR records no source files.
   */
  public final int sourceIndex = 0;

  @NotNull private final ProfilingSession session;
  @NotNull private final HashMap<List<Object>, Integer> methodIds = new HashMap<>();

  ConstantPool(@NotNull ProfilingSession session) {
    this.session = session;
  }

  /**
   * flags become the method's mask, such as {@link MethodInfo#NATIVE} for a native frame.
   */
  public int getMethodId(@NotNull IMCMethod method, int flags) {
    IMCType type = method.getType();
    String className = type != null ? type.getFullName() : "";
    String descriptor = method.getFormalDescriptor() != null ? method.getFormalDescriptor() : "()";
    return methodId(className, method.getMethodName(), descriptor, flags);
  }

  /**
   * The method of the frames that mark a line in their parent's method.
   */
  public int getLineMethodId() {
    return methodId("", "<<own>>", "()", 0);
  }

  /**
   * A frame key for a frame that only shows the symbol, such as a placeholder below a stack. Its
   * method carries the NON_JAVA bit of {@link MethodInfo}, 2.
   */
  public int getSymbolId(@NotNull String symbol) {
    int methodId = methodId("", symbol, "()", 2);
    return session.getFrameStore().pack(sourceIndex, methodId, 0);
  }

  private int methodId(@NotNull String className, @NotNull String name, @NotNull String descriptor, int flags) {
    List<Object> key = List.of(className, name, descriptor, flags);
    Integer id = methodIds.get(key);
    if (id != null) {
      return id;
    }
    MethodTable methods = session.getMethodTable();
    int newId = methods.getMaxIndex();
    String returnType = MethodInfo.getReturnTypeName(descriptor);
    methods.addMethodRecord(newId, new MethodRecord(
        session.getStringId(name), session.getStringId(descriptor), session.getStringId(className),
        session.getValueStringId(returnType), 0, flags));
    methodIds.put(key, newId);
    return newId;
  }
}
