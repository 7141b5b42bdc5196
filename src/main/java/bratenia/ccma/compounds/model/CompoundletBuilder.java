package bratenia.ccma.compounds.model;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.util.log.Log;

/**
 * Generate {@link Compound} instances one field at a time.
 *
 * After using any of the setters, the accumulator data may be in an invalid/
 * "broken" state. This will result in a null compound return when
 * {@link #getCompound()} is called.
 */
public final class CompoundletBuilder extends CompoundBuilder {

	//=========================================================================
	// Constants and Variables
	//=========================================================================
	private static final Boolean invalidType = null;

	/**
	 * Defaults to peak when no type is given.
	 */
	private Boolean type = Boolean.TRUE;

	//=========================================================================
	// Validation
	//=========================================================================
	@Override
	protected boolean validate() {
		boolean valid = super.validate();
		if (this.type == CompoundletBuilder.invalidType) {
			Log.log(" * missing compound type");
			valid = false;
		}
		return valid;
	}

	//=========================================================================
	// Model Construction
	//=========================================================================
	public void setType(String type) {
		// Case and surrounding whitespace are ignored; anything else, null included, marks the
		// type invalid.
		if (type != null && "peak".equals(type.toLowerCase().trim())) {
			this.type = Boolean.TRUE;
		} else if (type != null && "region".equals(type.toLowerCase().trim())) {
			this.type = Boolean.FALSE;
		} else {
			this.type = CompoundletBuilder.invalidType;
		}
	}

	/**
	 * Generate a compound with all the data stored in this builder's
	 * accumulator.
	 *
	 * @return 	the generated compound
	 */
	@Override
	public Compoundlet getCompound() {
		Compoundlet cmp = null;
		// Validation runs here and again inside super.getCompound, so failures are logged twice.
		boolean valid = this.validate();
		if (!valid) {
			Log.log("WARNING: invalid compoundlet data");
		} else {
			Compound raw = super.getCompound();
			if (raw != null) {
				CompoundKey oldKey = raw.getKey();
				// Copies the base key and replaces only its peak/region flag with the parsed type.
				CompoundKey key = new CompoundKey(oldKey.getId(), oldKey.getTime(), this.type, oldKey.getName());
				cmp = new Compoundlet(
					raw.getName(), key, raw.getRate(), raw.getSummary(),
					raw.getBounds(), raw.getLabel(), raw.getRevision(), raw.getDescription()
				);
			}
		}
		return cmp;
	}
} // end
