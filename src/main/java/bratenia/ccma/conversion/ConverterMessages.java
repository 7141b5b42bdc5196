/*
 * Holds the converter's user-visible texts as public static String fields that Eclipse NLS fills
 * in once, when the class is loaded, from one properties bundle. Each field receives the value
 * whose key equals the field name, trailing dollar sign included. Renaming a field therefore means
 * renaming its key in the bundle too. Callers read the fields directly. The class is never
 * instantiated and adds no behaviour of its own beyond what it inherits from PluralText.
 */
package bratenia.ccma.conversion;

import bratenia.ccma.desktop.PluralText;

import org.eclipse.osgi.util.NLS;

/**
 * Internationalized resource bundle for NMR Converter
 */
public class ConverterMessages extends PluralText
{
    /**
     * Field names double as bundle keys, so adding a text needs both a field here and a matching
     * entry in the bundle. Each field must stay public, static and non-final so that NLS can
     * assign it by reflection.
     */
    public static String conversionResultsExpPrefix$;
    public static String conversionResultsProcessedPrefix$;
    
	public static String fileTypeBruker1r$;
	public static String fileTypeBrukerFID$;
	public static String fileTypeJCAMP$;
	public static String fileTypeJCAMPFID$;
	public static String fileTypeJEOLFID$;
	public static String fileTypeJEOLProc$;
	public static String fileTypeNMRPipeFID$;
	public static String fileTypeNMRPipeFT2$;
	public static String fileTypeMnova$;
	public static String fileTypeUnrecognized$;
	public static String fileTypeAgilentFID$;
	public static String fileTypeAgilentPhaseFile$;
	
	public static String jeolDataDefaultDescription$;


	public static String convErrorShimFailedDesc$;
	public static String convErrorPhFailedDesc$;
	public static String convErrorCsiFailedDesc$;
	public static String convErrorInvalidSourceDesc$;
	public static String convErrorUnexpectedErrorDesc$;
	public static String convViewProcessingTitle$;
	public static String convViewAutoBCText$;
	public static String convViewAutoBCToolTip$;
	public static String convViewAutoPhaseText$;
	public static String convViewAutoPhaseTooltip$;
	public static String convViewCsiConcText$;
	public static String convViewCsiConcToolTip$;
	public static String convViewCsiComboBoxToolTip$;
	public static String convViewCsiPresentText$;
	public static String convViewCsiPresentToolTip$;
	public static String convViewNoCsiStatusText$;
	public static String convViewPhIndPresentText$;
	public static String convViewPhIndPresentToolTip$;
	public static String convViewLineBroadeningText$;
	public static String convViewLineBroadeningToolTip$;
	public static String convViewShimCorrText$;
	public static String convViewShimCorrToolTip$;
	public static String convViewShimCorrTargetText$;
	public static String convViewShimCorrTargetToolTip$;
	public static String convViewCalibrationTitle$;
	public static String convViewLinearBCChoiceText$;
	public static String convViewSamplePhText$;
	public static String convViewSamplePhAutoText$;
	public static String convViewSamplePhUncertText$;
	public static String convViewSamplePhUncertToolTip$;
	public static String convViewResetButtonText$;
	public static String convViewResetButtonTooltip$;
	public static String convViewSetPhChoiceTooltip$;
	public static String convViewSplineBCChoiceText$;
	public static String convViewWaterDeleteText$;
	public static String convViewWaterDeleteToolTip$;
	public static String convViewZeroFill128K$;
	public static String convViewZeroFill16K$;
	public static String convViewZeroFill256K$;
	public static String convViewZeroFill32K$;
	public static String convViewZeroFill64K$;
	public static String convViewZeroFillAuto$;
	public static String convViewZeroFillText$;
	public static String convViewZeroFillToolTip$;
	
	public static String brukerFIDConvViewReverseText$;
	public static String brukerFIDConvViewReverseToolTip$;
	public static String agilentFIDConvViewAutoPhasingText$;
	public static String agilentFIDConvViewAutoPhasingTooltip$;
	public static String agilentFIDConvViewImportPhasingText$;
	public static String agilentFIDConvViewImportPhasingTooltip$;
	public static String agilentFIDConvViewPhasingText$;
	public static String agilentFIDConvViewPhasingToolTip$;
	
	public static String brukerFIDConverterDialogTitle$;
	public static String bruker1rdConverterDialogTitle$;
	public static String jcampConverterDialogTitle$;
	public static String jcampFIDConverterDialogTitle$;
	public static String jeolFIDConverterDialogTitle$;
	public static String jeolProcConverterDialogTitle$;
	public static String mnovaConverterDialogTitle$;
	public static String nmrPipeFIDConverterDialogTitle$;
	public static String nmrPipeFTConverterDialogTitle$;
	public static String agilentFIDConverterDialogTitle$;
	public static String agilentPDConverterDialogTitle$; 
	
	public static String unitTestString$;

	
	static
	{
		// Runs once, before any field can be read. The dotted base name is resolved as a
		// properties resource through this class's loader. Without this call every field would
		// stay null.
		NLS.initializeMessages("messages.en_US.converter-messages", ConverterMessages.class );
	}

	/**
	 * Private so that no instances exist; every text is reached through the static fields.
	 */
	private ConverterMessages()
	{
		//empty private constructor
	}

}
