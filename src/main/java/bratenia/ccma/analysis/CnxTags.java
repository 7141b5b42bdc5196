package bratenia.ccma.analysis;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Names of the spectrum.stat elements that carry no value of their own (containers) or that the
 * parser knows but ignores, so that meeting them is not reported as unexpected.
 */
final class CnxTags {
	/**
	 * These elements carry no text value of their own; a knot, for example, keeps its coordinates
	 * in attributes. Listing a name here only stops the report of an unexpected tag.
	 */
	private static final Set<String> KNOWN = ImmutableSet.of(
		"spectrumStats", "effectHistory", "chemicalShiftIndicator", "phasing", "knot",
		"baselineCorrection", "reverseSpectrum", "referenceCSI");

	private CnxTags() {
	}

	static boolean isKnown(String tag) {
		return KNOWN.contains(tag);
	}
}
