package bratenia.ccma.analysis;

import bratenia.ccma.core.data.library.CpiWord;

import java.util.LinkedHashMap;

/**
 * Library transforms: the shift in ppm of the centre of each library peak group.
 */
final class LibraryTransforms extends LinkedHashMap<CpiWord, Double> {
	private static final long serialVersionUID = 1L;

	LibraryTransforms() {
	}

	LibraryTransforms(LibraryTransforms source) {
		// The new map has the same entries in the same order, and later changes to either map
		// don't affect the other.
		super(source);
	}

	/** Replaces the content with that of the given transforms. */
	void copyFrom(LibraryTransforms source) {
		// Clearing comes first, so copying from this map itself leaves it empty. Otherwise the
		// entries end in the source's order.
		clear();
		putAll(source);
	}
}
