package bratenia.ccma.compoundset.store;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compound.CompoundKey;

import java.util.UUID;

/**
 * Compound set holding the library compounds whose entry carries this set's key.
 */
public final class KeyedCompoundSet extends CompoundSet {

  /**
   * Stored as a long but always built from an int, so the cast in getKey does not lose any value.
   */
  final private long key;
  final private Integer tag;

  /**
   * Creates a new set for the supplied key and optional tag.
   */
  KeyedCompoundSet(final int key, final Integer tag) {
    super(getId(key), ReferenceUuids.describeRefComps(key, tag), false);
    this.key = key;
    this.tag = tag;
  }

  /**
   * For internal use only. May be freely changed.
   *
   * @return the tag associated with this entry or null if none is available
   */
  Integer getTag() {
    return this.tag;
  }

  @Override
  public boolean containsMember(final CompoundKey compoundKey) {
    boolean matches = false;
    final CompoundIndex index = CompoundLibrary.getIndex();
    if (index.containsKey(compoundKey)) {
      final Compoundlet entry = index.getCompound(compoundKey);
      // A compound matches only when its key entry has this set's key and is enabled; compounds
      // that have no entry never match.
      matches = (int) entry.getRate() == this.key && entry.isValidLabel();
    }
    return matches;
  }

  public int getKey() {
    return (int)this.key;
  }

  /**
   * Derives the set id from the supplied key.
   */
  static UUID getId(final int key) {
    // The multiplications use int arithmetic and may overflow before widening; for key 2 the
    // halves are 0xFFFFE and 0x3FFFE.
    return new UUID(key * 0x7FFFF, key * 0x01FFFF );
  }
}
