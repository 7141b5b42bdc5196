/*
 * Collects compound keys parsed from a list compound set element. It turns them into a
 * compoundset2 ListCompoundSet only when the name, the UUID and every compound were valid.
 */
package bratenia.ccma.compoundset.model;

import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.UUID;

public class ListCompoundSet extends AbstractCompoundSet {
	private final static Set invalidCompounds = null;//Use in case of malformed xml
	
	private Set compounds = Sets.newHashSet();
	
	public void addCompound( final String uuid, final String compoundType, final String backupName ){
		// Once any compound has failed, compounds stays null and later calls do nothing, so one
		// bad entry makes the whole set invalid.
		if( compounds!=invalidCompounds ){
			try{
				// These throw NullPointerException, which the IllegalArgumentException handler
				// below does not catch.
				Preconditions.checkNotNull(backupName);
				Preconditions.checkNotNull(uuid);

				final boolean isPeak;
				// Matching is exact and case-sensitive; for example, "Peak" or a null type throws
				// here and marks the set invalid.
				if( "peak".equals( compoundType ) ){
					isPeak = true;
				}else if( "region".equals( compoundType ) ){
					isPeak = false;
				}else{
					throw new IllegalArgumentException();
				}
				
				compounds.add( new CompoundKey( UUID.fromString( uuid ), 1337L, isPeak, backupName ) );
			}catch( final IllegalArgumentException iae ){
				compounds = invalidCompounds;
			}
		}
	}
	
	@Override
	public boolean isValid() {
		boolean ok = super.isValid();
		
		if( compounds==invalidCompounds ){
			Log.log(" * bad list compound set");
			ok = false;
		}
		
		return ok;
	}

	protected bratenia.ccma.compoundset2.ListCompoundSet buildList() {
		if( isValid() ){
			return new bratenia.ccma.compoundset2.ListCompoundSet( uuid, name, compounds );
		}else{
			return null;
		}
	}

	@Override
	protected CompoundSet build() {
		return buildList();
	}
}
