package bratenia.ccma.export.graph;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.swing.LabelProvider;
import bratenia.ccma.swing.chooser.PatternFileFilter;
import bratenia.ccma.wizard.LabeledItem;
import bratenia.util.Strings;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Properties;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.ImageGraphics2D;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.ps.PSGraphics2D;
import org.freehep.graphicsio.svg.SVGGraphics2D;

/** The user selections from the {@link ExportGraphWizard}:
  * output file / file format / etc. */
public final class GraphExportSettings extends LabeledItem
{
  private ImageFormat format = ImageFormat.PNG;
  private boolean shadeArea = true;
  private Path targetFile = null;
  private ImageSize imageSize = new ImageSize(1, 1);

  /** Constructor
    * @param view - the graph view whose current size is the initial image size. */
  public GraphExportSettings(GraphViewBase view)
  {
    // The export starts at the view's current on-screen size; setImageSize then raises any zero
    // dimension to 1.
    Dimension currentSize = view.getModel().getSize();
    setImageSize(new ImageSize(currentSize.getWidth(), currentSize.getHeight()));
  }

  /** {@inheritDoc} */
  @Override
  public void dispose()
  {
    super.dispose();
  }

  @Override
  public String getLabel()
  {
    double height = getImageSize().getHeight();
    double width = getImageSize().getWidth();
    // The summary text is multi-line with aligned labels; a null target file shows as "null".
    String retval = "   Graphic File Format:    " + this.getFormat() + "\n" +
               "   Shade Area Under Lines: " + this.getShadeArea() + "\n" +
               "   Target File:            " + this.getTargetFile() + "\n" +
               "   Image Size:             " + width + " x " + height;
    return retval;
  }

  /** File format for the plot exportImage */
  public static enum ImageFormat implements LabelProvider
  {
    /** Raster format */
    PNG(CommonMessages.exportGraphFormatPNGDisplayName$, ".png",
      CommonMessages.exportGraphFormatPNGDescription$, true, true)
    {
      @Override
      public VectorGraphics createGraphics(Path targetFile, Component component)
      {
        // PNG and GIF go through the same raster factory and differ only in the format name passed
        // to it.
        try
        {
          return new ImageGraphics2D(targetFile.toFile(), component, "PNG");
        }
        catch (FileNotFoundException ex)
        {
          throw new UncheckedIOException(ex);
        }
      }
    },

    /** Raster format */
    GIF(CommonMessages.exportGraphFormatGIFDisplayName$, ".gif",
      CommonMessages.exportGraphFormatGIFDescription$, true, true)
    {
      @Override
      public VectorGraphics createGraphics(Path targetFile, Component component)
      {
        try
        {
          return new ImageGraphics2D(targetFile.toFile(), component, "GIF");
        }
        catch (FileNotFoundException ex)
        {
          throw new UncheckedIOException(ex);
        }
      }
    },

    /** Vector graphics which supports curve and shapes */
    SVG(CommonMessages.exportGraphFormatSVGDisplayName$, ".svg",
      CommonMessages.exportGraphFormatSVGDescription$, false, true)
    {
      @Override
      public VectorGraphics createGraphics(Path targetFile, Component component)
      {
        VectorGraphics gfx;
        try
        {
          gfx = new SVGGraphics2D(targetFile.toFile(), component);
        }
        catch (IOException ex)
        {
          throw new UncheckedIOException(ex);
        }
        Properties vProperties = new Properties();
        // Turning compression off writes plain SVG instead of a compressed file.
        vProperties.setProperty(SVGGraphics2D.COMPRESS, "false");
        gfx.setProperties(vProperties);
        return gfx;
      }
    },

    /** Vector graphics which supports curve and shapes */
    PDF(CommonMessages.exportGraphFormatPDFDisplayName$, ".pdf",
      CommonMessages.exportGraphFormatPDFDescription$, false, true)
    {
      @Override
      public VectorGraphics createGraphics(Path targetFile, Component component)
      {
        try
        {
          return new PDFGraphics2D(targetFile.toFile(), component);
        }
        catch (FileNotFoundException ex)
        {
          throw new UncheckedIOException(ex);
        }
      }
    },

