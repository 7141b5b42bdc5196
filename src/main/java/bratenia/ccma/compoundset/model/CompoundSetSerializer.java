/*
 * Turns a source into one CompoundSet: it parses the source with the V4, V5 and V6 digester rule
 * sets, then builds the single model object that was collected. Writing always uses the V6 format.
 * The Object-typed overrides only cast and pass the call on to the typed methods.
 */
package bratenia.ccma.compoundset.model;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset.rules.CompoundSetRulesV4;
import bratenia.ccma.compoundset.rules.CompoundSetRulesV5;
import bratenia.ccma.compoundset.rules.CompoundSetRulesV6;
import bratenia.util.log.Log;
import bratenia.util.output.AbstractXmlSerializer;
import bratenia.util.output.XmlWriter;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.digester3.RuleSet;

public final class CompoundSetSerializer extends AbstractXmlSerializer {
	
	public CompoundSetSerializer() { }

	public CompoundSet readCompoundSet(final Object source) {
		if(source==null) throw new IllegalArgumentException("received null input!");

		CompoundSet set = null;

	    // All three rule sets are supplied together, so a document written under any of the three
	    // versions has matching rules.
	    final RuleSet[] ruleSets = {
    			new CompoundSetRulesV4(),
    			new CompoundSetRulesV5(),
    			new CompoundSetRulesV6()
    			};

    	final List<AbstractCompoundSet> abstractSets = Lists.newLinkedList();
    	final boolean ok = parse(source, abstractSets, ruleSets );

    	if( ok ){
    		if( abstractSets.isEmpty() ){
    			Log.log("stream didn't contain valid compoundset");
    		}else if( false==abstractSets.isEmpty() ){
    			// This is checked only when assertions are enabled; otherwise any extra sets are
    			// ignored. build yields null for an invalid set, so the caller gets null on parse
    			// failure, on an empty result or on bad fields alike.
    			assert( abstractSets.size()==1 ) : "stream must contain only one cset";
    			final AbstractCompoundSet abs = abstractSets.get(0);
    			set = abs.build();
    		}
    	}

        return set;
	}

	public void write(final XmlWriter xml, final CompoundSet set ) {
		if( xml==null || set==null ) throw new IllegalArgumentException("received null params!");

		CompoundSetRulesV6.writeCompoundSet(xml, set);
	}

	@Override
	public void write(final XmlWriter xml, final Object set) {
		write(xml, (CompoundSet)set);
	}

	@Override
	public Object read(final Object set) {
		return readCompoundSet(set);
	}
	
}
