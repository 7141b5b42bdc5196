package bratenia.ccma.license;

import bratenia.ccma.license.data.LicenseDataConverter;
import bratenia.util.output.XmlClassConverter;

/**
 * LicenseConverter parses License data, and convertor for License data.
 */
public final class LicenseConverter extends XmlClassConverter
{
   /**
    * Constructor sets up Digester rules.
    */
   public LicenseConverter()
   {
      super(LicenseDataConverter.class);
      
      // config extra parse params 
      setNamespaceAware(true);
   }
}
