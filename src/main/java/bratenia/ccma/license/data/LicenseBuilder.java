/*
 * Collects license fields as text, one setter call at a time from the Digester rules, and converts
 * each to a typed value. Unset fields keep sentinel values, null for references and -10 for dates,
 * and isValid checks each field against its sentinel. build therefore returns null whenever any
 * field is missing, blank or failed to parse.
 */
package bratenia.ccma.license.data;

import bratenia.ccma.license2.License;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.license2.LicenseKeyLevel;
import bratenia.util.Strings;
import bratenia.util.log.Log;

import java.util.EnumSet;

/**
 * Builds a valid License from the data parsed by LicenseRules,
 * and get license can be accessed by calling build(). 
 */
public final class LicenseBuilder
{
   private static final String nullLicensee = null;
   private static final String nullEditionString = null;
   private static final String nullActivationKey = null;
   private static final LicenseKeyLevel nullLicenseKey = null;
      
   // BEGIN License data
   private String licensee = nullLicensee;
   private String editionString = nullEditionString;
   private String activationKey = nullActivationKey;
   /**
    * -10 marks a date as unset or unparseable, and a parsed value of exactly -10 is treated the
    * same way.
    */
   private long lastSaveDateMs = -10;
   private long expiryDateMs = -10;
   private LicenseKeyLevel licenseKey = nullLicenseKey;
   /**
    * Because this is an EnumSet, a feature code that appears more than once adds only one entry.
    */
   private final EnumSet<LicenseFeature> licenseFeatures = EnumSet.noneOf(LicenseFeature.class);
   // END License data

   /**
    * Check if all data is valid.
    * @return true/false
    */
   private boolean isValid()
   {
      boolean spectrumHeaderIsValid = true;
      // Every check runs even after an earlier one fails, so the log lists every bad field, not
      // just the first. Blank text such as "  " fails the same way as null.
      if ( licensee == nullLicensee 
            || Strings.isBlank(licensee) )
      {
         Log.log(" * bad licensee");
         spectrumHeaderIsValid = false;
      }
      if ( editionString == nullEditionString
            || Strings.isBlank(editionString) )
      {
         Log.log(" * bad edition string");
         spectrumHeaderIsValid = false;
      }
      if ( activationKey == nullActivationKey
            || Strings.isBlank(activationKey) )
      {
         Log.log(" * bad activation key");
         spectrumHeaderIsValid = false;
      }
      if ( lastSaveDateMs == -10 )
      {
         Log.log(" * bad last save date");
         spectrumHeaderIsValid = false;
      }
      if ( expiryDateMs == -10 )
      {
         Log.log(" * bad expiry date");
         spectrumHeaderIsValid = false;
      }
      if ( licenseKey == nullLicenseKey )
      {
         Log.log(" * bad license key");
         spectrumHeaderIsValid = false;
      }
      // At least one recognised feature is required.
      if ( licenseFeatures.isEmpty() )
      {
         Log.log(" * no license features");
         spectrumHeaderIsValid = false;
      }
      return spectrumHeaderIsValid;
   }
           
   public void setLicensee(String aLicensee)
   {
      licensee = aLicensee;
   }
   
   public void setEditionString(String aEditionString)
   {
      editionString = aEditionString;
   }
   
   public void setActivationKey(String aActivationKey)
   {
      activationKey = aActivationKey;
   }
   
   public void setLastSaveDateMs(String stringLSD)
   {
      try 
      {
         // For example, "abc" throws NumberFormatException and leaves -10, so build later returns
         // null.
         lastSaveDateMs = Long.parseLong(stringLSD);
      }  
        catch ( NumberFormatException ex ) 
        { 
            lastSaveDateMs = -10;
        }
   }
           
   public void setExpiryDateMs(String stringED)
   {
      try 
      {
         expiryDateMs = Long.parseLong(stringED);
      }  
        catch ( NumberFormatException ex ) 
        { 
            expiryDateMs = -10;
        }
   }
   
   public void setLicenseKey(String stringLK)
   {
      licenseKey = LicenseKeyLevel.fromString(stringLK);
   }
   
   public void addLicenseFeature(String stringLF)
   {
      // Codes that fromCode does not recognise come back as null and are dropped without a
      // message, which can leave the set empty and fail validation.
      LicenseFeature licenseFeature= LicenseFeature.fromCode(stringLF);
      if ( licenseFeature != null )
      {
         licenseFeatures.add(licenseFeature);
      }
            
   }
   
   /**
    * Returns the new License using current data.
    * 
    * @return the License, or null if the data is invalid
    */
   License build()
   {
      // LicenseDataConverter.parse reaches this only after digest succeeds, and a failed check
      // here makes parse return null as well.
      if ( !isValid() )
      {
         return null;
      }
      
      return License.create(editionString, licensee, activationKey, lastSaveDateMs, expiryDateMs, licenseKey, licenseFeatures);
   }
   
}