    /** Vector graphics which supports curve and shapes */
    EPS(CommonMessages.exportGraphFormatEPSDisplayName$, ".eps",
      CommonMessages.exportGraphFormatEPSDescription$, false, false)
    {
      @Override
      public VectorGraphics createGraphics(Path targetFile, Component component)
      {
        PSGraphics2D ips;
        try
        {
          ips = new PSGraphics2D(targetFile.toFile(), component);
        }
        catch (FileNotFoundException ex)
        {
          throw new UncheckedIOException(ex);
        }
        Properties pProperties = new Properties();
        pProperties.setProperty(PSGraphics2D.ORIENTATION, "Portrait");
        pProperties.setProperty(PSGraphics2D.TITLE, "Exported Spectrum Image");
        ips.setProperties(pProperties);
        return ips;
      }
    };
    
    /** The file name extension, e.g. ".png"
      * <p>(lowercase). 
      * */
    private final String extension;
    
    /** File filter built from the display name and extension of this format */
    private final PatternFileFilter displayName;

    /** A description of the format */
    private final String description;

    /** Does this format support a line width */
    private final boolean supportsLineWidth;

    /** Does this format support a shaded background */
    private final boolean supportsShading;

    /** @param extension - the file name extension for this format (".png").
      * @param displayName - the GUI name for this format
      * @param description - a longer description of the format
      * @param supportsShading - does this format allow a shaded background
      * @param supportsLineWidth - does this format allow variable spectrum line widths */
    private ImageFormat(String displayName, String extension, String description,
                        boolean supportsLineWidth, boolean supportsShading)
    {
      // description is checked twice and displayName never, so a blank display name is accepted;
      // the extension must start with a dot.
      if (Strings.isBlank(description) || Strings.isBlank(extension)
        || Strings.isBlank(description) || !extension.startsWith("."))
      {
        throw new IllegalArgumentException();
      }
      // Only the stored extension is lowercased; the file filter is built from the extension as
      // given.
      this.extension = extension.toLowerCase();
      this.displayName = new PatternFileFilter(displayName, extension);
      this.description = description;
      this.supportsLineWidth = supportsLineWidth;
      this.supportsShading = supportsShading;
    }

    /** @return e.g. "PNG". */
    @Override public String toString()
    {
      // Strips the dot and uppercases the extension, e.g. ".png" becomes "PNG".
      return extension.replaceAll("\\.","").toUpperCase();
    }

    /** @return the name extension for files in this format (e.g. ".png") */
    public String getExtension()
    {
      return extension;
    }

    /** Return a String description of the label which may appear in a dialog.
      * May differ from the short name returned by {@link #toString}. */
    @Override
    public String getLabel()
    {
      return displayName.getDescription();
    }

    /** @return a description of the file format */
    public String getDescription()
    {
      return description;
    }

    /** @return the file filter for this file format. */
    public PatternFileFilter getName()
    {
      return displayName;
    }

    /** @return true if this format supports a shaded area under the lines. */
    public boolean getSupportsShading()
    {
      return supportsShading;
    }

    /** @return true if this graphic would support setting the size of lines that
      * depict the spectrum. */
    public boolean getSupportsLineWidth()
    {
      return supportsLineWidth;
    }

    /** Build a new {@link VectorGraphics} object 
      * to render the graph for this format.
      * @param component - the AWT component handed to the graphics factory.
      * @return e.g. {@link PSGraphics2D}, {@link PDFGraphics2D},
      * {@link SVGGraphics2D}, {@link ImageGraphics2D} */
    public abstract VectorGraphics createGraphics(Path targetFile, Component component);

  }


  void setFormat(final ImageFormat format)
  {
    // Every setter applies its change on the UI thread, so listeners are notified there and not on
    // the caller's thread.
    runOnUiThread(new Runnable() { @Override public void run()
    {
      if (format != GraphExportSettings.this.format)
      {
        GraphExportSettings.this.format = format;
        // Shading is switched off before "ed.format" is sent, so format listeners already see the
        // adjusted shade flag.
        if (!GraphExportSettings.this.format.getSupportsShading())
        {
          setShadeArea(false);
        }
        notifyListeners("ed.format");
      }
    }});
  }

