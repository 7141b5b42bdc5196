/*
 * Shows the top part of a ProcessingOptionsPanel built for the model's current file type, and
 * keeps the model's conversion settings in step with that panel. A model listener on "bc.filetype"
 * replaces the panel whenever the type changes. It detaches the old panel, creates a new one (or
 * none for UNKNOWN), publishes it with setConversionView and seeds setConversion from its
 * settings. Publishing the panel is what lets ChooseProcessSettingsStep show the same panel's
 * bottom part. On release the panel is unhooked, its settings are saved unless the wizard was
 * cancelled, and it is detached.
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
 * ChooseCalibSettingsStep presents the user with the conversion settings
 * for the chosen file type.
 */
class ChooseCalibSettingsStep extends WizardPage
{
    private ConverterListener settingsListener;
    private StateListener conversionViewListener;
    
    ChooseCalibSettingsStep(final BatchConversionWizard wizard)
    {
        // The summary is formatted with the file type known at construction, normally UNKNOWN.
        // fireTitleChanged later swaps in the chosen type's description.
        super("ChooseCalibSettingsStep", 
                wizard, 
                ProcessorMessages.batchConvWiz3Title$, 
                ProcessorMessages.printf(
                        ProcessorMessages.batchConvWiz3Summary$,
                        ((BatchConversionModel) wizard.getResult()).getFileType().getDescription()));
        
        setLayout(new GridBagLayout());
        
        // Registers the listeners rather than signalling completeness; it must run after the
        // layout is set because the listener adds components to this page.
        fireCompleteChanged();
    }
    
    @Override
	protected void onNext()
    {
        super.onNext();
        fireTitleChanged();
    }
    
    @Override
	protected void release()
    {
        fireFirstPageChanged();
    }
    
    /**
     * Creates both listeners and registers only the model one. The settings listener is attached
     * to each new panel inside the model listener.
     */
    private void fireCompleteChanged()
    {
        final BatchConversionModel model = (BatchConversionModel) getWizard().getResult();
        settingsListener = new ConverterListener() {
            @Override
			public void onChanged() {
                final ProcessingOptionsPanel cv = model.getConversionView();
                // A panel may report a change while it has no valid settings; the model then keeps
                // its last conversion, because setConversion rejects null.
                if (cv != null && cv.getSettings() != null) {
                    model.setConversion(cv.getSettings());
                }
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
                    if ("bc.filetype".equals(p)) {
                        // UNKNOWN yields no panel at all, so no settings are published for it.
                        final ProcessingOptionsPanel cv = model.getFileType() == FileType.UNKNOWN ? null : 
                                ProcessingOptionsPanel.create(model.getFileType());
                                // The old panel is unhooked, removed from this page and detached
                                // before the new one is installed, so a stale panel can no longer
                                // push settings into the model.
                                if (currentPanel != null) {
                                    currentPanel.removeListener(settingsListener);
                                    ChooseCalibSettingsStep.this.removeAll();
                                    currentPanel.detach();
                                }
                                currentPanel = cv;
                                if (cv != null) {
                                    cv.addListener(settingsListener);
                                    ChooseCalibSettingsStep.this.add(cv.getTopPanel());
                                }
                                // Announces the new panel as "bc.conversionview", which
                                // ChooseProcessSettingsStep listens for to show the panel's bottom
                                // part.
                                model.setConversionView(cv);
                                if (cv != null && cv.getSettings() != null) {
                                    model.setConversion(cv.getSettings());
                                }
                    }
                    
                    fireTitleChanged();
                }};
                
                model.addPropertyListener(conversionViewListener, "bc.filetype");
    }
    
    /**
     * Teardown: the model listener goes first so no panel is rebuilt during release.
     */
    private void fireFirstPageChanged()
    {
        final BatchConversionModel model = (BatchConversionModel) getWizard().getResult();
        model.removeListener(conversionViewListener);
        
        final ProcessingOptionsPanel cv = model.getConversionView();
        if (cv != null) {
            cv.removeListener(settingsListener);
            removeAll();
            
            // The model's view is cleared before the panel is saved and detached, so the model
            // never points at a detached panel.
            model.setConversionView((ProcessingOptionsPanel) null);
            // Settings are saved only when the wizard was not cancelled, and always before detach.
            if (!getWizard().isCancelled()) {
                cv.saveSettings();
            }
            cv.detach();
        }
    }
    
    /**
     * Refreshes the subtitle, the status from the panel's statusFor(true) and the page's
     * readiness. The subtitle is only changed once a real type is known.
     */
    private void fireTitleChanged()
    {
        final BatchConversionModel model = (BatchConversionModel) getWizard().getResult();
        final FileType filetype = model.getFileType();
        
        final ProcessingOptionsPanel ft = model.getConversionView();
        final StatusLabel.StatusMessage status = ft == null ? null : ft.statusFor(true);
        if (filetype != FileType.UNKNOWN) {
            setSubtitle(ProcessorMessages.printf(ProcessorMessages.batchConvWiz3Summary$, filetype.getDescription()));
        }
        setStatus(status);
        // setFirstPage receives whether the panel has settings, but only while this page is the
        // current one, so events arriving while another page is shown leave it alone.
        if (getWizard().getCurrentPage() == this) {
            setFirstPage(ft != null && ft.getSettings() != null);
        }
    }
}
