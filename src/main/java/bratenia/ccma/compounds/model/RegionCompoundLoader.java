/*
 * Collects lower and upper bound patterns as parsed Expression pairs, plus a message for each
 * pattern that fails to parse, and then builds a RegionCompound from them. Callers add clusters
 * first and then call getCompound. getCompound validates, copies every base field from the
 * compound built by the superclass, and appends the pairs in the order addCluster received them.
 * Each parse error is logged at validation and makes the result null.
 */
package bratenia.ccma.compounds.model;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.util.expression.Expression;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

/**
 * Loads RegionCompound objects
 *
 * <pre>
 * <b>Lock</b>
 * @invariant unsynchronized
 * </pre>
 */
public final class RegionCompoundLoader extends CompoundBuilder
{
    /**
     * Parsed lower bounds, kept in step with upperPatterns: an entry goes into both lists or
     * neither, so index i of each list belongs to the same cluster.
     */
    private final List lowerPatterns = Lists.newArrayList();
    private final List upperPatterns = Lists.newArrayList();
    /**
     * Text of each pattern that failed to parse; any entry makes validate fail.
     */
    private final List errors        = Lists.newArrayList();

    @Override
    protected boolean validate()
    {
        boolean valid = super.validate();

        // Each collected error gets its own log line before validation fails, so two bad patterns
        // give two messages.
        if (!errors.isEmpty())
        {
            Iterator it = errors.iterator();
            while (it.hasNext())
            {
                Log.log((String)it.next());
            }
            valid = false;
        }

        return valid;
    }

    /**
     * Appends a range to the region compound.
     *
     * @param lowerPattern expression for lower bound
     * @param upperPattern expression for upper bound
     */
    public void addCluster(final String lowerPattern, final String upperPattern)
    {
        // Both patterns are parsed before either is checked, so a cluster whose bounds both fail
        // records two messages; a null result is treated as a parse failure.
        Expression lower = Expression.parse(lowerPattern);
        Expression upper = Expression.parse(upperPattern);
        if (lower == null)
        {
            errors.add("can't compile: " + lowerPattern);
        }
        if (upper == null)
        {
            errors.add("can't compile: " + upperPattern);
        }
        // The pair is kept only when both sides parse; if "1.2" parses and the upper pattern does
        // not, one error is recorded and no cluster is added.
        if ((lower != null) && (upper != null))
        {
            lowerPatterns.add(lower);
            upperPatterns.add(upper);
        }
    }

    /**
     * @return the region compound, or null when the data is invalid or no
     *         base compound was built
     */
    @Override
    public RegionCompound getCompound()
    {
        RegionCompound   result = null;

        // validate runs the superclass checks first and then the parse errors, so either kind of
        // failure returns null.
        if (!validate())
        {
            Log.log("WARNING: invalid regioncompound data");
        }
        else
        {
            // The superclass builds the base compound; if it returns null, no RegionCompound is
            // made and null is returned.
            Compound shell = super.getCompound();
            if (shell != null)
            {
                result = new RegionCompound();
                result .setName(shell.getName());
                result .setDescription(shell.getDescription());
                result .setId(shell.getId());
                result .setTime(shell.getTime());
                result .setRate(shell.getRate());
                result .setSummary(shell.getSummary());
                result .setBounds(shell.getBounds());
                result .setLabel(shell.getLabel());
                result .setRevision(shell.getRevision());

                // Both lists have the same length, so one index reads each lower bound with its
                // matching upper bound.
                for(int i=0; i<lowerPatterns.size(); i++)
                {
                    result.append((Expression)lowerPatterns.get(i),
                                  (Expression)upperPatterns.get(i));
                }
            }
        }

        return result;
    }
}