  public ImageFormat getFormat()
  {
    return format;
  }


  void setShadeArea(final boolean shade)
  {
    runOnUiThread(new Runnable() { @Override public void run()
    {
      if (shade != GraphExportSettings.this.shadeArea)
      {
        GraphExportSettings.this.shadeArea = shade;
        notifyListeners("ed.shade");
      }
    }});
  }

  public boolean getShadeArea()
  {
    return shadeArea;
  }


  void setTargetFile(final Path targetFile)
  {
    runOnUiThread(new Runnable() { @Override public void run()
    {
      // Compares references, not path contents, so setting an equal but distinct Path still
      // notifies "ed.target".
      if (targetFile != GraphExportSettings.this.targetFile)
      {
        GraphExportSettings.this.targetFile = targetFile;
        notifyListeners("ed.target");
      }
    }});
  }

  public Path getTargetFile()
  {
    return targetFile;
  }


  /** @param imageSize - the new image size. */
  void setImageSize(final ImageSize imageSize)
  {
    // Null is rejected on the calling thread, before the work is handed to the UI thread.
    Preconditions.checkNotNull(imageSize);
    runOnUiThread(new Runnable() { @Override public void run()
    {
      // Each dimension is raised to at least 1, e.g. a 0 x 250 request is stored as 1 x 250.
      ImageSize roundedSize = new ImageSize(Math.max(1, imageSize.getWidth()), Math.max(1, imageSize.getHeight()));
      // Equal sizes are ignored, so "img.size" fires only when the stored size actually changes.
      if (!GraphExportSettings.this.imageSize.equals(roundedSize))
      {
        GraphExportSettings.this.imageSize = roundedSize;
        notifyListeners("img.size");
      }
    }});
  }

  /** @return the size of the exported image */
  public ImageSize getImageSize()
  {
    return imageSize;
  }

  /** A width/height pair which requires non-negative, finite values. */
  public static class ImageSize
  {
    private final double width;
    private final double height;

    /** Constructor
      * @param width - pixel width of the exportImage
      * @param height - pixel height of the exportImage */
    public ImageSize(double width, double height)
    {
      Preconditions.checkArgument(width >= 0);
      Preconditions.checkArgument(height >= 0);
      Preconditions.checkArgument(!Double.isInfinite(height));
      Preconditions.checkArgument(!Double.isInfinite(width));
      Preconditions.checkArgument(!Double.isNaN(height));
      Preconditions.checkArgument(!Double.isNaN(width));
      this.width = width;
      this.height = height;
    }

    /** @return pixel width of the exportImage. */
    public double getWidth()
    {
      return width;
    }

    /** @return pixel height of the exportImage. */
    public double getHeight()
    {
      return height;
    }

    public Dimension toDimension()
    {
      // Casting truncates toward zero, e.g. 120.9 x 80.5 becomes a 120 x 80 Dimension.
      return new Dimension((int)width, (int)height);
    }

    // Java Object overrides //////////////////////////////////////////////////

    /** @return true if the two sizes are equal (virtual from {@code Object}). */
    @Override public boolean equals(Object other)
    {
      boolean result = false;
      if (other instanceof ImageSize)
      {
        ImageSize that = (ImageSize)other;
        // Compares exact double values, so sizes differing by a tiny rounding error are not equal.
        result = (that.height == this.height && that.width == this.width);
      }
      return result;
    }

    /** @return a hash code for this object
      * (virtual from {@code Object}). */
    @Override public int hashCode()
    {
      // Equal sizes give equal hashes, which keeps this consistent with equals.
      return (int)(height + 13 * width);
    }

    /** @return a string description of this object
      * (virtual from {@code Object}). */
    @Override
    public String toString()
    {
      return "[Dimension2D: " + width + " x " + height + "]";
    }

  }
}
