/*
 * Defines the version 6 digester mapping from smartCompoundset and listCompoundset elements to the
 * model classes. It also provides the writer that serializes a compoundset2 CompoundSet back into
 * the same element layout under the version 6 namespace. Unlike the older rules, these read a
 * compound's peak or region type from its type attribute, which writeCompoundSet also emits from
 * isPeak.
 */
package bratenia.ccma.compoundset.rules;

import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.compoundset2.SmartCompoundSet;
import bratenia.ccma.search.criteria.SearchCriterion;
import bratenia.ccma.search.criteria.SearchOperation.ValueType;
import bratenia.ccma.search.criteria.TypedValue;
import bratenia.ccma.compoundset.model.AbstractCompoundSet;
import bratenia.util.output.XmlWriter;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

public final class CompoundSetRulesV6 extends RuleSetBase {

	@Override
	public void addRuleInstances( final Digester digester ) {

		// The model classes are named in full because the compoundset2 SmartCompoundSet and
		// ListCompoundSet are imported for the writer.
		digester.addObjectCreate( "smartCompoundset", bratenia.ccma.compoundset.model.SmartCompoundSet.class );
		digester.addCallMethod( "smartCompoundset/name", "setName", 0 );
		digester.addCallMethod( "smartCompoundset/uuid", "setUUID", 0 );
		digester.addCallMethod( "smartCompoundset/magnetFrequencyMHz", "setMagnetFreqMHz", 0 );
		digester.addCallMethod( "smartCompoundset/matchAll", "setMatchAll", 0 );
		digester.addCallMethod( "smartCompoundset/filterRule", "addFilterRule", 4 );
		digester.addCallParam( "smartCompoundset/filterRule/searchField", 0 );
		digester.addCallParam( "smartCompoundset/filterRule/operator", 1);
		digester.addCallParam( "smartCompoundset/filterRule/arg", 2, "type");
		digester.addCallParam( "smartCompoundset/filterRule/arg", 3);
		digester.addSetRoot( "smartCompoundset", "add", AbstractCompoundSet.class.getName() );

		digester.addObjectCreate( "listCompoundset", bratenia.ccma.compoundset.model.ListCompoundSet.class );
		digester.addCallMethod( "listCompoundset/name", "setName", 0 );
		digester.addCallMethod( "listCompoundset/uuid", "setUUID", 0 );
		digester.addCallMethod( "listCompoundset/compound", "addCompound", 3 );
		digester.addCallParam( "listCompoundset/compound/uuid", 0 );
		// Passes the compound's type attribute, which addCompound accepts only as "peak" or
		// "region".
		digester.addCallParam( "listCompoundset/compound", 1, "type");
		digester.addCallParam( "listCompoundset/compound", 2, "backupName" );
		digester.addSetRoot( "listCompoundset", "add", AbstractCompoundSet.class.getName() );

	}

	public static final void writeCompoundSet( final XmlWriter xml, final CompoundSet root ){
		if( xml==null || root==null ) throw new IllegalArgumentException("received null params!");
		final String errorMessage = "Skipping unknown: ";

		// One map is reused for every attribute set, so each use clears it first so that earlier
		// entries do not carry over.
		final Map<String,String> attribs = Maps.newHashMap();

		// The declaration is written before the type check, so a root that is neither smart nor
		// list produces only the declaration.
		xml.writeDeclaration();
		if( root instanceof SmartCompoundSet ){
			final SmartCompoundSet smartRoot = (SmartCompoundSet) root;
			attribs.clear();
			attribs.put("xmlns", "bratenia:oddjob:compoundsets:6");
			xml.startTag("smartCompoundset", attribs);
			xml.writeElement("name", null, smartRoot.getName() );
			xml.writeElement("uuid", null, smartRoot.getUuid().toString() );
			final double freq = smartRoot.getMagnetFrequency();
			// Negative infinity is the unset marker, so the element is replaced by a comment;
			// reading that output back leaves the model's default, which passes validation.
			if( freq!=Double.NEGATIVE_INFINITY ){
				xml.writeElement("magnetFrequencyMHz", null, Double.toString(freq) );
			}else{
				xml.writeComment(errorMessage + "magnetFrequencyMHz");
			}

			xml.writeElement("matchAll", null, Boolean.toString( smartRoot.isMatchAll() ) );

			// An empty rule list gets a comment, and the loop below then writes no filterRule
			// elements.
			if( smartRoot.getRules().isEmpty() ){
				xml.writeComment(errorMessage + "filterRule(s)");
			}
			
			for( final SearchCriterion rule : (List<SearchCriterion>)smartRoot.getRules() ){
				xml.startTag("filterRule");
				xml.writeElement("searchField", null, rule.getField().getKey() );
				xml.writeElement("operator", null, rule.getOperator().getKey() );
				final TypedValue typedValue = rule.getArg();
				final ValueType type = typedValue.getType();
				attribs.clear();
				attribs.put("type", type.getKey() );
				// The type attribute and the formatted value match what the reader passes to
				// addFilterRule as parameters 2 and 3.
				xml.writeElement("arg", attribs, type.format(typedValue.getValue()) );		
				xml.endTag("filterRule");
			}

			xml.endTag("smartCompoundset");
		}else if(  root instanceof ListCompoundSet ){
			final ListCompoundSet listRoot = (ListCompoundSet) root;
			attribs.clear();
			attribs.put("xmlns", "bratenia:oddjob:compoundsets:6");
			xml.startTag("listCompoundset", attribs);		
			xml.writeElement("name", null, listRoot.getName() );
			xml.writeElement("uuid", null, listRoot.getUuid().toString() );

			// The cast assumes every member is a CompoundKey.
			for( final CompoundKey key : (Set<CompoundKey>)listRoot.getMembers() ){
				attribs.clear();
				attribs.put("backupName", key.getName() );
				// Writes the strings addCompound recognizes, mapping isPeak true to "peak" and
				// false to "region".
				attribs.put("type", key.isPeak() ? "peak" : "region" );
				xml.startTag("compound", attribs);
				xml.writeElement("uuid", null, key.getId().toString() );
				xml.endTag("compound");
			}

			xml.endTag("listCompoundset");
		}
	}
	
	@Override
	public String getNamespaceURI() {
		return "bratenia:oddjob:compoundsets:" + 6;
	}
}
