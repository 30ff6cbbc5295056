/*
 * Three image filters that each convert the input to a BufferedImage and paint a new ARGB image of
 * the same width and height: shrink insets the picture, addFrame outlines it, and lighten washes
 * out each pixel's color.
 */
package com.alvero.help;

import com.alvero.ae.ah.c.IconUtils;
import com.alvero.annotations.NotNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Image filters for DecoratedIcon.withFilters; each keeps the image size.
 */
public final class ImageFilters {
  /**
   * Margin in pixels on each side; for example, a 16x16 image is redrawn at (2,2) as 12x12.
   */
  private static final int FRAME = 2;

  private ImageFilters() {
  }

  /**
   * Scales the picture down to leave a margin for a frame.
   */
  @NotNull
  public static Image shrink(@NotNull Image image) {
    BufferedImage source = IconUtils.toBufferedImage(image);
    BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = result.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    // Math.max keeps at least one pixel when the image is 4 pixels or less across; for example, a
    // 3x3 image is drawn as 1x1.
    g.drawImage(source, FRAME, FRAME, Math.max(1, source.getWidth() - 2 * FRAME), Math.max(1, source.getHeight() - 2 * FRAME), null);
    g.dispose();
    return result;
  }

  /**
   * Draws a one-pixel gray frame along the edge.
   */
  @NotNull
  public static Image addFrame(@NotNull Image image) {
    BufferedImage source = IconUtils.toBufferedImage(image);
    BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = result.createGraphics();
    g.drawImage(source, 0, 0, null);
    g.setColor(Color.GRAY);
    // The sizes are width - 1 and height - 1 because drawRect covers one pixel more than its size;
    // this keeps the line inside the image.
    g.drawRect(0, 0, source.getWidth() - 1, source.getHeight() - 1);
    g.dispose();
    return result;
  }

  /**
   * Moves every color a third of the way to white.
   */
  @NotNull
  public static Image lighten(@NotNull Image image) {
    BufferedImage source = IconUtils.toBufferedImage(image);
    BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < source.getHeight(); y++) {
      for (int x = 0; x < source.getWidth(); x++) {
        int argb = source.getRGB(x, y);
        int r = lighten((argb >> 16) & 0xFF);
        int gr = lighten((argb >> 8) & 0xFF);
        int b = lighten(argb & 0xFF);
        // Alpha is kept as is; only red, green and blue change.
        result.setRGB(x, y, (argb & 0xFF000000) | r << 16 | gr << 8 | b);
      }
    }
    return result;
  }

  private static int lighten(int component) {
    // With integer division, 0 becomes 85, 120 becomes 165 and 255 stays 255.
    return component + (255 - component) / 3;
  }
}
