package bratenia.ccma.phfit;

import bratenia.util.expression.Expression;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * The fitted expressions of each cluster, in the order of the input data set,
 * together with the pH range of the data.
 */
public final class ClusterResult
{
	/**
	 * A result starts empty, and findClusters adds one entry per cluster in order.
	 */
	ClusterResult(final DoubleRange range)
	{
		this.range = range;
	}

	/**
	 * Add a new cluster to collection.
	 */
	void add(final Expression clusterExpr, final Expression xformExpr, final Expression maxExpr)
	{
		// The three lists grow together, so one index picks the matching cluster, transform and
		// bound expressions.
		if (clusterExpr == null || xformExpr == null || maxExpr == null)
			throw new IllegalArgumentException();
		clusterExprs.add(clusterExpr);
		xformExprs.add(xformExpr);
		// The expression built with higher=true is the one stored here and returned by
		// getBoundExpr.
		boundExprs.add(maxExpr);
		assert clusterExprs.size() == xformExprs.size();
		assert clusterExprs.size() == boundExprs.size();
	}

	public int size()
	{
		assert clusterExprs.size() == xformExprs.size();
		assert clusterExprs.size() == boundExprs.size();
		return clusterExprs.size();
	}

	public Expression getClusterExpr(int index)
	{
		return (Expression) clusterExprs.get(index);
	}

	public Expression getXformExpr(int index)
	{
		return (Expression) xformExprs.get(index);
	}

	public Expression getBoundExpr(int index)
	{
		return (Expression) boundExprs.get(index);
	}

	/**
	 * The pH range of the fitted data.
	 */
	public DoubleRange getRange()
	{
		return range;
	}

	private final DoubleRange range;
	private final List clusterExprs = Lists.newLinkedList();
	private final List xformExprs = Lists.newLinkedList();
	private final List boundExprs = Lists.newLinkedList();
}
