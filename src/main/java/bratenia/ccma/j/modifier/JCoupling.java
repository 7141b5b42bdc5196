package bratenia.ccma.j.modifier;

import bratenia.util.Strings;

/**
 * Represents a single J-modifier coupling a spin definition in a spin system to a split of another spin definition in
 * the same spin system.
 */
public final class JCoupling implements JModifierDialog.JModifier
{
	/**
	 * J-coupling value in Hz.
	 */
	private double jValue;
	
	/**
	 * Index of connected spin definition in the same spin system.
	 */
	private int spinDefinitionIndex;
	
	/**
	 * Split index reflects the fact that a spin definition can have many splits, hence multiple couplings. Note that
	 * special split indices exist to permit the user to select the option to edit an existing coupling (-2) or add a
	 * new one (-1). Split indices below -2 are rejected.
	 */
	private int splitIndex = -1;
	
	public JCoupling( double jValue, int spinDefinitionIndex, int splitIndex )
	{
		// Rejects NaN and negative values; zero and positive infinity pass. NaN must be rejected
		// because the comparison jValue < 0 is false for NaN.
		if( Double.isNaN( jValue ) || jValue < 0 ) throw new IllegalArgumentException( "invalid jValue" );
		if( spinDefinitionIndex < 0 ) throw new IllegalArgumentException( "invalid spin definition index" );
		// -1 means a new coupling and -2 means editing the existing one; non-negative values are
		// real split indices of the target spin definition.
		if( splitIndex < -2 ) throw new IllegalArgumentException( "invalid split index" );

		this.jValue = jValue;
		this.spinDefinitionIndex = spinDefinitionIndex;
		this.splitIndex = splitIndex;
	}
	
	public double getJValue()
	{
		return jValue;
	}
	
	public int getSpinDefinitionIndex()
	{
		return spinDefinitionIndex;
	}
	
	public int getSplitIndex()
	{
		return splitIndex;
	}
	
	@Override
	public String toString()
	{
		String s = Strings.format( "JCoupling[ j-Value (Hz) = %.2f, Spin Definition %d, Split Index %d ]",
		                           jValue, spinDefinitionIndex, splitIndex );
		return s;
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		long result = 1;
		// Mixes the raw bits of the double so hashCode agrees with equals, which also compares
		// doubleToLongBits; 0.0 and -0.0 therefore hash and compare as different.
		result = prime * result + Double.doubleToLongBits( jValue );
		result = prime * result + spinDefinitionIndex;
		result = prime * result + splitIndex;
		// The long is reduced modulo Integer.MAX_VALUE before narrowing, so the result lies
		// strictly between -MAX_VALUE and MAX_VALUE.
		return (int)( result % Integer.MAX_VALUE );
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj ) return true;
		if( obj == null ) return false;
		if( getClass() != obj.getClass() ) return false;
		JCoupling other = (JCoupling)obj;
		// Compares bit patterns rather than using ==, keeping equals consistent with hashCode.
		boolean jValueEqual = Double.doubleToLongBits( jValue ) == Double.doubleToLongBits( other.jValue );
		boolean spinDefIndexEqual = spinDefinitionIndex == other.spinDefinitionIndex;
		boolean splitIndexEqual = splitIndex == other.splitIndex;
		return jValueEqual && spinDefIndexEqual && splitIndexEqual;
	}
}
