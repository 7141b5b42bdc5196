package bratenia.ccma.customizer.fitting.phfit;

import bratenia.ccma.phfit.PhDataSet;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The positions of the clusters measured at several pH values, as {@link PhDataSet}: the pH
 * values in ascending order, and for each cluster its position at each of them.
 */
public final class ClusterInput implements PhDataSet
{
    private final double[] xValues;
    private final double[][] yValues;

    /**
     * @param valuesByPh for each pH value (a Number), the list of the cluster positions (Numbers)
     *                   in cluster order; every list has the same length
     */
    public ClusterInput(final Map valuesByPh)
    {
        // Sorts the pH values ascending. Keys that are equal as doubles, such as 7 and 7.0,
        // collapse, and the entry met last wins.
        final TreeMap<Double, List> sorted = new TreeMap<Double, List>();
        for (Object e : valuesByPh.entrySet())
        {
            final Map.Entry entry = (Map.Entry) e;
            sorted.put(((Number) entry.getKey()).doubleValue(), (List) entry.getValue());
        }
        // The cluster count comes from the list of the lowest pH. Extra positions in longer lists
        // are ignored; a shorter list throws. An empty map gives no clusters and no pH values.
        final int clusters = sorted.isEmpty() ? 0 : sorted.firstEntry().getValue().size();
        xValues = new double[sorted.size()];
        // Indexed [cluster][pH], so size counts clusters, not pH values.
        yValues = new double[clusters][sorted.size()];
        int x = 0;
        for (Map.Entry<Double, List> entry : sorted.entrySet())
        {
            xValues[x] = entry.getKey();
            for (int c = 0; c < clusters; c++)
                yValues[c][x] = ((Number) entry.getValue().get(c)).doubleValue();
            x++;
        }
    }

    @Override
    public int size()
    {
        return yValues.length;
    }

    @Override
    public double[] getXValues()
    {
        // Copies, so callers cannot change the stored values.
        return xValues.clone();
    }

    @Override
    public double[] getYValues(final int index)
    {
        return yValues[index].clone();
    }
}
