/*
 * Maps the elements under cnxDetails to the setters of CnxDetailsBuilder for reading, and writes a
 * PersistentState back out as those same elements. The writer uses the namespace that
 * getNamespaceURI reports, so a written file can be parsed again.
 */
package bratenia.ccma.cnxdetails.rules;

import bratenia.ccma.core.io.cnx.PersistentState;
import bratenia.ccma.converter.filetype.FileType;
import bratenia.util.output.XmlWriter;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Digester RuleSet implementation.
 * 
 */
public class CnxDetailsRules
   extends
   RuleSetBase
{

   /**
    * With a parameter count of 0, Digester passes each element's body text as the only String
    * argument, so every setter gets raw text and does its own parsing. Both fidSourceUID and
    * nmrFileType call setNMRFiletype, so if a file holds both, the one processed later wins.
    */
   public void addRuleInstances(Digester digester)
   {
      // call setCNXVersion(String)
      digester.addCallMethod("cnxDetails/cnxVersion",
         "setCNXVersion",
         0);

      // call setCNXCreator(String)
      digester.addCallMethod("cnxDetails/cnxCreator",
         "setCNXCreator",
         0);

      // call setCreationDateMs(String)
      digester.addCallMethod("cnxDetails/creationDateMs",
         "setCreationDateMs",
         0);

      // call setNMRFiletype(String) - old cnx files
      digester.addCallMethod("cnxDetails/fidSourceUID",
         "setNMRFiletype",
         0);

      // call setNMRFiletype(String)
      digester.addCallMethod("cnxDetails/nmrFileType",
         "setNMRFiletype",
         0);

      // call setConversionLog(String)
      digester.addCallMethod("cnxDetails/conversionLog",
         "setConversionLog",
         0);
   }

   @Override
   public String getNamespaceURI()
   {
      return "bratenia:oddjob:cnxdetails:1";
   }

   public static final void writeCnxDetails(XmlWriter out, PersistentState cnxDetails)
   {

      if ( out == null
          || cnxDetails == null )
      {
         throw new IllegalArgumentException("recieved null params!");
      }

      Map<String, String> attrs = Maps.newHashMap();
      attrs.put("xmlns", "bratenia:oddjob:cnxdetails:1");
      // Elements are written in a fixed order, and the version is written as the literal 7, which
      // is the lowest value CnxDetailsBuilder accepts.
      out.startTag("cnxDetails", attrs);
      attrs.clear();

      // cnxVersion
      out.writeElement("cnxVersion", null, Integer.toString(7));
      // cnxCreator
      out.writeElement("cnxCreator", null, cnxDetails.getCreator());
      // creationDateMs
      out.writeElement("creationDateMs", null, Long.toString(cnxDetails.getCreationDateMs()));
      // NMR filetype
      FileType nmrFileType = cnxDetails.getFileType();
      // The code string is what FileType.fromCode turns back into a FileType on reading; a null
      // file type would throw NullPointerException here.
      out.writeElement("nmrFileType", null, nmrFileType.getCodeString(), nmrFileType.toString());
      // conversion log
      out.writeElement("conversionLog", null, cnxDetails.getConversionLog());
      // end
      out.endTag("cnxDetails");
   }

}
