/*
 * Finds methods by a case-insensitive substring of their class-qualified name. It takes the
 * profiling session from the component context and scans that session's frames.
 */
package com.alvero.ae.calltree;

import com.alvero.annotations.NotNull;
import com.alvero.method.MethodInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.ui.SearchProvider;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the methods that the session's frames call whose "Class.method" or qualified name contains
 * the pattern, ignoring case, in the order their frames come.
 */
public final class MethodNameSearch implements SearchProvider {
  @NotNull
  @Override
  public List<MethodInfo> findMethods(@NotNull ComponentContext context, @NotNull String pattern) {
    ProfilingSession session = context.getData(ContextKeys.profilingSessionKey);
    // A context with no session gives an empty list, not null.
    return session == null ? List.of() : findMethods(session, pattern);
  }

  @NotNull
  private static List<MethodInfo> findMethods(@NotNull ProfilingSession session, @NotNull String pattern) {
    // The pattern and both names are lowercased with Locale.ROOT, so matching does not depend on
    // the default locale. Surrounding spaces in the pattern are ignored.
    String lower = pattern.trim().toLowerCase(Locale.ROOT);
    ArrayList<MethodInfo> found = new ArrayList<>();
    // The scan starts at frame 1, so frame 0 is never matched.
    for (int frame = 1; frame < session.getFrameCount(); frame++) {
      MethodInfo method = session.getFrameMethod(frame);
      // A method called from many frames is added only once. The duplicate check is a linear scan
      // of found.
      if (method.own || method.special || found.contains(method)) {
        continue;
      }
      String className = method.getDeclaringClass().getClassName();
      // The short form joins the short class name and the method name with a dot. The full form
      // uses the class name instead, so a pattern can match either.
      String shortName = method.getDeclaringClass().getShortName() + "." + method.getName();
      String fullName = className + "." + method.getName();
      if (shortName.toLowerCase(Locale.ROOT).contains(lower) || fullName.toLowerCase(Locale.ROOT).contains(lower)) {
        found.add(method);
      }
    }
    return found;
  }
}
