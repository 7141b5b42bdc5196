package bratenia.ccma.j.modifier;

import bratenia.util.Strings;

/**
 * Represents a single J-modifier to a spin definition in a spin system, with the value described as a combination of
 * J-coupling and split factor. The spin system is not discussed in this class.
 */
public final class JSplit implements JModifierDialog.JModifier
{
	/**
	 * J-Coupling value in Hz.
	 */
	private double jValue;
	
	/**
	 * Integer 1..10, used as the split factor.
	 */
	private int splitFactor;
	
	public JSplit( double jValue, int splitFactor )
	{
		// NaN passes the < 0 test, so it is rejected separately; zero is allowed.
		if( Double.isNaN( jValue ) || jValue < 0 ) throw new IllegalArgumentException( "invalid jValue" );
		// The range 1..10 matches the ten choices offered by the dialog's split-count combo.
		if( splitFactor < 1 || splitFactor > 10 ) throw new IllegalArgumentException( "invalid split factor" );
		this.jValue = jValue;
		this.splitFactor = splitFactor;
	}
	
	public double getJValue()
	{
		return jValue;
	}
	
	public int getSplitFactor()
	{
		return splitFactor;
	}
	
	@Override
	public String toString()
	{
		String s = Strings.format( "JSplit [ j-Value (Hz) = %.2f, Split Factor %d ]",
		                           jValue, splitFactor );
		return s;
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		long result = 1;
		// Uses the raw double bits, as equals does, so equal objects always hash alike.
		result = prime * result + Double.doubleToLongBits( jValue );
		result = prime * result + splitFactor;
		// Same reduction as JCoupling: the long is folded modulo Integer.MAX_VALUE before the
		// cast.
		return (int)( result % Integer.MAX_VALUE );
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj ) return true;
		if( obj == null ) return false;
		if( getClass() != obj.getClass() ) return false;
		JSplit other = (JSplit)obj;
		// Bit-pattern comparison, so -0.0 and 0.0 count as different values.
		if( Double.doubleToLongBits( jValue ) != Double.doubleToLongBits( other.jValue ) ) return false;
		if( splitFactor != other.splitFactor ) return false;
		return true;
	}
}
