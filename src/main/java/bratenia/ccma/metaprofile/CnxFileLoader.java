/*
 * Opens a document in one of three ways: from a header already carried in the launch settings, by
 * loading a native file with CnxFiles, or by converting a foreign spectrum file with conditions
 * chosen by the user. validatePath shows the converter dialog and stores its result in cnxFile, so
 * it must run before openDocument for a conversion to happen. On success openDocument records the
 * working directory and sets fromCnxFile, and updateDocumentState later copies both into the
 * DocumentState. Any failure makes the task silent, and only an open that is not silent reaches
 * the subclass check acceptsCnx.
 */
package bratenia.ccma.metaprofile;

import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.document.command.DocumentFrame;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.graph.view.GraphSaveTask;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.ConnectionModel;
import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.conversion.ConversionError;
import bratenia.ccma.conversion.ConversionOutcome;
import bratenia.ccma.conversion.DataPathResolver;
import bratenia.ccma.conversion.SpectrumConverter;
import bratenia.ccma.converter.filetype.ConverterDialog;
import bratenia.ccma.converter.filetype.FileType;

import java.nio.file.Files;
import java.nio.file.Path;

public abstract class CnxFileLoader // abstract because it has unimplemented
                                    // 'acceptsCnx()' method
                                    // and should never be instantiated
   extends
   GraphSaveTask
{
   private ConversionConditions cnxFile = null;
   private boolean fromCnxFile = false;
   private DocumentState.DocumentFile cnxFileLocation = null;

   /**
    * A header in the settings means the document came from an existing file, so its location and
    * modified flag are taken from the settings.
    */
   public CnxFileLoader(
         GraphViewBase graphView,
         LaunchParams settings)
   {
      super(graphView, settings);

      if ( settings.hasHeader() )
      {
         cnxFileLocation = settings.getDocumentFile();
         fromCnxFile = settings.isModified();
      }
   }

   protected LaunchParams getSettings()
   {
      // This calls super directly because getOpenParams is overridden below to return getSettings,
      // so a plain call would recurse without end.
      return super.getOpenParams();
   }

   @Override
   protected final Path chooseFile()
   {
      // Non-interactive launches skip the file chooser and use the path given in the settings.
      if ( getSettings().isInteractive() )
      {
         return super.chooseFile();
      }
      return getSettings().getPath();
   }

   @Override
   protected void updateDocumentState(Path nmrFileLocation)
   {
      // With a supplied header or conversion conditions, the document's file becomes
      // cnxFileLocation, not nmrFileLocation.
      if ( getSettings().hasHeader()
           || cnxFile != null )
      {
         DocumentState vd = getController().isVisible();
         vd.setModified(fromCnxFile);
         vd.setFile(cnxFileLocation);

         // The document is read-only only when a location is known, its file exists and it is not
         // writable, so a location whose file does not exist yet stays editable.
         vd.setReadOnly(cnxFileLocation == null ? false : Files.exists(cnxFileLocation.getPath()) &&
                                                          !Files.isWritable(cnxFileLocation.getPath()));
      }
      else
      {
         super.updateDocumentState(nmrFileLocation);
      }
   }

   protected abstract boolean acceptsCnx(ConnectionModel header);

   @Override
   protected void validatePath(Path argObj)
   {
      super.validatePath(argObj);

      if ( getSettings().isInteractive() )
      {
         // prompt user for conversion details
         DocumentFrame frame = getController().getPopupMenu();
         FileType detectedType = FileType.detect(argObj);
         // Unknown types get no dialog and leave cnxFile null, so openDocument loads the path as a
         // native file.
         if ( detectedType.isKnown() )
         {
            ConverterDialog converterDialog = new ConverterDialog(frame, detectedType);

            converterDialog.show();
            Object data = converterDialog.getValue();

            cnxFile = (ConversionConditions) data;

            // A null dialog value makes the task silent, so openDocument returns before calling
            // acceptsCnx.
            if ( cnxFile == null )
            {
               setSilent(true);
            }
         }
      }
   }

   @Override
   protected final boolean openDocument(Path argObj)
   {
      Path nmrFile = argObj;

      ConnectionModel header = null;

      boolean parseSuccess = true;

      if ( getSettings().hasHeader() )
      {
         header = getSettings().getHeader();
      }
      else
      {
         if ( cnxFile != null )
         {

            ConversionOutcome result = SpectrumConverter.convert(nmrFile, cnxFile);
            header = result.getReport();

            // checkDetails passes only when every conversion error is recoverable, and even then a
            // null report counts as a failure.
            if ( checkDetails(result) )
            {
               if ( header != null )
               {
                  Path workingDir = DataPathResolver.resolveDirectory(nmrFile);
                  cnxFileLocation = new DocumentState.DocumentFile(workingDir, false);
                  fromCnxFile = true;
               }
               else
               {
                  parseSuccess = false;
                  setSilent(true);
               }
            }
            else
            {
               parseSuccess = false;
               setSilent(true);
            }
         }
         else
         {
            header = CnxFiles.load(nmrFile);
            if ( header == null )
            {
               parseSuccess = false;
               setSilent(true);
            }
         }
      }

      if ( !parseSuccess )
      {
         setSilent(true);
      }
      else
      {
         assert ( header != null );
      }

      // The silent flag can also come from validatePath; in that case a successful load still
      // returns true without calling acceptsCnx.
      if ( isSilent() )
      {
         return parseSuccess;
      }
      return acceptsCnx(header);
   }

   /**
    * Checks whether all errors of the conversion result are recoverable.
    * 
    * @param result
    * @return false if not
    */
   protected boolean checkDetails(ConversionOutcome result)
   {
      return ConversionError.allRecoverable(result.getErrors());
   }

   @Override
   protected LaunchParams getFileSource()
   {
      return getSettings();
   }

   @Override
   protected LaunchParams getOpenParams()
   {
      return getSettings();
   }
}
