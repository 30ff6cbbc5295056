/*
 * Reads the whole input into a string up front, then yields one token at a time. The constructor
 * scans the first token, peekTokenType and the getters describe the current token, and advance
 * scans the next one from where the current one ended. Every token is at least one character, so
 * whitespace, newlines and comments are tokens too and the tokens cover the text with no gaps. Two
 * flags carried between scans decide whether a word is a listener, an action or a parameter.
 */
package com.alvero.lexer;

import com.alvero.annotations.NotNull;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

/**
 * Splits the text of triggers into tokens. A line names a listener when it starts at the margin
 * and one of its actions when it is indented; "name=value" parameters follow, values quoted or
 * numbers. Comments run from '#' or "//" to the end of the line, or between slash-star and
 * star-slash. peekTokenType is negative at the end.
 */
public final class Lexer {
  public static final int END = -1;
  public static final int WHITESPACE = 0;
  public static final int NEWLINE = 1;
  public static final int EQUALS = 3;
  public static final int LISTENER = 4;
  public static final int ACTION = 5;
  public static final int STRING = 6;
  public static final int SINGLE_QUOTED = 7;
  public static final int NUMBER = 8;
  public static final int PARAMETER = 9;
  public static final int LINE_COMMENT = 12;
  public static final int SLASH_COMMENT = 13;
  public static final int BLOCK_COMMENT = 14;
  public static final int BAD_CHARACTER = 15;

  @NotNull private final String text;
  private int start;
  private int end;
  private int type;
  /**
   * True until the line's first token other than whitespace, and set again by each newline.
   */
  private boolean lineStart = true;
  /**
   * Set by blanks at the start of a line and cleared at each newline. "  log x=1" yields
   * WHITESPACE, ACTION "log", WHITESPACE, PARAMETER "x", EQUALS and NUMBER.
   */
  private boolean indented;

  public Lexer(@NotNull Reader reader) {
    StringBuilder builder = new StringBuilder();
    char[] buffer = new char[4096];
    try {
      for (int n; (n = reader.read(buffer)) > 0; ) {
        builder.append(buffer, 0, n);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    text = builder.toString();
    scan();
  }

  public int peekTokenType() {
    return type;
  }

  public void advance() {
    // At the end advance does nothing, so the lexer stays on END.
    if (type != END) {
      start = end;
      scan();
    }
  }

  /**
   * Where the token starts in the text.
   */
  public int getTokenOffset() {
    return start;
  }

  public int getTokenStart() {
    return start;
  }

  public int getTokenEnd() {
    return end;
  }

  @NotNull
  public String getTokenText() {
    return text.substring(start, end);
  }

  private void scan() {
    int length = text.length();
    if (start >= length) {
      type = END;
      end = start;
      return;
    }
    char c = text.charAt(start);
    int i = start + 1;
    if (c == '\n') {
      type = NEWLINE;
      lineStart = true;
      indented = false;
    } else if (c == ' ' || c == '\t' || c == '\r') {
      while (i < length && " \t\r".indexOf(text.charAt(i)) >= 0) i++;
      type = WHITESPACE;
      indented |= lineStart;
    } else if (c == '#' || c == '/' && i < length && text.charAt(i) == '/') {
      while (i < length && text.charAt(i) != '\n') i++;
      type = c == '#' ? LINE_COMMENT : SLASH_COMMENT;
    } else if (c == '/' && i < length && text.charAt(i) == '*') {
      int close = text.indexOf("*/", i + 1);
      i = close < 0 ? length : close + 2;
      // An unclosed block comment swallows the rest of the text and is reported as BAD_CHARACTER.
      type = close < 0 ? BAD_CHARACTER : BLOCK_COMMENT;
    } else if (c == '"' || c == '\'') {
      while (i < length && text.charAt(i) != c && text.charAt(i) != '\n') {
        // A backslash skips the character after it, so an escaped quote does not end the string. A
        // string cut off by a newline or the end of the text is BAD_CHARACTER.
        i += text.charAt(i) == '\\' && i + 1 < length ? 2 : 1;
      }
      boolean closed = i < length && text.charAt(i) == c;
      i = closed ? i + 1 : i;
      type = !closed ? BAD_CHARACTER : c == '"' ? STRING : SINGLE_QUOTED;
    } else if (c == '=') {
      type = EQUALS;
    } else if (Character.isDigit(c) || c == '-' && i < length && Character.isDigit(text.charAt(i))) {
      while (i < length && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) i++;
      // The run takes digits and dots alike, so "-3.5" and "1.2.3" are each one NUMBER. A '-'
      // without a digit after it falls through to BAD_CHARACTER.
      type = NUMBER;
    } else if (Character.isJavaIdentifierStart(c)) {
      while (i < length && Character.isJavaIdentifierPart(text.charAt(i))) i++;
      type = !lineStart ? PARAMETER : indented ? ACTION : LISTENER;
    } else {
      type = BAD_CHARACTER;
    }
    if (type != NEWLINE && type != WHITESPACE) {
      lineStart = false;
    }
    end = i;
  }
}
