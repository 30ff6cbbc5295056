/*
 * Converts icons and images into the ARGB BufferedImage form that DecoratedIcon works on. Each
 * method returns its input unchanged when it is already in that form.
 */
package com.alvero.ae.ah.c;

import com.alvero.annotations.NotNull;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

public final class IconUtils {
  private IconUtils() {
  }

  /**
   * Paints the icon into an image, unless it is one already.
   */
  @NotNull
  public static DecoratedIcon toDecorated(@NotNull Icon icon) {
    if (icon instanceof DecoratedIcon) {
      return (DecoratedIcon) icon;
    }
    // Both sides are clamped to at least 1 because BufferedImage rejects zero or negative sizes,
    // so an empty icon becomes a 1x1 transparent image.
    BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    icon.paintIcon(null, g, 0, 0);
    g.dispose();
    return new DecoratedIcon(image);
  }

  @NotNull
  public static BufferedImage toBufferedImage(@NotNull Image image) {
    // Only TYPE_INT_ARGB passes through as is; any other image, including a BufferedImage of
    // another type, is redrawn into a new ARGB image of the same size.
    if (image instanceof BufferedImage && ((BufferedImage) image).getType() == BufferedImage.TYPE_INT_ARGB) {
      return (BufferedImage) image;
    }
    BufferedImage result = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = result.createGraphics();
    g.drawImage(image, 0, 0, null);
    g.dispose();
    return result;
  }
}
