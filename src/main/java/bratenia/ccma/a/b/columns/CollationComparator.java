package bratenia.ccma.a.b.columns;

import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.util.command.GraphicsThreads;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Comparator that compares by collation value, by pre-making the keys for all compounds.
 *
 */
class CollationComparator implements Comparator {
	
	/**
	 * Maps a name to its CollationKey; it is filled on the graphics thread and added to in later
	 * compares.
	 */
	private Map keys;

	/**
	 * Builds the collation comparator.
	 */
	CollationComparator() {
		GraphicsThreads.runOnGraphicsThread(new Runnable() {

			@Override
			public void run() {
				final CompoundIndex index = CompoundLibrary.getIndex();
				// The capacity is twice the compound count to limit rehashing while the keys are
				// filled.
				keys = new HashMap(CompoundLibrary.getIndex().size() * 2);
                
                final Compoundlet[] compounds = index.getCompounds();
                for (final Compoundlet compound : compounds) {
                    final String name = compound.getName();
                    // Compounds that share a name share one entry.
                    keys.put(name, Collator.getInstance().getCollationKey(name));
                }
			}
			
		});
	}
	
	/**
	 * Compares two strings using their collation key.
	 * 
	 * @param aS1 the first string to compare
	 * @param aS2 the second string to compare
	 * @return an integer value alluding to the comparison of the two objects
	 */
	public int compareCollated(final String aS1, final String aS2) {
		CollationKey aC1, aC2;
		// A name that was not cached beforehand gets its key computed now and stored for reuse.
		aC1 = (CollationKey)keys.get(aS1);
		if(aC1 == null) {
			aC1 = Collator.getInstance().getCollationKey(aS1);
			keys.put(aS1, aC1);
		}
		aC2 = (CollationKey)keys.get(aS2);
		if(aC2 == null) {
			aC2 = Collator.getInstance().getCollationKey(aS2);
			keys.put(aS2, aC2);
		}
		
		// Comparing CollationKeys gives the same order as Collator.compare, without redoing the
		// collation work.
		return aC1.compareTo(aC2);
	}
	
	@Override
	public int compare(final Object aC1, final Object aC2) {
		return compareCollated((String)aC1, (String)aC2);
	}

}
