/*
 * Builds quick filters that match compoundlets whose trimmed label contains the query text,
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
 * A quick filter which matches compoundlets whose comment contains the query,
 * ignoring case.
 */
public final class CommentQuickFilter extends FilterType
{
	@Override public Filter createFilter(QuickFilterField field, String query)
	{
		if (Strings.isBlank(query))
			return null;
		
		return new CommentMatcher(query);
	}
	
	@Override public String getLabel()
	{
		return CommonMessages.lrtableCommentHeaderText$;
	}
	
    private class CommentMatcher extends QuickFilterMatcher
    {
		private CommentMatcher(String query)
        {
         	super(query);
        }     
      
        @Override public boolean matches(Compoundlet compoundlet)
        {
            // The label is trimmed before the test, so outer spaces in the label cannot affect a
            // match.
            return Strings.containsIgnoreCase(compoundlet.getLabel().trim(), getText());
        }
        
        @Override public boolean equals(Object other)
        {
        	// Equal only to a matcher of this exact class whose superclass equality also holds, so
        	// a name matcher with the same query is not equal.
        	return super.equals(other) && getClass().equals(other.getClass());
        }

        @Override public int hashCode()
        {
        	// Mixes in the class name so equal queries in different matcher types tend to hash
        	// differently.
        	return super.hashCode()
        			+ getClass().getName().hashCode();
        }
    }
}
