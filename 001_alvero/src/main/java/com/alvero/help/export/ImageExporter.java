/*
 * Renders a telemetry chart into an 800 by 200 PNG file. writeImage gives the chart a derived
 * model with no decorations or overlay for the time of one paint. It resizes and lays out the
 * chart, and paints it onto a white image. It then puts back the original model and size before
 * writing the file.
 */
package com.alvero.help.export;

import com.alvero.annotations.NotNull;
import com.alvero.help.charts.ChartDecorations;
import com.alvero.help.charts.ChartModel;
import com.alvero.help.charts.ChartOverlay;
import com.alvero.help.charts.RangeSelection;
import com.alvero.help.charts.TelemetryChart;
import com.alvero.help.charts.TimeRange;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public final class ImageExporter {
  @NotNull private final TelemetryChart<?> component;
  @NotNull private final File file;
  private static final int imageWidth = 800;
  private static final int imageHeight = 200;

  public ImageExporter(@NotNull TelemetryChart<?> component, @NotNull File file) {
    this.component = component;
    this.file = file;
  }

  public void writeImage() {
    Dimension initialSize = component.getSize();
    ChartModel initialModel = component.getModel();
    TimeRange initialTimeRange = initialModel.getTimeRange();
    // The chart's current time range, with a zero-length selection at its end.
    TimeRange timeRange = TimeRange.between(initialTimeRange.getEnd(), initialTimeRange.getEnd());
    // The new model keeps the original time range; only the selection, decorations and overlay
    // differ, and initialModel is held so it can be set back afterwards.
    ChartModel model = initialModel.copy().withTimeRange(initialTimeRange)
      .withSelection(RangeSelection.forRange(initialModel.getTimeline(), timeRange))
      .withDecorations(ChartDecorations.none()).withOverlay((ChartOverlay) null);
    component.setModel(model);
    component.setSize(imageWidth, imageHeight);
    // Validating after setSize lays the chart out at the new size, so paint draws at 800 by 200
    // rather than at its on-screen size.
    component.validate();
    BufferedImage image = Images.createImage(imageWidth, imageHeight);
    Graphics2D graphics = image.createGraphics();
    // Filled first, so that areas the chart leaves unpainted come out white in the PNG.
    graphics.setColor(Color.WHITE);
    graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    component.paint(graphics);
    graphics.dispose();
    // The original model and size go back before the file is written, so an IOException while
    // writing leaves the chart as it was.
    component.setModel(initialModel);
    component.setSize(initialSize);

    try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
      ImageIO.write(image, "png", os);
    }
    catch (IOException e) {
      // Callers see the original IOException, not a wrapper.
      throw rethrow(e);
    }
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
