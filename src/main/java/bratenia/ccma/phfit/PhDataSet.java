package bratenia.ccma.phfit;

/**
 * The data that clusters are fitted to: shared x values (pH) and, for each cluster, the y values
 * (ppm) measured at those x values.
 */
public interface PhDataSet
{
	/** @return the number of clusters */
	int size();

	/** @return the x values, shared by all clusters */
	double[] getXValues();

	/** @return the y values of the cluster at the index, one per x value */
	double[] getYValues(int index);
}
