package bratenia.ccma.license.data;

import bratenia.ccma.license2.License;
import bratenia.ccma.license.rules.LicenseRules;
import bratenia.util.output.XmlConverter;
import bratenia.util.output.XmlWriter;

/**
 * LicenseDataConverter parses License data, and convertor for License data.
 */
public final class LicenseDataConverter extends XmlConverter
{
   /**
    * Parses 'stream' and returns the new License.
    * 
    * @param stream - source of XML data
    */
   public License parse(Object stream)
   {
      if ( stream == null )
      {
         throw new IllegalArgumentException();
      }
      
      License result = null;
      
      LicenseBuilder license = new LicenseBuilder();
      
      if ( digest(stream, license, new LicenseRules()) )
      {
         result = license.build();
      } 
      
      return result;
   }

   /**
    * Serializes License.
    * 
    * @param out - output stream
    * @param data - license data object
    */
   public void write(final XmlWriter out, final License data)
   {
      if ( out == null 
            || data == null )
      {
         throw new IllegalArgumentException();
      }
      
      // Only levels ONE to SIX are written; any other level produces no output and no error.
      switch ( data.getLevel() ) 
      {
         case ONE : case TWO : case THREE : case FOUR : case FIVE : case SIX :
            // The last listed case, so falling through into default has no effect.
            LicenseRules.writeLicense(out, data);
         default : // ignore 
      }
   }
   
   /*
    * Implemented methods from XmlConverter.
   */
   @Override
   public void writeObject(XmlWriter out, Object data)
   {
      write(out, (License) data);
   }

   @Override
   public Object readObject(Object stream)
   {
      return parse(stream);
   }
}
