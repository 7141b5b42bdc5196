/*
 * Maps smartCompoundset and listCompoundset elements onto the SmartCompoundSet and ListCompoundSet
 * model objects. Element text is fed to the setters, and several child values are collected before
 * addFilterRule or addCompound is called. Each completed object is passed to the root's add
 * method, typed as AbstractCompoundSet. The patterns match the V4 rules exactly, so only the
 * namespace tells the two apart.
 */
package bratenia.ccma.compoundset.rules;

import bratenia.ccma.compoundset.model.AbstractCompoundSet;
import bratenia.ccma.compoundset.model.ListCompoundSet;
import bratenia.ccma.compoundset.model.SmartCompoundSet;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

public final class CompoundSetRulesV5 extends RuleSetBase {
		
		@Override
		public void addRuleInstances( final Digester digester ) {
			
            digester.addObjectCreate( "smartCompoundset", SmartCompoundSet.class );
            digester.addCallMethod( "smartCompoundset/name", "setName", 0 );
            digester.addCallMethod( "smartCompoundset/uuid", "setUUID", 0 );
            digester.addCallMethod( "smartCompoundset/magnetFrequencyMHz", "setMagnetFreqMHz", 0 );
            digester.addCallMethod( "smartCompoundset/matchAll", "setMatchAll", 0 );
            // Called when filterRule ends, with four arguments: the body text of searchField and
            // operator, the type attribute of the arg element, and the body text of arg.
            digester.addCallMethod( "smartCompoundset/filterRule", "addFilterRule", 4 );
            digester.addCallParam( "smartCompoundset/filterRule/searchField", 0);
            digester.addCallParam( "smartCompoundset/filterRule/operator", 1);
            digester.addCallParam( "smartCompoundset/filterRule/arg", 2, "type");
            digester.addCallParam( "smartCompoundset/filterRule/arg", 3);
            digester.addSetRoot( "smartCompoundset", "add", AbstractCompoundSet.class.getName() );

            digester.addObjectCreate( "listCompoundset", ListCompoundSet.class );
            digester.addCallMethod( "listCompoundset/name", "setName", 0 );
            digester.addCallMethod( "listCompoundset/uuid", "setUUID", 0 );
            digester.addCallMethod( "listCompoundset/compound", "addCompound", 3 );
            digester.addCallParam( "listCompoundset/compound/uuid", 0 );
            // Fixes the compound type to "peak" whenever a uuid child is present.
            digester.addObjectParam( "listCompoundset/compound/uuid", 1, "peak" );
            digester.addCallParam( "listCompoundset/compound", 2, "backupName" );
            digester.addSetRoot( "listCompoundset", "add", AbstractCompoundSet.class.getName() );

		}

		@Override
		public String getNamespaceURI() {
			return "bratenia:oddjob:compoundsets:" + 5;
		}

	}
