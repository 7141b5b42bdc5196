package bratenia.ccma.packdetails.rules;

import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.pack.PackDetails;
import bratenia.util.output.XmlWriter;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * A Digester ruleset which parses and marshals Pack Details data.
 */
public class PackDetailsRules extends RuleSetBase {

	
	@Override
	public void addRuleInstances(Digester digester) {
		/*
		 * <packDetails
		 * 		xmlns="bratenia:oddjob:packdetails:1">
		 *    <name>my shiny new pack</name>
		 *    <seal>12345-67890-4114953-535333-1516518da8513e</seal>
		 *    <contents>
		 *       <compound backupName="I am a picnic table" type="region">
		 *          <packEntry>I am a picnic table (00).ccpack.cce</packEntry>
		 *          <uuid>12345-67890-4114953-535333-1516518da8513e</uuid>
		 *          <lastSaveDateMs>9876543210</lastSaveDateMs>
		 *       </compound>
		 *       <compound backupName="I am Peak" type="Peak">
		 *          <packEntry>I am Peak (00).ccpack.cce</packEntry>
		 *          <uuid>12345-67890-4114953-535333-1516518da8513e</uuid>
		 *          <lastSaveDateMs>9876543210</lastSaveDateMs>
		 *       </compound>
		 *       <compound backupName="I am Also Peak" type="Peak">
		 *          <packEntry>I am Also Peak (00).ccpack.cce</packEntry>
		 *          <uuid>12345-67890-4114953-535333-1516518da8513e</uuid>
		 *          <lastSaveDateMs>9876543210</lastSaveDateMs>
		 *       </compound>
		 *       <compound backupName="I am Region" type="region">
		 *          <packEntry>I am Region (00).ccpack.cce</packEntry>
		 *          <uuid>12345-67890-4114953-535333-1516518da8513e</uuid>
		 *          <lastSaveDateMs>9876543210</lastSaveDateMs>
		 *       </compound>
		 *    </contents>
		 * </packDetails>
		 */
		digester.addCallMethod("packDetails/name", "setName", 0);
		// Zero parameters passes the element body text as the single argument.
		digester.addCallMethod("packDetails/seal", "setSeal", 0);
		// addEntry runs when the compound element ends, after its five parameters are gathered; a
		// missing child element passes null for its slot.
		digester.addCallMethod("packDetails/contents/compound", "addEntry", 5);
		digester.addCallParam("packDetails/contents/compound/uuid", 0);
		digester.addCallParam("packDetails/contents/compound/lastSaveDateMs", 1);
		// backupName and type come from attributes of the compound element, the rest from child
		// element text.
		digester.addCallParam("packDetails/contents/compound", 2, "backupName");
		digester.addCallParam("packDetails/contents/compound", 3, "type");
		digester.addCallParam("packDetails/contents/compound/packEntry", 4);
	}

	/**
	 * Write the given pack details instance to the given output stream via.
	 * the given writer
	 *
	 * @param 	writer the output writer to send the xml text to
	 * @param 	details the pack details to write
	 */
	public static final void writePackDetails(XmlWriter writer, PackDetails details) {
		if (writer == null || details == null) throw new IllegalArgumentException("recieved null params!");
		Map mapTmp = Maps.newHashMap();
		// Must match getNamespaceURI so the written file parses back with these rules.
		mapTmp.put("xmlns", "bratenia:oddjob:packdetails:1");
		writer.startTag("packDetails", mapTmp);
		writer.writeElement("name", null, details.getName());
		// The seal is optional; without it no seal element is written and parsing leaves the seal
		// null.
		if (details.getSeal() != null) writer.writeElement("seal", null, details.getSeal().toString());
		Map<CompoundKey, String> mappings = details.getMappings();

		// An empty or null map writes no contents element at all.
		if (mappings != null && !mappings.isEmpty()) {
			writer.startTag("contents");
			Iterator<CompoundKey> iter = mappings.keySet().iterator();
			while (iter.hasNext()) {
				CompoundKey key = iter.next();
				// mapTmp is reused for each compound's attributes, so it is cleared first to drop
				// the previous entry's keys.
				mapTmp.clear();
				String entryName = mappings.get(key);
				mapTmp.put("backupName", key.getName());
				// Written in lower case; addEntry also accepts the capitalised form.
				mapTmp.put("type", key.isPeak() ? "peak" : "region");
				writer.startTag("compound", mapTmp);
				writer.writeElement("packEntry", null, entryName);
				writer.writeElement("uuid", null, key.getId().toString());
				// The time is written as its decimal string, which addEntry reads back with
				// Long.parseLong.
				writer.writeElement("lastSaveDateMs", null, "" + key.getTime());
				writer.endTag("compound");
			}
			writer.endTag("contents");
		}
		writer.endTag("packDetails");
	}

	public String getNamespaceURI() {
		return "bratenia:oddjob:packdetails:1";
	}
} // end
