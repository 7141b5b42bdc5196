/*
 * Gathers the fields of a smart compound set as raw strings from the parser. Parse failures are
 * recorded as sentinel values instead of being thrown. isValid checks those sentinels once parsing
 * is done, and build turns a fully valid instance into a compoundset2 SmartCompoundSet or returns
 * null.
 */
package bratenia.ccma.compoundset.model;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.search.criteria.CriterionFactory;
import bratenia.ccma.search.criteria.SearchCriterion;
import bratenia.ccma.search.criteria.SearchField;
import bratenia.ccma.search.criteria.SearchOperation;
import bratenia.ccma.search.criteria.SearchOperation.ValueType;
import bratenia.ccma.search.criteria.TypedValue;
import bratenia.util.GuiUtils;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;

import java.util.List;

public class SmartCompoundSet extends AbstractCompoundSet {
	
	private final static Boolean invalidMatchAll = null;//Use in case of malformed xml

	/**
	 * Negative infinity means no frequency was given, and it passes validation; the V6 writer also
	 * treats it as absent.
	 */
	private Double magnetFreqMHz = Double.NEGATIVE_INFINITY;
	public void setMagnetFreqMHz( final String frequency ) {
		try{
			magnetFreqMHz = Double.parseDouble(frequency);
		}catch( final NumberFormatException nfe ){
			// A negative value marks a frequency that could not be parsed; for example, "abc"
			// becomes -100.0, which isValid rejects.
			magnetFreqMHz = -100.0;
		}
	}

	private Boolean matchAll = invalidMatchAll;
	public void setMatchAll( final String matchAll ){
		this.matchAll = GuiUtils.parseBoolean(matchAll);
	}
	
	private List filterRules = Lists.newArrayList();
	public void addFilterRule( final String searchField, final String operation, final String valueType, final String value ){
		if( filterRules!=null ){//Use null as flag for failed xml
			try{
				final SearchField field = SearchField.forName(searchField);
				final SearchOperation op = SearchOperation.forName(operation);
				final ValueType type = ValueType.forName(valueType);
				final Object parsedValue = type.parse(value);
	
				final SearchCriterion rule = CriterionFactory.create( field, op, new TypedValue(parsedValue,type) );
				this.filterRules.add(rule);
			}catch( final IllegalArgumentException iae ){
				// Setting the list to null flags the set as failed, and the check above then skips
				// every later rule.
				filterRules = null;
			}
		}
	}
	
	public void addFilterRuleUpcast( final String searchField, final String operation, final String valueType, final String value ){
		// The test lower-cases the type but replace does not, so "float" becomes "double" while "
		// Float " is only trimmed to "Float".
		final boolean operandIsFloat = valueType!=null && valueType.trim().toLowerCase().contains("float");
		final String type;
		if( operandIsFloat ){
			type = valueType.trim().replace("float","double");
		}else{
			type = valueType;
		}
		this.addFilterRule(searchField, operation, type, value);
	}

	@Override
	public boolean isValid() {
		boolean ok = super.isValid();
		
		// Only an explicitly set negative frequency fails, such as the -100.0 left by a failed
		// parse.
		if( magnetFreqMHz!=Double.NEGATIVE_INFINITY && magnetFreqMHz<0 ){
			Log.log(" * bad restrict frequency" + name);
			ok = false;
		}
		
		if( this.matchAll==invalidMatchAll ){
			Log.log(" * bad match all in smart set: " + name);
			ok = false;
		}
		
		if( this.filterRules==null ){
			Log.log(" * bad smart set: " + name);
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * returns null if any field is invalid.
	 */
	@Override
	protected CompoundSet build() {
		if( isValid() ){
			// The cast is needed because toArray on the raw List returns Object[].
			return new bratenia.ccma.compoundset2.SmartCompoundSet( uuid, name, magnetFreqMHz, matchAll, (SearchCriterion[])filterRules.toArray( new SearchCriterion[filterRules.size()] ) );
		}else{
			return null;
		}
	}
}
