package com.alvero.deobfuscation;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.util.SnapshotException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

/**
 * The deobfuscator chosen for one snapshot: its type and the mapping log it reads. Names resolve
 * once the log is {@link #read}.
 */
public final class Deobfuscation {
  public static final Deobfuscation NONE = new Deobfuscation(DeobfuscatorType.NONE, null);

  @NotNull private final DeobfuscatorType type;
  @Nullable private final File logFile;
  /**
   * Original class names by obfuscated class name.
   */
  @NotNull private final Map<String, String> classes;
  /**
   * Original method names by obfuscated method name with the original parameter types, such as
   * {@code a(long,com.example.Item)}, by obfuscated class name.
   */
  @NotNull private final Map<String, Map<String, String>> methods;

  public Deobfuscation(@NotNull DeobfuscatorType type, @Nullable File logFile) {
    this(type, logFile, Map.of(), Map.of());
  }

  private Deobfuscation(@NotNull DeobfuscatorType type, @Nullable File logFile, @NotNull Map<String, String> classes,
                        @NotNull Map<String, Map<String, String>> methods) {
    this.type = type;
    this.logFile = logFile;
    this.classes = classes;
    this.methods = methods;
  }

  @NotNull
  public DeobfuscatorType getType() {
    return type;
  }

  @Nullable
  public File getLogFile() {
    return logFile;
  }

  /**
   * This deobfuscator with its mapping log read; NONE reads nothing. A log that cannot be read, or
   * that maps no class, throws {@link SnapshotException}.
   * <p>
   * The PROGUARD log (ProGuard's and R8's) has a line {@code original.Class -> obfuscated:} per
   * class, then indented member lines such as {@code long fib(int) -> a}, which may start with the
   * lines {@code 1:5:} and end with the original lines. A method inlined from another class names
   * that class ({@code void other.Class.m() -> a}) and is left out, as are fields and comments.
   */
  @NotNull
  public Deobfuscation read() {
    if (type == DeobfuscatorType.NONE) {
      return this;
    }
    HashMap<String, String> classNames = new HashMap<>();
    HashMap<String, Map<String, String>> methodNames = new HashMap<>();
    try (BufferedReader reader = new BufferedReader(new FileReader(logFile, StandardCharsets.UTF_8))) {
      Map<String, String> classMethods = null;
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        int arrow = line.indexOf(" -> ");
        if (arrow < 0 || line.strip().startsWith("#")) {
          continue;
        }
        String original = line.substring(0, arrow).strip();
        String obfuscated = line.substring(arrow + 4).strip();
        int paren = original.indexOf('(');
        if (!Character.isWhitespace(line.charAt(0)) && obfuscated.endsWith(":")) {
          obfuscated = obfuscated.substring(0, obfuscated.length() - 1);
          classNames.put(obfuscated, original);
          classMethods = methodNames.computeIfAbsent(obfuscated, name -> new HashMap<>());
        } else if (classMethods != null && paren > 0) {
          String name = original.substring(original.lastIndexOf(' ', paren) + 1, paren);
          if (name.indexOf('.') < 0) {
            String parameters = original.substring(paren, original.indexOf(')', paren) + 1);
            classMethods.putIfAbsent(obfuscated + parameters.replace(" ", ""), name);
          }
        }
      }
    } catch (IOException e) {
      throw new SnapshotException("Cannot read the mapping log " + e.getMessage(), e);
    }
    if (classNames.isEmpty()) {
      throw new SnapshotException("The mapping log " + logFile + " maps no class");
    }
    return new Deobfuscation(type, logFile, classNames, methodNames);
  }

  /**
   * The original name of a class name or of a {@code Class.method} frame name from the snapshot;
   * a name the log does not map stays as it is.
   */
  @NotNull
  public String resolve(@NotNull String name) {
    String className = classes.get(name);
    if (className != null) {
      return className;
    }
    int dot = name.lastIndexOf('.');
    if (dot > 0 && methods.containsKey(name.substring(0, dot))) {
      String obfuscatedClass = name.substring(0, dot);
      return resolve(obfuscatedClass) + "." + resolve(obfuscatedClass, name.substring(dot + 1), null);
    }
    return name;
  }

  /**
   * The original name of a method of the class, all as the snapshot names them, the parameters in
   * readable form such as {@code (long, a)}. Without parameters, a name resolves only when all the
   * methods of that obfuscated name have one original name.
   */
  @NotNull
  public String resolve(@NotNull String className, @NotNull String methodName, @Nullable String parameters) {
    Map<String, String> names = methods.getOrDefault(className, Map.of());
    if (parameters == null) {
      Set<String> originals = names.entrySet().stream().filter(e -> e.getKey().startsWith(methodName + "("))
          .map(Map.Entry::getValue).collect(Collectors.toSet());
      return originals.size() == 1 ? originals.iterator().next() : methodName;
    }
    StringJoiner key = new StringJoiner(",", methodName + "(", ")");
    for (String type : parameters.substring(1, parameters.length() - 1).split(", ")) {
      int array = type.indexOf('[');
      String element = array < 0 ? type : type.substring(0, array);
      key.add(classes.getOrDefault(element, element) + type.substring(element.length()));
    }
    return names.getOrDefault(key.toString(), methodName);
  }
}
