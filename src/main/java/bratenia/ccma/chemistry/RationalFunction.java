package bratenia.ccma.chemistry;

import com.google.common.base.Preconditions;

/**
 * A rational function represented as a list of n coefficients for the numerator,
 * followed by n+1 for the denominator.
 * 
 * <p>The number of coefficients must be an odd number of at least 3.
 */
public class RationalFunction
{
    /**
     * Coefficients are split in order: the first n go to the numerator, the remaining n + 1 to the
     * denominator. For example, 5 values give 2 and 3.
     */
    public RationalFunction(double[] coe)
    {
        Preconditions.checkArgument(coe.length >= 3);
        Preconditions.checkArgument(coe.length % 2 == 1);
        for (double d : coe)    // check for weirdness
            Preconditions.checkArgument(!Double.isNaN(d) && !Double.isInfinite(d));
        
        numerator   = new double[coe.length / 2];
        denominator = new double[numerator.length + 1];
        assert numerator.length + denominator.length == coe.length;
        
        int k = 0;
        for (int i = 0; i < numerator.length; i++)      numerator[i] = coe[k++];
        for (int i = 0; i < denominator.length; i++)    denominator[i] = coe[k++];
    }
    
    /** get the count of elements in the numerator. */
    public int getNumeratorCount()
    {
        return numerator.length;
    }
    
    /** get coefficient i of the numerator */
    public double numeratorCoefficient(int i)
    {
        return numerator[i];
    }
    
    /** get coefficient i of the denominator */
    public double denominatorCoefficient(int i)
    {
        return denominator[i];
    }    
    
    /**
     * Evaluate this rational function.
     * @param x value to evaluate at.
     * @return y-value.
     */
    public double evaluate(double x)
    {
        return evaluate(x, numerator, denominator);
    }
    
    /** evaluate implementation @see {@link #evaluate(double)} */
    public static double evaluate(double x, double[] nume, double[] deno)
    {
        Preconditions.checkArgument(nume.length > 0);
        Preconditions.checkArgument(nume.length + 1 == deno.length);
        /*
         * weighted average of deno[y-1] with weights
         * (10^(-x))^(n+1-y) * 10^(-nume[0]) * ... * 10^(-nume[y-2]), y = 1 .. n+1
         */
        
        double base = Math.pow(10.0, -x); // base value 10^(-x)
        
        double d = 0.0, e = 0.0;
        // The weights are positive, so the result always lies between the smallest and largest
        // denominator coefficient.
        for (int y = 1, n = nume.length; y <= n + 1; y++)
        {
            // For very large x or numerator values the weights can all underflow to 0, and then d
            // / e is NaN.
            double z = Math.pow(base, n + 1 - y);
            
            // multiply by 10^(-nume[i-1]) for i < y
            for (int i = 1, last = y - 1; i <= last; i++)
                z *= Math.pow(10.0, -nume[i - 1]);
            
            // weighted denominator coefficient and total weight
            d += z * deno[y - 1];
            e += z;
        }
        
        // Example: with nume {7} and deno {a, b}, the weights are 10^-x and 10^-7, so at x = 7 the
        // result is (a + b) / 2.
        return d / e;
    }
    
    final double[] numerator;
    final double[] denominator;
}
