/*
 * Turns trigger listeners and their actions into text and back. serializeListeners writes one line
 * per listener, followed by its actions indented two spaces, all through appendLine.
 * parseListeners reads lexer tokens one at a time, gathering a name and its parameters until a
 * newline or the end. Then it creates a listener, or adds an action to the latest listener. Names
 * are checked against LISTENERS and ACTIONS, and the first problem found raises a SyntaxError with
 * its text offset.
 */
package com.alvero.probes.triggers;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.lexer.Lexer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The text form of triggers, in which they are edited and sent to the agent: a line per listener
 * at the margin, then an indented line per action, each a name and "name=value" parameters.
 */
public final class Serialization {
  /**
   * parseListeners accepts only these names; serializeListeners writes whatever names the
   * listeners carry.
   */
  public static final List<String> LISTENERS = List.of(MethodListener.NAME, "TimerListener", "CPUUsageListener",
      "MemoryUsageListener", "OutOfMemoryListener", "JVMStartListener", "JVMExitListener");
  public static final List<String> ACTIONS = List.of("CaptureMemorySnapshot", "CapturePerformanceSnapshot",
      "StartCPUSampling", "StartCPUTracing", "StopCPUProfiling", "StartAllocationProfiling", "StopAllocationProfiling",
      "ForceGC", "Log");

  private Serialization() {
  }

  @NotNull
  public static String serializeListeners(@NotNull List<? extends TriggerListener<?>> listeners) {
    StringBuilder text = new StringBuilder();
    for (TriggerListener<?> listener : listeners) {
      appendLine(text, "", listener.myName, listener.myParameters);
      for (TriggerAction action : listener.myActions) {
        appendLine(text, "  ", action.myName, action.myParameters);
      }
    }
    return text.toString();
  }

  private static void appendLine(@NotNull StringBuilder text, @NotNull String indent, @NotNull String name,
                                 @NotNull Map<String, String> parameters) {
    text.append(indent).append(name);
    parameters.forEach((key, value) -> {
      text.append(' ').append(key).append('=');
      // Values that look like numbers, such as "-3" or "2.5", are written bare. Any other value is
      // quoted with backslash, quote and newline escaped, which unquote reverses: a"b is written
      // as "a\"b".
      if (value.matches("-?\\d+(\\.\\d+)?")) {
        text.append(value);
      } else {
        text.append('"').append(value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
      }
    });
    text.append('\n');
  }

  /**
   * Reads the triggers of the text; offsets, when given, receives where each listener's line
   * starts.
   *
   * @throws SyntaxError at the first thing that is not a trigger
   */
  @NotNull
  public static ArrayList<TriggerListener<TriggerAction>> parseListeners(@NotNull String text,
                                                                        @Nullable Map<TriggerListener<?>, Integer> offsets) {
    ArrayList<TriggerListener<TriggerAction>> listeners = new ArrayList<>();
    Lexer lexer = new Lexer(new StringReader(text));
    // name stays null until a listener or action token appears on the current line, so blank and
    // comment-only lines add nothing.
    String name = null;
    boolean action = false;
    int lineStart = 0;
    LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
    // Each pass peeks at one token, and the advance at the bottom consumes it.
    for (int type = lexer.peekTokenType(); ; type = lexer.peekTokenType()) {
      int offset = lexer.getTokenStart();
      if (type == Lexer.NEWLINE || type == Lexer.END) {
        // The check made when the action's name was read guarantees that a listener exists to take
        // the action.
        if (name != null && action) {
          listeners.getLast().myActions.add(new TriggerAction(name, parameters));
        } else if (name != null) {
          TriggerListener<TriggerAction> listener = name.equals(MethodListener.NAME)
              ? new MethodListener(parameters) : new TriggerListener<>(name, parameters);
          listeners.add(listener);
          if (offsets != null) {
            offsets.put(listener, lineStart);
          }
        }
        // The last line is completed before returning, so text without a final newline loses
        // nothing.
        if (type == Lexer.END) {
          return listeners;
        }
        name = null;
        parameters.clear();
      } else if (type == Lexer.LISTENER || type == Lexer.ACTION) {
        name = lexer.getTokenText();
        // The token type alone decides whether the line is a listener or an action.
        action = type == Lexer.ACTION;
        lineStart = offset;
        if (!(action ? ACTIONS : LISTENERS).contains(name)) {
          throw new SyntaxError("Unknown " + (action ? "action" : "trigger") + " '" + name + "'", offset);
        }
        if (action && listeners.isEmpty()) {
          throw new SyntaxError("An action must follow its trigger", offset);
        }
      } else if (type == Lexer.PARAMETER) {
        // A parameter is key, optional spaces, '=', optional spaces, value. The value token is not
        // consumed here but by the advance at the bottom of the loop.
        String key = lexer.getTokenText();
        lexer.advance();
        skipSpaces(lexer);
        if (lexer.peekTokenType() != Lexer.EQUALS) {
          throw new SyntaxError("'=' expected after '" + key + "'", lexer.getTokenStart());
        }
        lexer.advance();
        skipSpaces(lexer);
        int valueType = lexer.peekTokenType();
        String value = lexer.getTokenText();
        // Quoted values are unescaped, while numbers and bare words keep their exact text.
        if (valueType == Lexer.STRING || valueType == Lexer.SINGLE_QUOTED) {
          value = unquote(value);
        } else if (valueType != Lexer.NUMBER && valueType != Lexer.PARAMETER) {
          throw new SyntaxError("Value expected for '" + key + "'", lexer.getTokenStart());
        }
        // When a key repeats, the later value wins and the key keeps its first position.
        parameters.put(key, value);
      } else if (type != Lexer.WHITESPACE && type != Lexer.LINE_COMMENT && type != Lexer.SLASH_COMMENT
          && type != Lexer.BLOCK_COMMENT) {
        throw new SyntaxError("Unexpected '" + lexer.getTokenText() + "'", offset);
      }
      lexer.advance();
    }
  }

  private static void skipSpaces(@NotNull Lexer lexer) {
    while (lexer.peekTokenType() == Lexer.WHITESPACE) {
      lexer.advance();
    }
  }

  @NotNull
  private static String unquote(@NotNull String quoted) {
    StringBuilder value = new StringBuilder();
    // The first and last characters, the quotes, are skipped. A backslash escapes the next
    // character: \n and \t become newline and tab, and any other character stands for itself, so
    // "x\ty" gives x, tab, y. A backslash right before the closing quote is kept as is.
    for (int i = 1; i < quoted.length() - 1; i++) {
      char c = quoted.charAt(i);
      if (c == '\\' && i + 1 < quoted.length() - 1) {
        c = quoted.charAt(++i);
        value.append(c == 'n' ? '\n' : c == 't' ? '\t' : c);
      } else {
        value.append(c);
      }
    }
    return value.toString();
  }

  /**
   * Text that is not a trigger, and where in the text that shows.
   */
  public static final class SyntaxError extends IllegalArgumentException {
    /**
     * The character offset in the parsed text where the problem was found.
     */
    public final int offset;

    public SyntaxError(@NotNull String message, int offset) {
      super(message);
      this.offset = offset;
    }
  }
}
