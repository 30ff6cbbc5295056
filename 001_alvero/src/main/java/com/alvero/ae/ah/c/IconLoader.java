package com.alvero.ae.ah.c;

import com.alvero.annotations.NotNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Loads icon images from the class path.
 */
public final class IconLoader {
  /**
   * @param path an absolute resource path such as "/icons/hint.png"
   */
  @NotNull
  public DecoratedIcon load(@NotNull String path) {
    try (InputStream in = IconLoader.class.getResourceAsStream(path)) {
      if (in == null) {
        throw new IllegalArgumentException("No icon resource " + path);
      }
      return new DecoratedIcon(ImageIO.read(in));
    }
    catch (IOException e) {
      throw new UncheckedIOException("Cannot read icon " + path, e);
    }
  }
}
