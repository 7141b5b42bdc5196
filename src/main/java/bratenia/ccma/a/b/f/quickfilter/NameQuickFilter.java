/*
 * Builds quick filters that match compoundlets whose trimmed name contains the query text,
 * ignoring case. Blank queries give no filter (null).
 */
package bratenia.ccma.a.b.f.quickfilter;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.a.b.i.quickfilter.Filter;
import bratenia.ccma.a.b.i.quickfilter.FilterType;
import bratenia.ccma.a.b.i.quickfilter.QuickFilterField;
import bratenia.util.Strings;

/**
 * A quick filter which matches compoundlets whose name contains the query,
 * ignoring case.
 */
public final class NameQuickFilter extends FilterType
{
	@Override public Filter createFilter(QuickFilterField field, String query)
	{
		if (Strings.isBlank(query))
			return null;
		
		return new NameMatcher(query);
	}
	
	@Override public String getLabel()
	{
		return CommonMessages.lrtableNameColumnHeaderText$;
	}
	
    private class NameMatcher extends QuickFilterMatcher
    {
		private NameMatcher(String query)
        {
         	super(query);
        }     
      
        @Override public boolean matches(Compoundlet compoundlet)
        {
            // The name is trimmed first, so leading or trailing spaces in a name never block a
            // match.
            return Strings.containsIgnoreCase(compoundlet.getName().trim(), getText());
        }
        
        @Override public boolean equals(Object other)
        {
            // The class check keeps a name matcher unequal to a label matcher holding the same
            // query.
            return super.equals(other) && getClass().equals(other.getClass());
        }

        @Override public int hashCode()
        {
        	return super.hashCode()
        			+ getClass().getName().hashCode();
        }
    }
}
