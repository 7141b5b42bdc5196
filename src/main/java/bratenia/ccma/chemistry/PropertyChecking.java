package bratenia.ccma.chemistry;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The standard pH indicators whose observed shift follows one protonation step:
 * shift = (acid + base * 10^(ph-pka)) / (10^(ph-pka) + 1).
 */
final class PropertyChecking extends PHIndicator
{
    private PropertyChecking(String name, Map<String, Double> constants, DoubleRange range)
    {
        super(name, constants, range);
    }

    /** Imidazole, valid from pH 5.8 to 8.0. */
    static PHIndicator createFirst()
    {
        return new PropertyChecking(CommonMessages.pHIndicatorImidazole$,
                ImmutableMap.of("pka", 6.95, "acid", 8.61, "base", 7.71), new DoubleRange(5.8, 8.0));
    }

    /** Creatinine, valid from pH 3.5 to 6.0. */
    static PHIndicator createSecond()
    {
        return new PropertyChecking(CommonMessages.pHIndicatorCreatinine$,
                ImmutableMap.of("pka", 4.83, "acid", 4.32, "base", 4.05), new DoubleRange(3.5, 6.0));
    }

    @Override
    public PHValue fromAbsorbances(double[] absorbances)
    {
        double pka = getConstant("pka");
        double acid = getConstant("acid");
        double base = getConstant("base");
        double shift = absorbances[0];

        PHValue result = null;
        // the shift must lie strictly between the base and the acid shifts
        double ratio = (acid - shift) / (shift - base);
        if (ratio > 0 && !Double.isInfinite(ratio))
        {
            double ph = pka + Math.log10(ratio);
            DoubleRange range = getRange();
            if (range == null || range.contains(ph))
                result = new PHValue(ph);
        }
        return result;
    }

    @Override
    public double[] toAbsorbances(PHValue ph)
    {
        if (ph == null)
            throw new IllegalArgumentException();
        double h = Math.pow(10, ph.getValue() - getConstant("pka"));
        return new double[] { (getConstant("acid") + getConstant("base") * h) / (h + 1) };
    }
}
