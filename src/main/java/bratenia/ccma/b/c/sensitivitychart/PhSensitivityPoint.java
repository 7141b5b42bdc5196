package bratenia.ccma.b.c.sensitivitychart;

import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;

/**
 * PhSensitivityPoint - used to plot data points on the pH sensitivity chart.
 */

class PhSensitivityPoint extends FormulaFunction {

    /**
     * The flag chooses between the cluster's right and left bound expression at the given index.
     */
    public PhSensitivityPoint(PeakCompound host, int index, boolean right) {
        super(right ? ((AbstractPeakCompound) host).getClusterCeiling(index) : ((AbstractPeakCompound) host).getClusterFloor(index), host.getVariables());
    }

    /**
     * Checks whether the point's value is NaN or infinite.
     */
    public boolean hasInvalidValue() {
        boolean invalid = false;
        // A function with variables is treated as valid and never evaluated.
        if (!function.hasVariables()) {
            double value = function.evaluate();
            invalid = Double.isNaN(value) || Double.isInfinite(value);
        }
        return invalid;
    }
}
