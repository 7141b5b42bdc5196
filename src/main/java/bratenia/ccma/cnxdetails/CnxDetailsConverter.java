/*
 * Reads and writes conversion details as XML: parse runs the source through the Digester rules of
 * CnxDetailsRules into a new CnxDetailsBuilder, and write passes a PersistentState to the static
 * writer in that rules class. readObject and writeObject take plain Objects and pass them on to
 * these two.
 */
package bratenia.ccma.cnxdetails;

import bratenia.ccma.core.io.cnx.PersistentState;
import bratenia.ccma.cnxdetails.rules.CnxDetailsRules;
import bratenia.util.output.XmlConverter;
import bratenia.util.output.XmlWriter;

/**
 * Parsers for CNX data, and convertor for PersistentState.
 * 
 */
public class CnxDetailsConverter
   extends
   XmlConverter
{

   /**
    * Parses 'src'
    */
   public PersistentState parse(Object src)
   {
      if ( src == null )
      {
         throw new IllegalArgumentException("null input received");
      }

      PersistentState ret = null;
      CnxDetailsBuilder tempCNXDetails = new CnxDetailsBuilder();
      CnxDetailsRules cnxDetailsRules = new CnxDetailsRules();

      // Even after a successful digest the result can be null, because getCNXDetails returns null
      // when any field fails validation.
      if ( digest(src, tempCNXDetails, cnxDetailsRules) )
      {
         ret = tempCNXDetails.getCNXDetails();
      }

      return ret;
   }

   /**
    * Serializes PersistentState.
    * 
    * @param out
    *            - output writer
    * @param data
    *            - PersistentState data
    */
   public void write(XmlWriter out, PersistentState data)
   {

      if ( out == null
          || data == null )
      {
         throw new IllegalArgumentException("received null params");
      }

      CnxDetailsRules.writeCnxDetails(out, data);
   }

   @Override
   public void writeObject(XmlWriter out, Object data)
   {
      // Any argument that is not a PersistentState fails here with a ClassCastException.
      write(out, (PersistentState) data);
   }

   @Override
   public Object readObject(Object src)
   {
      return parse(src);
   }
}
