/*
 * A reusable one-line cell. Its append methods add pieces (text with a style, an icon or a gap),
 * and setLink marks the last text piece as a link. Painting, preferred size and getLinkAt all walk
 * the pieces from startX and measure them with widthOf, so link hit-testing matches what is drawn.
 * reset empties the cell for the next row.
 */
package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.Colors;
import com.alvero.help.Spacing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A one-line component painting a row of styled text pieces, icons and gaps. A text piece can be a
 * link, with the tip of the action it stands for.
 */
public class StyledCell extends JComponent implements HyperlinkHandler {
  /**
   * Pixels of padding left and right of the content; it adds to width but not height.
   */
  private static final int PAD = 2;

  @NotNull private final ArrayList<Piece> pieces = new ArrayList<>();
  private boolean rightAligned;
  private boolean selected;
  @Nullable private Color selectedForeground;

  /**
   * The append methods fill exactly one of text, icon or gap. link stays null for plain pieces; an
   * empty string marks a link without a tip.
   */
  private static final class Piece {
    @Nullable final String text;
    @NotNull final Colors style;
    @Nullable final Icon icon;
    final int gap;
    @Nullable String link;

    Piece(@Nullable String text, @NotNull Colors style, @Nullable Icon icon, int gap) {
      this.text = text;
      this.style = style;
      this.icon = icon;
      this.gap = gap;
    }
  }

  public StyledCell() {
    setOpaque(true);
  }

  /**
   * Only the pieces and flags are cleared. Font, colors and bounds stay as set.
   */
  public void reset() {
    pieces.clear();
    rightAligned = false;
    selected = false;
    selectedForeground = null;
  }

  @Override
  @NotNull
  public StyledCell appendText(@NotNull String text) {
    return appendStyled(text, Colors.NORMAL);
  }

  @Override
  @NotNull
  public StyledCell appendStyled(@NotNull String text, @NotNull Colors style) {
    pieces.add(new Piece(text, style, null, 0));
    return this;
  }

  @Override
  @NotNull
  public StyledCell appendIcon(@Nullable Icon icon) {
    // A null icon adds no piece, so callers can pass optional icons directly.
    if (icon != null) {
      pieces.add(new Piece(null, Colors.NORMAL, icon, 0));
    }
    return this;
  }

  @Override
  @NotNull
  public StyledCell appendGap(@NotNull Spacing gap) {
    pieces.add(new Piece(null, Colors.NORMAL, null, gap.size));
    return this;
  }

  /**
   * Makes the last text piece a link to an action described by tip.
   */
  public void setLink(@Nullable String tip) {
    // Searches backwards past icons and gaps to the last text piece. With no text piece, nothing
    // is marked.
    for (int i = pieces.size() - 1; i >= 0; i--) {
      Piece piece = pieces.get(i);
      if (piece.text != null) {
        // A null tip becomes "", so the piece still counts as a link for getLinkAt and painting.
        piece.link = tip != null ? tip : "";
        return;
      }
    }
  }

  /**
   * Counts icons and gaps as well as text pieces.
   */
  public int getItemCount() {
    return pieces.size();
  }

  @NotNull
  public String getText() {
    StringBuilder text = new StringBuilder();
    for (Piece piece : pieces) {
      if (piece.text != null) {
        text.append(piece.text);
      } else if (piece.gap > 0) {
        text.append(' ');
      }
    }
    return text.toString();
  }

  public void setRightAligned(boolean rightAligned) {
    this.rightAligned = rightAligned;
  }

  /**
   * A selected cell paints all its text in the given color.
   */
  public void setSelected(boolean selected, @Nullable Color foreground) {
    this.selected = selected;
    this.selectedForeground = foreground;
  }

  /**
   * The tip of the link piece at x (relative to this component), or null.
   */
  @Nullable
  public String getLinkAt(int x) {
    // With no insets and left alignment, pieces 16 (icon), 4 (gap) and 30 (link text) wide put the
    // link at x from 22 to 51.
    int px = startX();
    for (Piece piece : pieces) {
      int w = widthOf(piece);
      if (piece.link != null && x >= px && x < px + w) {
        return piece.link;
      }
      px += w;
    }
    return null;
  }

  @Override
  public Dimension getPreferredSize() {
    Insets insets = getInsets();
    FontMetrics fm = getFontMetrics(getFont());
    int height = fm.getHeight();
    for (Piece piece : pieces) {
      if (piece.icon != null) {
        height = Math.max(height, piece.icon.getIconHeight());
      }
    }
    // Height is the larger of the font height and the tallest icon, plus insets.
    return new Dimension(contentWidth() + 2 * PAD + insets.left + insets.right,
                         height + insets.top + insets.bottom);
  }

  @Override
  protected void paintComponent(Graphics g) {
    if (isOpaque()) {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    int x = startX();
    for (Piece piece : pieces) {
      if (piece.icon != null) {
        // Icons are centered vertically in the component's actual height.
        piece.icon.paintIcon(this, g, x, (getHeight() - piece.icon.getIconHeight()) / 2);
      } else if (piece.text != null) {
        Font font = fontOf(piece);
        FontMetrics fm = getFontMetrics(font);
        g.setFont(font);
        g.setColor(colorOf(piece));
        // The text box is centered vertically and the ascent gives the baseline. Height 20, font
        // height 16 and ascent 12 give 2 + 12 = 14.
        int baseline = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
        g.drawString(piece.text, x, baseline);
        // Only link pieces styled as HYPERLINK get the underline, one pixel below the baseline
        // across the text width.
        if (piece.link != null && piece.style == Colors.HYPERLINK) {
          g.drawLine(x, baseline + 1, x + fm.stringWidth(piece.text) - 1, baseline + 1);
        }
      }
      // x advances for gaps too, though they paint nothing.
      x += widthOf(piece);
    }
  }

  private int startX() {
    Insets insets = getInsets();
    int left = insets.left + PAD;
    if (!rightAligned) {
      return left;
    }
    // Right-aligned content ends PAD before the right inset but never starts left of the left
    // padding. Width 100, no insets and content 60 give a start of 100 - 2 - 60 = 38; wider
    // content is cut off on the right.
    return Math.max(left, getWidth() - insets.right - PAD - contentWidth());
  }

  private int contentWidth() {
    int width = 0;
    for (Piece piece : pieces) {
      width += widthOf(piece);
    }
    return width;
  }

  private int widthOf(@NotNull Piece piece) {
    if (piece.icon != null) {
      return piece.icon.getIconWidth();
    }
    if (piece.text != null) {
      return getFontMetrics(fontOf(piece)).stringWidth(piece.text);
    }
    return piece.gap;
  }

  @NotNull
  private Font fontOf(@NotNull Piece piece) {
    Font font = getFont();
    // The font is derived only when the piece's style differs from the component font's style.
    return font.getStyle() == piece.style.fontStyle ? font : font.deriveFont(piece.style.fontStyle);
  }

  @NotNull
  private Color colorOf(@NotNull Piece piece) {
    // A selected cell with a color paints every piece in it. A null color keeps each piece's own
    // color.
    if (selected && selectedForeground != null) {
      return selectedForeground;
    }
    // A style with no color of its own uses the component's foreground.
    return piece.style.color != null ? piece.style.color : getForeground();
  }
}
