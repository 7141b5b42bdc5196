/*
 * Shows the bottom part of whichever ProcessingOptionsPanel the model currently publishes as its
 * conversion view. That is the same panel whose top part ChooseCalibSettingsStep builds, so both
 * pages edit one settings object. A model listener on "bc.conversionview" swaps the displayed
 * panel and moves the settings listener to it. Any settings change or clear refreshes the
 * subtitle, the status from statusFor(false) and the page's readiness.
 */
package bratenia.ccma.batchconv.outputstep;

import bratenia.ccma.converter.filetype.ConverterListener;
import bratenia.ccma.converter.filetype.FileType;
import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.wizard.WizardPage;

import java.awt.GridBagLayout;

/**
 * ChooseProcessSettingsStep presents the user with the processing settings
 * of the current conversion view.
 */
class ChooseProcessSettingsStep extends WizardPage
{
    private ConverterListener settingsListener;
    private StateListener conversionViewListener;
    
    ChooseProcessSettingsStep(final BatchConversionWizard wizard)
    {
        // Formatted with the file type known at construction; fireTitleChanged replaces it once a
        // real type is chosen.
        super("ChooseProcessSettingsStep", 
                wizard, 
                ProcessorMessages.batchConvWiz4Title$, 
                ProcessorMessages.printf(
                        ProcessorMessages.batchConvWiz4Summary$,
                        ((BatchConversionModel) wizard.getResult()).getFileType().getDescription()));
        
        setLayout(new GridBagLayout());
        
        fireCompleteChanged();
    }
    
    @Override
	protected void release()
    {
        // release here only detaches the model listener registered in the constructor.
        fireFirstPageChanged();
    }
    
    private void fireCompleteChanged()
    {
        final BatchConversionModel model = (BatchConversionModel) getWizard().getResult();
        // Unlike the calibration page, changes here only refresh the page and do not write
        // settings into the model.
        settingsListener = new ConverterListener() {
            @Override
			public void onChanged() {
                fireTitleChanged();
            }
            @Override
			public void onCleared() {
                fireTitleChanged();
            }};
            
            conversionViewListener = new StateListener() {
                private ProcessingOptionsPanel currentPanel = null;
                @Override
				public void onStateChanged(final ObservableState state, final String p) {
                    if ("bc.conversionview".equals(p)) {
                        final ProcessingOptionsPanel cv = model.getConversionView();
                        // The previous panel is unhooked, removed from this page and detached
                        // before the new one is shown.
                        if (currentPanel != null) {
                            currentPanel.removeListener(settingsListener);
                            ChooseProcessSettingsStep.this.removeAll();
                            currentPanel.detach();
                        }
                        currentPanel = cv;
                        if (cv != null) {
                            cv.addListener(settingsListener);
                            ChooseProcessSettingsStep.this.add(cv.getBottomPanel());
                        }
                    }
                    fireTitleChanged();
                }};
                
                model.addPropertyListener(conversionViewListener, "bc.conversionview");
    }
    
    /**
     * Despite its name, this method only removes the model listener. The settings listener stays
     * on the last panel.
     */
    private void fireFirstPageChanged()
    {
        final BatchConversionModel model = (BatchConversionModel) getWizard().getResult();
        model.removeListener(conversionViewListener);
    }
    
    private void fireTitleChanged()
    {
        final BatchConversionModel model = (BatchConversionModel) getWizard().getResult();
        final FileType filetype = model.getFileType();
        
        final ProcessingOptionsPanel ft = model.getConversionView();
        final StatusLabel.StatusMessage status = ft == null ? null : ft.statusFor(false);
        if (filetype != FileType.UNKNOWN) {
            setSubtitle(ProcessorMessages.printf(ProcessorMessages.batchConvWiz4Summary$, filetype.getDescription()));
        }
        setStatus(status);
        // Unlike ChooseCalibSettingsStep, readiness is set whether or not this page is current:
        // ready only when a panel exists and has settings.
        setFirstPage(ft != null && ft.getSettings() != null);
    }
}
