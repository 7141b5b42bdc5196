/*
 * First wizard page: the user picks files and directories, and a background scan groups the
 * convertible ones by file type into the shared model. Accepting the field stores the paths with
 * setChosenFiles and runs a ConversionRunner through the wizard's command invoker. That task keeps
 * paths accepted by ConvertibleMatcher, buckets them per file type and derives a default output
 * directory. On completion it either publishes both or, if the scan was stopped, clears the
 * selection. Changes to the chosen files or the spectra map, and the page's own completeness
 * changes, call fireFirstPageChanged, which re-syncs the field, the status and the name of the
 * next page.
 */
package bratenia.ccma.batchconv.outputstep;

import bratenia.ccma.converter.filetype.FileType;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.RememberedDirectory;
import bratenia.ccma.ui.swing.FileChooser;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.wizard.NoOpPageListener;
import bratenia.ccma.wizard.PageListener;
import bratenia.ccma.wizard.PathScanTask;
import bratenia.ccma.wizard.WizardPage;
import bratenia.util.file.PathUtil;
import bratenia.util.ratio.Latch;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;

/**
 * The ChooseFilesStep is the first step of the wizard in which the user marks
 * individual or directory containing files that should be converted.
 */
final class ChooseFilesStep extends WizardPage
{
    /**
     * Supplied by the command's save persister and handed to FileField as the directory the
     * chooser remembers.
     */
    private final RememberedDirectory chooserOwner;
    private final FileChooser fileField;
    /**
     * Stays true until the user first accepts the field; while it is true, no status is shown.
     */
    private boolean autoAdvance = true;
    private ActionListener chooseListener;
    private StateListener modelListener;
    private PageListener stepListener;
    
    ChooseFilesStep(final Processor command, final BatchConversionWizard wizard)
    {
        super("chooseFilesStep", wizard, ProcessorMessages.batchConvWiz1Title$, ProcessorMessages.batchConvWiz1Summary$);
        
        // Fails with NullPointerException before command.getSavePersister() is called on a null
        // command.
        Preconditions.checkNotNull(command);
        chooserOwner = command.getSavePersister();
        
        // Must come after chooserOwner is assigned, because the FileField constructor reads that
        // outer field.
        fileField = new FileField();
        fireCompleteChanged();
        // Registers the listeners; release removes them again through detachListeners.
        fireTitleChanged();
    }
    
    @Override
	protected void release()
    {
        detachListeners();
    }
    
    private void fireCompleteChanged()
    {
        setLayout(new GridBagLayout());
        final GridBagConstraints cons = new GridBagConstraints();
        add(fileField, cons);
        
        fireFirstPageChanged();
    }
    
    /**
     * Re-syncs the page with the model. The page is ready only when the scan produced at least one
     * file type, and the field stays editable while the page is not complete.
     */
    private void fireFirstPageChanged()
    {
        final BatchConversionModel model = (BatchConversionModel) getWizard().getResult();
        fileField.setPaths(model.getChosenFiles());
        
        final boolean filesChosen = model.getChosenFiles().length > 0;
        
        final boolean filesValid = !model.getSourceSpectra().isEmpty();
        
        setFirstPage(filesValid);
        
        fileField.setEnabled(!isComplete());
        
        final Map spectra = model.getSourceSpectra();
        
        // With several types, the next page is named as ChooseFileTypeStep. Otherwise it is
        // ChooseCalibSettingsStep, and a single type is written into the model directly, so the
        // user never has to pick it.
        if (spectra.size() > 1) {
            setDescription("ChooseFileTypeStep");
        }
        else {
            if (!spectra.isEmpty()) {
                model.setFileType((FileType) model.getSourceSpectra().keySet().iterator().next());
            }
            setDescription("ChooseCalibSettingsStep");
        }
        
        if (isComplete() || autoAdvance) {
            setStatus(null);
        }
        else if (filesValid) {
            // Counts spectra over all types. For example, 2 paths of one type and 3 of another
            // give 5, which uses the plural message.
            int size = 0;
            for (final Iterator it = model.getSourceSpectra().values().iterator(); it.hasNext();) {
                size += ((List) it.next()).size();
            }
            
            final String text;
            if (size == 1) {
                text = ProcessorMessages.singular(ProcessorMessages.batchConvWiz1NumSpectraText$);
            }
            else {
                text = ProcessorMessages.printf(ProcessorMessages.plural(ProcessorMessages.batchConvWiz1NumSpectraText$), size);
            }
            
            setStatusText(text, StatusLabel.Severity.OK);
        }
        else {
            // Distinguishes between paths chosen but nothing convertible found, and nothing chosen
            // at all.
            if (filesChosen) {
                setStatusText(ProcessorMessages.batchConvWiz1NoSpectraChosenText$, StatusLabel.Severity.ERR);
            }
            else {
                setStatusText(ProcessorMessages.batchConvWiz1NoSourceChosenText$, StatusLabel.Severity.ERR);
            }
        }
    }
    
