/*
 * Common base for spectral file readers, plus the factory that picks one. create detects the
 * file's type and repeats that format's own check on the path. Only then does it build the
 * matching reader, and only the Agilent FID and Bruker FID readers receive the conversion
 * conditions. The factory and the constructor both check that they are not on the graphics thread,
 * since detection reads from the file system. Subclasses expose acquisition parameters and data
 * points through the abstract accessors, and can use readText to load a capped text file.
 */
package bratenia.ccma.converter.filetype;

import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.converter.bruker.Bruker1rReader;
import bratenia.ccma.converter.bruker.BrukerFidReader;
import bratenia.ccma.fid.jcamp.JcampSpectrum;
import bratenia.ccma.jeol.JeolData;
import bratenia.ccma.converter.mnova.MnovaFile;
import bratenia.ccma.processing.conversion.converter.filetype.nmrpipe.NMRPipeFidFile;
import bratenia.ccma.processing.conversion.converter.filetype.nmrpipe.NMRPipeFtFile;
import bratenia.ccma.importer.varian.VarianFidFile;
import bratenia.ccma.importer.varian.VarianPhasefile;
import bratenia.math.ComplexNumber;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

/**
 * The SpectrumFile abstract class is an internal (and simplified) representation of a single spectral file.
 */
public abstract class SpectrumFile {
   /**
    * If <tt>path</tt> points to a compatible file, then construct the corresponding <tt>SpectrumFile</tt>.
    */
   public static final SpectrumFile create(final Path path, final ConversionConditions conds) {
      GraphicsThreads.checkGraphicsThread(false);

      SpectrumFile data = null;

      final FileType type = FileType.detect(path);
      assert (type != null);

      // A type returned by detect can still give null here: each case repeats its format check and
      // leaves data null when that check fails, and UNKNOWN also reaches the default with data
      // null, so callers must handle null.
      switch (type) {
      case AGILENT_FID:
         if (VarianFidFile.hasProcpar(path)) {
            data = new VarianFidFile(path, conds);
         }
         break;
      case AGILENT_PHASEFILE:
         if (VarianPhasefile.hasProcpar(path)) {
            data = new VarianPhasefile(path);
         }
         break;
      // Both JCAMP variants are read by the same class; only detect tells them apart.
      case JCAMP:
      case JCAMP_FID:
         if (JcampSpectrum.isSupportedFile(path)) {
            data = new JcampSpectrum(path);
         }
         break;
      case BRUKER_1R:
         if (Bruker1rReader.isValidDataset(path)) {
            data = new Bruker1rReader(path);
         }
         break;
      case BRUKER_FID:
         if (BrukerFidReader.isValidPath(path)) {
            data = new BrukerFidReader(path, conds);
         }
         break;
      // Both JEOL variants are likewise read by JeolData.
      case JEOL_FID:
      case JEOL_PROC:
         if (JeolData.isJdfFile(path)) {
            data = new JeolData(path);
         }
         break;
      case NMRPIPE_FID:
         if (NMRPipeFidFile.readHeaderFromFile(path)) {
            data = new NMRPipeFidFile(path);
         }
         break;
      case NMRPIPE_FT2:
         if (NMRPipeFtFile.isFtFile(path)) {
            data = new NMRPipeFtFile(path);
         }
         break;
      case MNOVA:
         if (MnovaFile.isMnovaFile(path)) {
            data = new MnovaFile(path);
         }
         break;
      default:
         break;
      }

      return data;
   }

   /**
    * Constructs an object encapsulating everything we know about a given spectral file.
    */
   protected SpectrumFile() {
      GraphicsThreads.checkGraphicsThread(false);
   }

   /**
    * Never returns null: a null path, or any exception while reading, gives an empty string, and
    * the failure is logged. The read is decoded as UTF-8 and capped by a limit of 1024 * 1024,
    * that is 1,048,576.
    */
   protected final String readText(final Path path) {
      String result = "";
      try {
         if (path != null) {
            result = PathUtil.readTextLimited(path, StandardCharsets.UTF_8, 1024 * 1024);
         }
      } catch (Exception exc) {
         Log.logWithCause("Couldn't read file into string: " + path, exc);
         result = "";
      }

      return result;
   }

   // Accessors

   public abstract double getSpectralWidth();

   public abstract double getMagnetFrequency();

   public abstract long getTimestamp();

   public abstract String getPulseSequence();

   public abstract int getTransientCount();

   public abstract double getTemperature();

   public abstract double getFirstDelay();

   public abstract String getTitle();

   public abstract ComplexNumber[] getDataPoints();

   public abstract boolean isComplex();

   public abstract double getZeroHzRatio();

   public abstract List getParameters();

   // Attributes

   public static final String PLACEHOLDER_TEXT = null;
}
