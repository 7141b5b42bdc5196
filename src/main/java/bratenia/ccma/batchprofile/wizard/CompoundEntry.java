/*
 * Wraps a Compoundlet so it can be labelled by name and sorted, with equality and hash code
 * delegated to the wrapped compound.
 */
package bratenia.ccma.batchprofile.wizard;

import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.swing.LabelProvider;

import com.google.common.base.Preconditions;

import java.text.Collator;

/**
 * An wrapper for an entry in the compound set.
 * 
 */
final class CompoundEntry implements LabelProvider, Comparable
{
	private final Compoundlet	compound;

	public CompoundEntry(Compoundlet compound)
	{
		Preconditions.checkNotNull(compound);

		this.compound = compound;
	}

	Compoundlet getCompound()
	{
		return compound;
	}

	public String getLabel()
	{
		return compound.getName();
	}

	public boolean equals(Object obj)
	{
		boolean b = false;

		if (obj instanceof CompoundEntry)
		{
			b = compound.equals(((CompoundEntry) obj).compound);
		}

		return b;
	}

	public int hashCode()
	{
		return compound.hashCode();
	}

	/**
	 * Orders by name with the default-locale Collator, then by compound key when the names compare
	 * equal, so two compounds with the same name still get a fixed order.
	 */
	public int compareEntries(CompoundEntry o)
	{
		int result = Collator.getInstance().compare(compound.getName(), o.compound.getName());
		return (result != 0) ? result : compound.getKey().compareKeys(o.compound.getKey());
	}

	public int compareTo(Object o)
	{
		return compareEntries((CompoundEntry) o);
	}
}