    /**
     * Despite its name, this method creates and registers the page's three listeners; it is called
     * once from the constructor.
     */
    private void fireTitleChanged()
    {
        final BatchConversionModel model = (BatchConversionModel) getWizard().getResult();
        
        
        chooseListener = new ActionListener() {
            @Override
			public void actionPerformed(final ActionEvent event) {
                if (event.getSource() == fileField) {
                    // Storing the new paths clears the model's spectra map. The scan started below
                    // fills it again.
                    model.setChosenFiles(fileField.getPaths());
                    
                    autoAdvance = false;
                    
                    // Each accept starts a new ConversionRunner with its own empty map, so results
                    // from earlier scans are never merged in.
                    getWizard().getCommandInvoker().execute(new ConversionRunner(model.getChosenFiles()));
                }
            }
        };
        fileField.addAcceptListener(chooseListener);
        
        // Listens only to "bc.chosenfiles" and "bc.sourcespectramap", the two properties this page
        // displays.
        modelListener = new StateListener() {
            @Override
			public void onStateChanged(final ObservableState state, final String prop) {
                fireFirstPageChanged();
            }
        };
        model.addPropertyListener(modelListener, "bc.chosenfiles");
        model.addPropertyListener(modelListener, "bc.sourcespectramap");
        
        stepListener = new NoOpPageListener() {
            @Override
            public void onCompleteChanged() {
                fireFirstPageChanged();
            }
        };
        addListener(stepListener);
    }
    
    private void detachListeners()
    {
        fileField.removeAcceptListener(chooseListener);
        final BatchConversionModel model = (BatchConversionModel) getWizard().getResult();
        model.removeListener(modelListener);
        removeListener(stepListener);
    }
    
    
    // ------------------------------------------------------------------------
    // Nested Types
    // ------------------------------------------------------------------------
    
    private static final class ConvertibleMatcher implements PathMatcher
    {
        @Override
		public boolean matches(final Path p)
        {
            return bratenia.ccma.ui.FileType.detect(p) == bratenia.ccma.ui.FileType.CONVERTIBLE;
        }
    }
    
    private class FileField extends FileChooser
    {
        public FileField()
        {
            super(
                    ProcessorMessages.batchConvWiz1FileFieldTitle$,
                    chooserOwner,
                    FileChooser.Mode.OPEN);
        }
        
        /**
         * Lets the user select several files and directories at once and offers the
         * convertible-file filter. The base FileChooser configuration runs after these settings.
         */
        @Override
        protected void configureChooser(final ConfirmingFileChooser chooser, final Path[] selection)
        {
            chooser.setDialogTitle(ProcessorMessages.batchConvWiz1SourceChooserTitle$);
            chooser.setApproveButtonText(ProcessorMessages.batchConvWiz1SourceChooserOkButton$);
            chooser.addChoosableFilter(((bratenia.ccma.ui.FileChooser) chooser).convertibleFilter());
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            chooser.setMultiSelectionEnabled(true);
            super.configureChooser(chooser, selection);
        }
    }
    
    private class ConversionRunner extends PathScanTask
    {
        /**
         * Default output location derived from the scan; null when the scan was stopped.
         */
        private Path outputDir;
        private final Map spectraMap = Maps.newHashMap();
        
        protected ConversionRunner(final Path[] files)
        {
            super(ChooseFilesStep.this, files, new ConvertibleMatcher());
        }
        
        @Override
        protected void onScanned(final Set s)
        {
            if (!s.isEmpty()) {
                final Latch latch = getDialog().getMonitor();
                if (!latch.isTripped()) {
                	//Collect all files by filetype
                    for (final Iterator it = s.iterator(); it.hasNext();) {
                        final Path p = (Path) it.next();
                        // Groups by the converter FileType, which becomes the key of the model's
                        // spectra map. Paths of each type keep the order the set iterates them in.
                        final FileType ft = FileType.detect(p);
                        
                        if (!spectraMap.containsKey(ft)) {
                            final List items = Lists.newArrayList();
                            items.add(p);
                            spectraMap.put(ft, items);
                        }
                        else {
                            ((List) spectraMap.get(ft)).add(p);
                        }
                    }
                }
                
                if (!latch.isTripped()) {
                	//Default output dir: a unique "converted" entry beside the first chosen path.
                    final Path[] files = getPaths();
                    final Path parent = files[0].getParent();
                    if (parent != null) {
                        outputDir = parent.toAbsolutePath().resolve("converted");
                    }
                    else {
                        outputDir = files[0].toAbsolutePath().resolve("converted");
                    }
                    outputDir = PathUtil.uniquePath(outputDir);
                }
                else {
                    outputDir = null;
                }
                // Marks the task silent when the user stopped it, which onComplete uses to choose
                // between publishing and clearing.
                setSilent(latch.isTripped());
            }
        }
        
        @Override
        protected void onComplete()
        {
            final BatchConversionModel model = (BatchConversionModel) getWizard().getResult();
            if (!isSilent()) {
                model.setSourceSpectra(spectraMap);
                model.setOutputDir(outputDir);
            }
            else {
                model.setChosenFiles(new Path[0]);
                model.setSourceSpectra(new HashMap());
                model.setOutputDir((Path) null);
            }
        }
        
        @Override
		protected String getDialogTitle()
        {
            return ProcessorMessages.batchConvWiz1DelayText$;
        }
    }
}
