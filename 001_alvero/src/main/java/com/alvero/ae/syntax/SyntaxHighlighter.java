/*
 * Colours the editor text by lexing it and applying a character style for each recognised token
 * kind. On every text change the whole document is first reset to the plain style, then each
 * recognised token range is restyled, and token kinds not matched in the switch stay plain. The
 * styles are built once in the constructor, with the plain foreground taken from the look-and-feel
 * text area colour.
 */
package com.alvero.ae.syntax;

import com.alvero.lexer.Lexer;
import com.alvero.help.ColorPair;

import java.awt.Color;
import java.io.CharArrayReader;

import javax.swing.UIManager;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

public final class SyntaxHighlighter extends SyntaxEditorBase {
  private final Style plainStyle;
  private final Style tagStyle;
  private final Style typeStyle;
  private final Style stringStyle;
  private final Style commentStyle;
  private final Style errorStyle;

  public SyntaxHighlighter() {
    Color windowFg = UIManager.getColor("TextArea.foreground");

    plainStyle = styleContext.addStyle(null, null);
    StyleConstants.setForeground(plainStyle, windowFg);

    tagStyle = styleContext.addStyle(null, null);
    StyleConstants.setBold(tagStyle, true);
    StyleConstants.setForeground(tagStyle, new ColorPair(new Color(0, 0, 0x80), windowFg));

    typeStyle = styleContext.addStyle(null, null);
    StyleConstants.setBold(typeStyle, true);
    StyleConstants.setForeground(typeStyle, new ColorPair(Color.BLUE, windowFg));

    stringStyle = styleContext.addStyle(null, null);
    StyleConstants.setBold(stringStyle, true);
    StyleConstants.setForeground(stringStyle, new Color(0, 0x80, 0));

    commentStyle = styleContext.addStyle(null, null);
    StyleConstants.setBold(commentStyle, false);
    StyleConstants.setItalic(commentStyle, true);
    StyleConstants.setForeground(commentStyle, Color.LIGHT_GRAY);

    errorStyle = styleContext.addStyle(null, null);
    StyleConstants.setBold(errorStyle, false);
    StyleConstants.setItalic(errorStyle, true);
    StyleConstants.setForeground(errorStyle, Color.RED);
  }

  /**
   * Returns the same array when there is no '\r', otherwise a shorter copy; for example the four
   * characters a, CR, LF, b become the three characters a, LF, b.
   */
  private static char[] stripCarriageReturns(char[] chars) {
    // Drops '\r' characters; the lexer's offsets are applied to the document text
    int count = 0;
    for (char c : chars) {
      if (c == '\r') count++;
    }
    if (count == 0) return chars;

    char[] stripped = new char[chars.length - count];
    int k = 0;
    for (char c : chars) {
      if (c != '\r') stripped[k++] = c;
    }
    return stripped;
  }

  @Override
  protected void onTextChanged() {
    String text = textComponent.getText();

    // Reset with replace=true so styles from the previous pass are removed before tokens are
    // coloured again.
    document.setCharacterAttributes(0, document.getLength(), plainStyle, true);

    Lexer lexer = new Lexer(new CharArrayReader(stripCarriageReturns(text.toCharArray())));
    // Token types are non-negative; a negative peek ends the loop, and advance moves on after each
    // token is styled.
    for (int t; (t = lexer.peekTokenType()) >= 0; lexer.advance()) {
      int offset = lexer.getTokenOffset();
      // The token's position in the document comes from getTokenOffset, and its length is its end
      // minus its start.
      int length = lexer.getTokenEnd() - lexer.getTokenStart();
      switch (t) {
        // Listener tokens get the bold tag style, while actions and parameters share the bold type
        // style.
        case Lexer.LISTENER -> document.setCharacterAttributes(offset, length, tagStyle, true);
        case Lexer.ACTION, Lexer.PARAMETER -> document.setCharacterAttributes(offset, length, typeStyle, true);
        case Lexer.STRING,
            Lexer.SINGLE_QUOTED,
            Lexer.NUMBER -> document.setCharacterAttributes(offset, length, stringStyle, true);
        case Lexer.LINE_COMMENT, Lexer.SLASH_COMMENT, Lexer.BLOCK_COMMENT -> document.setCharacterAttributes(offset, length, commentStyle, true);
        case Lexer.BAD_CHARACTER -> document.setCharacterAttributes(offset, length, errorStyle, true);
      }
    }
  }
}
