/*
 * Registers digester rules that map smartCompoundset and listCompoundset elements onto the
 * SmartCompoundSet and ListCompoundSet model classes. Each finished model object is handed to the
 * root's add method. The text of child elements goes to the setters. For filterRule and compound
 * elements, parameters are gathered from children and attributes before the method with several
 * arguments is called. Every list compound is recorded as a peak.
 */
package bratenia.ccma.compoundset.rules;

import bratenia.ccma.compoundset.model.AbstractCompoundSet;
import bratenia.ccma.compoundset.model.ListCompoundSet;
import bratenia.ccma.compoundset.model.SmartCompoundSet;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

public final class CompoundSetRulesV4 extends RuleSetBase {
		
		@Override
		public void addRuleInstances( final Digester digester ) {
			
            digester.addObjectCreate( "smartCompoundset", SmartCompoundSet.class );
            digester.addCallMethod( "smartCompoundset/name", "setName", 0 );
            digester.addCallMethod( "smartCompoundset/uuid", "setUUID", 0 );
            digester.addCallMethod( "smartCompoundset/magnetFrequencyMHz", "setMagnetFreqMHz", 0 );
            digester.addCallMethod( "smartCompoundset/matchAll", "setMatchAll", 0 );
            digester.addCallMethod( "smartCompoundset/filterRule", "addFilterRule", 4 );
            digester.addCallParam( "smartCompoundset/filterRule/searchField", 0);
            digester.addCallParam( "smartCompoundset/filterRule/operator", 1);
            // Parameter 2 comes from the type attribute of arg, and parameter 3 from the body text
            // of arg.
            digester.addCallParam( "smartCompoundset/filterRule/arg", 2, "type");
            digester.addCallParam( "smartCompoundset/filterRule/arg", 3);
            digester.addSetRoot( "smartCompoundset", "add", AbstractCompoundSet.class.getName() );

            digester.addObjectCreate( "listCompoundset", ListCompoundSet.class );
            digester.addCallMethod( "listCompoundset/name", "setName", 0 );
            digester.addCallMethod( "listCompoundset/uuid", "setUUID", 0 );
            digester.addCallMethod( "listCompoundset/compound", "addCompound", 3 );
            digester.addCallParam( "listCompoundset/compound/uuid", 0 );
            // The type argument is always the fixed string "peak", so every compound read by these
            // rules is a peak.
            digester.addObjectParam( "listCompoundset/compound/uuid", 1, "peak" );
            digester.addCallParam( "listCompoundset/compound", 2, "backupName" );
            digester.addSetRoot( "listCompoundset", "add", AbstractCompoundSet.class.getName() );

		}

		@Override
		public String getNamespaceURI() {
			// This version suffix is the only difference from the V5 rules.
			return "bratenia:oddjob:compoundsets:" + 4;
		}

	}
