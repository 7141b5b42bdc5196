package bratenia.ccma.converter.filetype;

import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.converter.bruker.Bruker1rReader;
import bratenia.ccma.converter.bruker.BrukerFidReader;
import bratenia.ccma.fid.jcamp.JcampSpectrum;
import bratenia.ccma.jeol.JeolData;
import bratenia.ccma.converter.mnova.MnovaFile;
import bratenia.ccma.processing.conversion.converter.filetype.nmrpipe.NMRPipeFidFile;
import bratenia.ccma.processing.conversion.converter.filetype.nmrpipe.NMRPipeFtFile;
import bratenia.ccma.importer.varian.VarianFidFile;
import bratenia.ccma.importer.varian.VarianPhasefile;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The FileType enumeration lists all of the kinds of spectral files that we have compatibility with.
 */
public enum FileType {

   // Fields

   AGILENT_FID(ConverterMessages.fileTypeAgilentFID$, 1004, false),
   /**
    * The number is the persisted code matched by fromCode, so each must stay unique and unchanged.
    */
   AGILENT_PHASEFILE(ConverterMessages.fileTypeAgilentPhaseFile$, 1003, true),
   BRUKER_FID(ConverterMessages.fileTypeBrukerFID$, 1002, false),
   BRUKER_1R(ConverterMessages.fileTypeBruker1r$, 1001, true),
   JCAMP(ConverterMessages.fileTypeJCAMP$, 1005, true),
   JCAMP_FID(ConverterMessages.fileTypeJCAMPFID$, 1010, true),
   JEOL_FID(ConverterMessages.fileTypeJEOLFID$, 1006, false),
   JEOL_PROC(ConverterMessages.fileTypeJEOLProc$, 1007, true),
   NMRPIPE_FID(ConverterMessages.fileTypeNMRPipeFID$, 1008, true),
   NMRPIPE_FT2(ConverterMessages.fileTypeNMRPipeFT2$, 1009, true),
   MNOVA(ConverterMessages.fileTypeMnova$, 1011, true),
   UNKNOWN(ConverterMessages.fileTypeUnrecognized$, 1000, true);

   // Attributes

   private final String description;
   private final int code;
   private final boolean phased;

   private static final Path EMPTY_PATH = Paths.get("");

   // Initialization

   /**
    * Defines a SpectrumFile type, providing its description, its code and its phase status.
    */
   private FileType(final String s, final int inc, final boolean isPhased) {
      description = s;
      code = inc;
      phased = isPhased;
   }

   // Static public methods

   /**
    * Returns true if the specified file type is readable.
    *
    * @param path Path to a potential spectral dataset file.
    * @return true if the file is readable by this system; false otherwise.
    */
   public static final boolean isRecognized(final Path path) {
      // Uses only the lightweight checks, so a JEOL or JCAMP file may count as recognised even if
      // detect later returns UNKNOWN.
      return (detectBasic(path) != UNKNOWN);
   }

   /**
    * Determines the FileType of the specified Path.
    *
    * @param path Path to a potential spectral dataset file.
    * @return the type if it can be determined from the path, or FileType.UNKNOWN otherwise.
    */
   public static final FileType detect(final Path path) {
      GraphicsThreads.checkGraphicsThread(false);

      // JEOL and JCAMP are first matched generically, then refined into FID or processed forms by
      // reading the file.
      FileType type = detectBasic(path);
      if (type == JEOL_FID || type == JEOL_PROC) {
         type = detectJeol(path);
      } else if (type == JCAMP || type == JCAMP_FID) {
         type = detectJcamp(path);
      }

      return type;
   }

   /**
    * Gets the type associated with the given code.
    *
    * @param token code to map against
    * @return the type associated with the specified token if this token is known; Otherwise FileType.UNKNOWN.
    */
   public static final FileType fromCode(final String token) {
      // Anything unparseable or negative, or with no matching code, maps to UNKNOWN instead of
      // throwing.
      FileType result = UNKNOWN;

      int value = -1;
      try {
         value = Integer.parseInt(token);
      } catch (NumberFormatException exc) {
         // Log error but don't throw an exception - the caller will just get UNKNOWN.
         Log.logWithCause("WARNING: encountered an unparseable FileType: ", exc);
      }

      if (value >= 0) {

         for (FileType type : FileType.values()) {
            if (value == type.code) {
               result = type;
               break;
            }
         }
      }

      return result;
   }

   // Static private methods

   /**
    * Use "lightweight" methods to detect the file's format if possible.
    *
    * @see #detect(Path)
    */
   private static final FileType detectBasic(final Path path) {
      FileType result = null;

      // Stage 0: Validate parameters.

      if (path == null || !Files.exists(path) || path.getNameCount() == 0 || path.equals(EMPTY_PATH)) {
         result = UNKNOWN;
      }

      // Stage 1: Do we know about this format?

      if (result == null && VarianFidFile.hasProcpar(path)) {
         result = AGILENT_FID;
      }

      if (result == null && VarianPhasefile.hasProcpar(path)) {
         result = AGILENT_PHASEFILE;
      }

      if (result == null && JcampSpectrum.isSupportedFile(path)) {
         result = JCAMP;
      }

      if (result == null && Bruker1rReader.isValidDataset(path)) {
         result = BRUKER_1R;
      }

      if (result == null && BrukerFidReader.isValidPath(path)) {
         result = BRUKER_FID;
      }

      if (result == null && JeolData.isJdfFile(path)) {
         // Every JEOL file is reported as JEOL_FID here; detectJeol tells FID from processed data.
         result = JEOL_FID;
      }

      if (result == null && NMRPipeFidFile.readHeaderFromFile(path)) {
         result = NMRPIPE_FID;
      }

      if (result == null && NMRPipeFtFile.isFtFile(path)) {
         result = NMRPIPE_FT2;
      }

      if (result == null && MnovaFile.isMnovaFile(path)) {
         result = MNOVA;
      }

      // Stage 2: Default result.

      if (result == null) {
         result = UNKNOWN;
      }

      assert (result != null);

      return result;
   }

   /**
    * Use "heavyweight" methods to detect a JEOL dataset's format.
    *
    * @see #detect(Path)
    */
   private static final FileType detectJeol(final Path path) {
      GraphicsThreads.checkGraphicsThread(false);

      // A null from the reader is mapped to UNKNOWN, so detect never returns null.
      FileType result = JeolData.detectFormat(path);
      if (result == null) {
         result = UNKNOWN;
      }

      return result;
   }

   /**
    * Use "heavyweight" methods to detect a JCAMP dataset's format.
    *
    * @see #detect(Path)
    */
   private static final FileType detectJcamp(final Path path) {
      GraphicsThreads.checkGraphicsThread(false);

      FileType result = JcampSpectrum.detectFormat(path);
      if (result == null) {
         result = UNKNOWN;
      }

      return result;
   }

   // Accessors

   public String getDescription() {
      return description;
   }

   public String getCodeString() {
      return String.valueOf(code);
   }

   public boolean isPhased() {
      return phased;
   }

   public boolean isKnown() {
      return this != UNKNOWN;
   }
}
