/*
 * Combines several filter types into one that matches a compoundlet when any delegate matches. The
 * constructor stores the delegate types; createFilter asks each delegate for its own matcher for
 * the same field and query, and the resulting matcher ORs them. Equality of both the filter type
 * and its matchers is by the set of delegates.
 */
package bratenia.ccma.a.b.f.quickfilter;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.a.b.i.quickfilter.Filter;
import bratenia.ccma.a.b.i.quickfilter.FilterType;
import bratenia.ccma.a.b.i.quickfilter.QuickFilterField;
import bratenia.util.Strings;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A quick filter which matches when any of its delegate filters matches.
 */
public final class CompoundQuickFilter extends FilterType
{
	/**
	 * A hash set, so duplicate delegate types (by their equals) are kept once.
	 */
	private final HashSet<FilterType> matchers = Sets.newHashSet();
	
	/**
	 * @param candidateFilterFactories possible delegate filters, may not be empty
	 */
	public CompoundQuickFilter(Collection<FilterType> candidateFilterFactories)
	{
		// An empty collection is rejected as well as null.
		if (candidateFilterFactories == null || candidateFilterFactories.isEmpty())
			throw new IllegalArgumentException("received illegal/null param");
		
		matchers.addAll(candidateFilterFactories);
	}
	
	@Override public Filter createFilter(QuickFilterField field, String query)
	{
		if (Strings.isBlank(query))
			return null;

		// Blank queries give null, just as the delegates here do for blank input.
		return new CompoundFilterMatcher(field, query);
	}
	
	@Override public String getLabel()
	{
		return CommonMessages.quickFilterAllQFTypeName$;
	}
	
	@Override public boolean equals(Object other)
	{
		if (other instanceof CompoundQuickFilter)
		{
			final CompoundQuickFilter that = (CompoundQuickFilter) other;
			// Compares delegate sets only; the order in which delegates were passed does not
			// matter.
			return this.matchers.equals(that.matchers);
		}
		return false;
	}

	@Override public int hashCode()
	{
		return getClass().getName().hashCode()
				+ matchers.hashCode();
	}
	
	private class CompoundFilterMatcher extends QuickFilterMatcher 
  	{		
    	private final Set<QuickFilterMatcher> filters = Sets.newHashSet();

		private CompoundFilterMatcher(QuickFilterField field, String query)
		{
			super(query);
			for (FilterType type : matchers)
			{
				// Each delegate's result is cast to QuickFilterMatcher; a delegate returning null,
				// for example the revision filter for a non-numeric query, is skipped.
				QuickFilterMatcher filter = (QuickFilterMatcher) type.createFilter(field, query); 
				if (filter != null)
					filters.add(filter);
			}
		}

		/**
		 * Returns true on the first delegate matcher that matches; if every delegate declined the
		 * query, the set is empty and nothing matches.
		 */
		@Override public boolean matches(Compoundlet compoundlet)
		{
			for (QuickFilterMatcher filter : filters)
			{
				if (filter.matches(compoundlet))
					return true;
			}
			return false;
		}
		
		@Override public boolean equals(Object other)
		{
			if (other instanceof CompoundFilterMatcher)
			{
				final CompoundFilterMatcher that = (CompoundFilterMatcher) other;
				// Compares the delegate matchers only, not this matcher's own query text.
				return this.filters.equals(that.filters);
			}
			return false;
		}

		@Override public int hashCode()
		{
			return super.hashCode() 
					+ filters.hashCode();
		}
      }
}
