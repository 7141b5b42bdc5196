/*
 * Base for quick filter matchers: keeps the query through Filter and requires a per-compoundlet
 * match test.
 */
package bratenia.ccma.a.b.f.quickfilter;

import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.a.b.i.quickfilter.Filter;

public abstract class QuickFilterMatcher extends Filter
{
	public QuickFilterMatcher(String query)
	{
		super(query);
	}
	
	public abstract boolean matches(Compoundlet compoundlet);
}
