/*
 * Builds quick filters that match compoundlets by the decimal digits of their revision value. A
 * query becomes a filter only if it is non-blank and parses as a long; otherwise createFilter
 * returns null.
 */
package bratenia.ccma.a.b.f.quickfilter;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.a.b.i.quickfilter.Filter;
import bratenia.ccma.a.b.i.quickfilter.FilterType;
import bratenia.ccma.a.b.i.quickfilter.QuickFilterField;
import bratenia.util.Strings;

/**
 * A quick filter which matches compoundlets whose CCID contains the numeric query.
 */
public final class CcidQuickFilter extends FilterType
{
	@Override public Filter createFilter(QuickFilterField field, String query)
	{
		Filter filter = null;
		if (!Strings.isBlank(query))
		{
			try
			{
				// Used only as a check: a query such as "12a" throws here, so no filter is made
				// and null is returned.
				Long.parseLong(query);
				filter = new CcidMatcher(query);
			}
			catch (NumberFormatException nfe) { }
		}
		return filter;
	}
	
	@Override public String getLabel()
	{
		return CommonMessages.lrtableCCIDHeaderText$;
	}
	
    private class CcidMatcher extends QuickFilterMatcher
    {
		private CcidMatcher(String query)
        {
         	super(query);
        } 
      
        @Override public boolean matches(Compoundlet compoundlet)
        {
        	// A revision of -1 never matches, whatever the query.
        	long ccid = compoundlet.getRevision();
            if (ccid == -1)
                return false;
            // Substring test on the decimal text, so query "23" matches revision 1234.
            return Long.toString(ccid).toLowerCase().contains(getText());
        }
        
        @Override public boolean equals(Object other)
        {
        	// Adds a same-class check to the query equality in the superclass, so matchers of
        	// different filter types with the same query text are not equal.
        	return super.equals(other)
        			&& getClass().equals(other.getClass());
        }

        @Override public int hashCode()
        {
          return super.hashCode() + getClass().getName().hashCode();
        }
    }
}
