package bratenia.ccma.compoundset.model;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.util.log.Log;

import java.util.UUID;

/**
 * Parse-time holder: setters swallow bad input and mark fields invalid, and build() returns null
 * if isValid() fails.
 */
public abstract class AbstractCompoundSet {
	AbstractCompoundSet(){}

	//Use these in case of malformed xml 
	private final static UUID invalidUuid = null;
	
	/**
	 * Placeholder that isValid() detects by reference, so a parsed name with the same text still
	 * counts as set.
	 */
	protected String name = "lkasjdflajsl";
	public void setName( final String name ){
		if( name!=null ){
			this.name = name;
		}
	}
	
	protected UUID uuid = invalidUuid;
	/**
	 * A null or malformed string leaves uuid null, which isValid() reports as a bad UUID.
	 */
	public void setUUID( final String uuidString ){
		try{
			if( uuidString==null ){
				throw new IllegalArgumentException();
			}
			uuid = UUID.fromString(uuidString);
		}catch( final IllegalArgumentException iae ){
			uuid = invalidUuid;
		}
	}

	protected abstract CompoundSet build();

	/**
	 * Returns true if all fields are valid;
	 */
	protected boolean isValid() {
		boolean ok = true;
		
		//identity check against the default placeholder name
		if( name==null || name=="lkasjdflajsl" ){
			Log.log(" * missing name");
			ok = false;
		}
		
		if( uuid==invalidUuid ){
			Log.log(" * bad compound set UUID");
			ok = false;
		}
		
		return ok;
	}
}
