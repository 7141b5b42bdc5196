/*
 * Options panel for JCAMP FID import, bound to the JcampFidPreferences singleton; unlike the plain
 * JCAMP panel it ends with a zero-fill row.
 */
package bratenia.ccma.fid.jcamp;

import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;

@SuppressWarnings("serial")
final class JcampFidOptions extends ProcessingOptionsPanel {
	
	JcampFidOptions() {
		super(JcampFidPreferences.getInstance());
		loadFromOwner();
	}
	
	@Override
	protected void buildOptions() {
		this.addPhaseRow();
		this.addLineBroadeningRow();
		this.addBaselineRow();
		this.addWaterRow();
		this.addShimRow();
		this.addZeroFillRow();
	}
	
}
