/*
 * Options panel for plain JCAMP import, bound to JcampPreferences; it has the FID panel's rows
 * except zero filling.
 */
package bratenia.ccma.fid.jcamp;

import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;

@SuppressWarnings("serial")
final class JcampOptions extends ProcessingOptionsPanel {
	
	JcampOptions() {
		super(JcampPreferences.getInstance());
		loadFromOwner();
	}
	
	@Override
	protected void buildOptions() {
		this.addPhaseRow();
		this.addLineBroadeningRow();
		this.addBaselineRow();
		this.addWaterRow();
		this.addShimRow();
	}
}
