package bratenia.ccma.cnxdetails;

import bratenia.ccma.core.io.cnx.PersistentState;
import bratenia.ccma.converter.filetype.FileType;
import bratenia.util.log.Log;

/**
 * Builds a valid PersistentState from the data parsed by CnxDetailsRules,
 * after a PersistentState Object has been created it can be accessed by
 * calling getCNXDetails().
 */
public class CnxDetailsBuilder
{

   private static final FileType noSource = null;

   // BEGIN Persistent State data
   private int cnxVersion = -1;
   private String cnxCreator = "";
   private long creationDateMs = -1;
   /**
    * Starts as UNKNOWN, not null, so a file without a type element still passes the null check in
    * isValid.
    */
   private FileType nmrFileType = FileType.UNKNOWN;
   private String conversionLog = "";
   // END Persistent State data

   /**
    * @return true if all data is valid
    */
   private boolean isValid()
   {
      boolean result = true;
      // All checks run instead of stopping at the first failure, so every bad field is logged.
      if ( cnxVersion == -1
          || cnxVersion < 7 )
      {
         Log.log(" * bad cnx version");
         result = false;
      }
      if ( cnxCreator == null
          || cnxCreator.isEmpty() )
      {
         Log.log(" * bad creator");
         result = false;
      }
      if ( creationDateMs == -1 )
      {
         Log.log(" * bad creation date");
         result = false;
      }
      // Rejects only a null type, which fromCode may return for an unrecognised code.
      if ( nmrFileType == noSource )
      {
         Log.log(" * bad fid source");
         result = false;
      }
      if ( conversionLog == null )
      {
         Log.log(" * bad converter log");
         result = false;
      }
      return result;
   }

   /**
    * Sets the CNX version value.
    * 
    * @param cnxVersionStr
    */
   public final void setCNXVersion(String cnxVersionStr)
   {
      try
      {
         cnxVersion = Integer.parseInt(cnxVersionStr);
      }
      catch ( NumberFormatException ex )
      {
         // Unparsable or absent text falls back to the unset marker, which is then rejected during
         // validation.
         cnxVersion = -1;
      }
   }

   /**
    * Sets the CNX creator value.
    * 
    * @param cnxCreator
    */
   public final void setCNXCreator(String cnxCreator)
   {
      this.cnxCreator = cnxCreator;
   }

   /**
    * Sets the creation date value.
    * 
    * @param creationDateMsStr
    */
   public final void setCreationDateMs(String creationDateMsStr)
   {
      try
      {
         creationDateMs = Long.parseLong(creationDateMsStr);
      }
      catch ( NumberFormatException ex )
      {
         creationDateMs = -1;
      }
   }

   /**
    * Sets the original File type value.
    * 
    * @param nmrFileTypeId
    */
   public final void setNMRFiletype(String nmrFileTypeId)
   {
      // Both the older fidSourceUID element and nmrFileType route here; whichever is parsed last
      // wins.
      nmrFileType = FileType.fromCode(nmrFileTypeId);
   }

   /**
    * Sets the conversion log string value.
    * 
    * @param conversionLog
    */
   public final void setConversionLog(String conversionLog)
   {
      this.conversionLog = conversionLog;
   }

   /**
    * Returns the new PersistentState using current data.
    */
   public PersistentState getCNXDetails()
   {
      PersistentState result = null;
      if ( isValid() )
      {
         result = new PersistentState(cnxVersion, cnxCreator, creationDateMs, nmrFileType, conversionLog);
      }
      // Returns null when invalid; callers must handle the null rather than expect an exception.
      if ( result == null )
         Log.log("ERROR: invalid spectrum data");
      return result;
   }
}
