/*
 * Turns one measured absorbance into a pH, and back again, using three constants: pka, dmin and
 * dmax. fromAbsorbances reads only the first array entry and applies a log-ratio formula, then
 * rejects any result outside the indicator's range by returning null. toAbsorbances applies the
 * inverse formula and returns a one-element array. The static create method supplies the constants
 * and the 5.0 to 7.5 range.
 */
package bratenia.ccma.chemistry;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Maps;

import java.util.Map;

final class SimplePHIndicator extends PHIndicator 
{
    @Override
    public PHValue fromAbsorbances(double[] absorbances)
    {
        // ph = pka + log10((dmin-abs)/(abs-dmax));
        double pka = getConstant("pka");
        double dmin = getConstant("dmin");
        double dmax = getConstant("dmax");
        
        PHValue result = null;
        
        double absorbance =  absorbances[0];
        
        // The ratio is positive only when the absorbance lies strictly between dmax and dmin;
        // readings at or beyond either bound give null.
        if (dmax < absorbance && dmin > absorbance)
        {
            double ratio = (dmin-absorbance)/(absorbance-dmax);
            if (ratio > 0)
            {
                double ph = pka + Math.log10(ratio);
                result = new PHValue(ph);
            }
        }
        
        // PHValue clamps to 0..14, so this check is what rejects a pH outside 5.0..7.5; a null
        // range accepts any clamped value.
        if (result != null)
        {
            // check the range
            DoubleRange range = getRange();
            if (range != null && !range.contains(result.getValue()))
                result = null;
        }
        
        return result;
    }

    @Override
    public double[] toAbsorbances(PHValue ph)
    {
        if (ph == null)
            throw new IllegalArgumentException();

        // abs = (dmin + dmax*10^(ph-pka))/(10^(ph-pka)+1)
        double[] result = new double[1];
        
        double pka = getConstant("pka");
        double dmin = getConstant("dmin");
        double dmax = getConstant("dmax");
        
        // Worked example: at ph equal to pka, h is 1 and the absorbance is the mean of dmin and
        // dmax; feeding that back into fromAbsorbances gives ratio 1, log 0, and pH pka again.
        double h = Math.pow(10, ph.getValue()-pka);
        result[0] = (dmin + dmax*h)/(h+1);
        
        return result;
    }    

    private SimplePHIndicator(String name, Map<String, Double> constants, DoubleRange range)
    {
        super(name, constants, range);
    }

    protected static PHIndicator create()
    {
        // defaults
        String name = CommonMessages.pHIndicatorDFTMP$;
        Map<String, Double> constants = Maps.newHashMap();
        constants.put("pka", new Double(6.25083652));
        constants.put("dmin", new Double(0.22064921));
        constants.put("dmax", new Double(0.18980099));
        DoubleRange range = new DoubleRange(5.0, 7.5);
        return new SimplePHIndicator(name, constants, range);
    }

}
