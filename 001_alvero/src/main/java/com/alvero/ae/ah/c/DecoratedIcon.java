package com.alvero.ae.ah.c;

import com.alvero.annotations.NotNull;
import com.alvero.help.ColorPair;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Function;

import javax.swing.Icon;

/**
 * An icon over an image; every decoration returns a new icon and leaves this one as it is.
 */
public final class DecoratedIcon implements Icon {
  @NotNull
  private final BufferedImage image;
  private final int width;
  private final int height;

  public DecoratedIcon(@NotNull Image image) {
    this(IconUtils.toBufferedImage(image), image.getWidth(null), image.getHeight(null));
  }

  private DecoratedIcon(@NotNull BufferedImage image, int width, int height) {
    this.image = image;
    this.width = width;
    this.height = height;
  }

  /**
   * Paints every pixel in the color, keeping the image's alpha as the shape.
   */
  @NotNull
  public DecoratedIcon colorize(@NotNull ColorPair color) {
    BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
    int rgb = color.getRGB() & 0xFFFFFF;
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        int alpha = (image.getRGB(x, y) >>> 24) * color.getAlpha() / 255;
        result.setRGB(x, y, alpha << 24 | rgb);
      }
    }
    return new DecoratedIcon(result, width, height);
  }

  /**
   * Applies the filters in list order.
   */
  @NotNull
  public DecoratedIcon withFilters(@NotNull List<Function<Image, Image>> filters) {
    Image result = image;
    for (Function<Image, Image> filter : filters) {
      result = filter.apply(result);
    }
    return new DecoratedIcon(IconUtils.toBufferedImage(result), width, height);
  }

  /**
   * The same image painted scaled to width x height.
   */
  @NotNull
  public DecoratedIcon withSize(int width, int height) {
    return new DecoratedIcon(image, width, height);
  }

  /**
   * This icon centered over the background.
   */
  @NotNull
  public Icon withBackground(@NotNull DecoratedIcon background) {
    return IconFactory.compose(background, this, (background.width - width) / 2, (background.height - height) / 2);
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    g.drawImage(image, x, y, width, height, null);
  }

  @Override
  public int getIconWidth() {
    return width;
  }

  @Override
  public int getIconHeight() {
    return height;
  }
}
