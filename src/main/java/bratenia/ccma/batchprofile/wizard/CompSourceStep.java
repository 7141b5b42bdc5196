/*
 * Lets the user pick where the compounds for a batch operation come from (all profiled compounds,
 * a saved compound set, or the compounds of a chosen profiled file) and writes that choice into
 * the BatchProfileModel held as the wizard's result. The constructor installs action listeners on
 * the radio group, the set combo box and the file chooser, and model listeners for the
 * "bp.compsrc" and "bp.profileop" keys; release removes those same instances. onShown rebuilds the
 * layout for the model's current operation. fireTitleChanged recomputes the subtitle, which
 * widgets are enabled and the status message whenever the model or the page's completeness
 * changes. Accepting a file runs ReadProfileTask through the wizard's command invoker, and that
 * task sets the source when it completes.
 */
package bratenia.ccma.batchprofile.wizard;

import bratenia.ccma.a.a.metaprofile.MetaProfileLoader;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.ui.compoundset.CompoundSetComboBox;
import bratenia.ccma.delaydialog.DelayDialog.CancelOption;
import bratenia.ccma.wizard.NoOpPageListener;
import bratenia.ccma.wizard.PageListener;
import bratenia.ccma.wizard.WizardPage;
import bratenia.ccma.wizard.WizardTask;
import bratenia.ccma.ui.swing.FileChooser;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.batchprofile.wizard.BatchProfileModel.ProfileOperation;

import com.google.common.base.Preconditions;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Allows the user to determine the source of compounds that will be applied to the target profiles. Depending on
 * the operation the source can be: all profiled compounds, an existing compound set, or the compounds of a chosen
 * profiled file.
 *
 * @see BatchProfileWizard
 */
final class CompSourceStep extends WizardPage
{
    // Instance Data

    private final JRadioButton allProfiledRadio = new JRadioButton(ProfilerMessages.batchProfileWiz3allProfiledChoice$);
    private final JRadioButton compoundSetRadio = new JRadioButton(ProfilerMessages.batchProfileWiz3compoundSetChoice$);
    private final JRadioButton fromProfiledCnxRadio = new JRadioButton(ProfilerMessages.batchProfileWiz3fromProfiledCNXChoice$);
    /**
     * The action listener tells radio changes apart by this group being the event source, not the
     * individual buttons.
     */
    private final ExclusiveButtonGroup radioGroup = new ExclusiveButtonGroup(allProfiledRadio, compoundSetRadio, fromProfiledCnxRadio);
    /**
     * Assigned in the constructor rather than here because ProfileFileChooser's constructor reads
     * batchSettings, which must already be set.
     */
    private final FileChooser fileChooserButton;
    private final CompoundSetComboBox compoundChooser = new CompoundSetComboBox(false);
    private final ProfilerWindow batchSettings;
    /**
     * These three listener fields keep the exact instances installed at construction so
     * fireFirstPageChanged can remove them.
     */
    private ActionListener actionListener;
    private StateListener profileListener;
    private PageListener stepListener;

    // Construction

    CompSourceStep(ProfilerWindow batchSettings, BatchProfileWizard wizard)
    {
        // The step installs its listeners at construction and removes them in release, so the
        // listener fields are set before any removal runs.
        super("chooseCompSource", wizard, ProfilerMessages.batchProfileWiz3Title$, ProfilerMessages.batchProfileWiz3Summary$);
        // Checked before use because ProfileFileChooser calls batchSettings.getSavePersister()
        // while it is being built.
        Preconditions.checkNotNull(batchSettings);

        this.batchSettings = batchSettings;
        // Must come after batchSettings is assigned, since the inner chooser reads it.
        fileChooserButton = new ProfileFileChooser();

        // Installs the listeners; it runs before the first refresh so later model changes already
        // reach this step.
        fireCompleteChanged();
        // Initial refresh so the subtitle, enablement and status reflect the model before the page
        // is first shown.
        fireTitleChanged();
    }

    // WizardPage Overrides

    @Override
    protected void release()
    {
        // Removes every listener installed at construction, from the widgets, the model and this
        // page.
        fireFirstPageChanged();
    }

    @Override
    protected void onShown()
    {
        super.onShown();

        // The model is shared across the wizard's steps, so the operation chosen on an earlier
        // step decides this layout.
        final BatchProfileModel model = (BatchProfileModel) getWizard().getResult();
        final ProfileOperation op = model.getOperation();

        // The page is rebuilt on each show because the operation may have changed since the last
        // visit; without removeAll the components would pile up.
        removeAll();

        // Set a radio button choice, if a choice doesn't exist yet.

        if (radioGroup.getSelectedButton() == null)
        {
            // The default applies only while nothing is selected, so a choice made on an earlier
            // visit survives; AUTO_FIT defaults to the profiled file, every other operation to the
            // compound set.
            if (op == ProfileOperation.AUTO_FIT)
                radioGroup.select(fromProfiledCnxRadio);
            else
                radioGroup.select(compoundSetRadio);
        }

        // Add widgets/components.

        setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        // Vertical spacing for full-row components, while the 30 px left inset below indents the
        // file chooser under its radio button.
        Insets verticalInset = new Insets(10, 0, 10, 0);
        Insets indentedInset = new Insets(0, 30, 10, 0);

        JComponent cnxGroupComp;
        JPanel textPanel = new JPanel(new GridBagLayout());

        // Use this constraint for single components that stretch horizontally.

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = verticalInset;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;

        // Set up the components for the Profiled Compounds section.

        if (op != ProfileOperation.SCALE_CONC && op != ProfileOperation.CLEAR)
        {
            // For AUTO_FIT the profiled-file radio and its indented chooser come first, and the
            // compound-set choice is a radio so the user can switch between the two.
            if (op == ProfileOperation.AUTO_FIT)
            {
                textPanel.add(fromProfiledCnxRadio, gbc);
                gbc.insets = indentedInset;
                textPanel.add(fileChooserButton, gbc);
                cnxGroupComp = compoundSetRadio;
            }
            else
            {
                // For the other operations outside Scale/Clear, such as STAR, PIN and COLOR, the
                // compound set is the only choice, so it is shown as a plain label; the assert
                // expects the compound-set radio to have been selected by the default above or by
                // the model listener.
                cnxGroupComp = new JLabel(ProfilerMessages.batchProfileWiz3compoundSetChoice$);
                assert (compoundSetRadio.isSelected());
            }
        }

        // Scale/Clear offer all profiled compounds instead of a profiled file.

        else
        {
            // Scale and Clear show the all-profiled radio on its own row, with the compound set as
            // the alternative radio beside the combo box.
            textPanel.add(allProfiledRadio, gbc);
            cnxGroupComp = compoundSetRadio;
        }

        // The label or radio sits at the left, and the combo box takes the remaining width.
        JPanel cnxGroup = new JPanel(new BorderLayout(10, 0));
        cnxGroup.add(cnxGroupComp, BorderLayout.WEST);
        cnxGroup.add(compoundChooser, BorderLayout.CENTER);

        // Resets the insets because the AUTO_FIT branch left them indented.
        gbc.insets = verticalInset;
        textPanel.add(cnxGroup, gbc);

        // Default constraints keep the whole panel centred in the page.
        add(textPanel, new GridBagConstraints());

        fireTitleChanged();
    }

    // Private Methods

    /**
     * Installs the listeners on the choices, the model and this step.
     */
    private void fireCompleteChanged()
    {
        final BatchProfileModel model = (BatchProfileModel) getWizard().getResult();
        actionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                if (event.getSource() == radioGroup)
                {
                    // For a radio change, all-profiled maps to the ALL_PROFILED marker, the
                    // compound set maps to the combo's current set, and the profiled-file choice
                    // maps to EMPTY_SET until a file has been read.
                    if (allProfiledRadio.isSelected())
                        model.setCompoundSource(BatchProfileModel.ALL_PROFILED);
                    else if (compoundSetRadio.isSelected())
                        model.setCompoundSource(compoundChooser.getSelectedSet());
                    else
                        model.setCompoundSource(BatchProfileModel.EMPTY_SET);
                }
                else if (event.getSource() == fileChooserButton)
                {
                    // Reading the profile runs as a wizard task, and the source is set only in
                    // that task's onComplete.
                    getWizard().getCommandInvoker().execute(new ReadProfileTask());
                }
                else if (event.getSource() == compoundChooser)
                {
                    // The combo is enabled only while the compound-set radio is selected (see
                    // fireTitleChanged), so picking a set replaces the source directly.
                    model.setCompoundSource(compoundChooser.getSelectedSet());
                }
            }
        };

        radioGroup.addActionListener(actionListener);
        compoundChooser.addActionListener(actionListener);
        fileChooserButton.addAcceptListener(actionListener);

        profileListener = new StateListener()
        {
            @Override
            public void onStateChanged(ObservableState state, String key)
            {
                if ("bp.profileop".equals(key))
                {
                    // A change of operation pushes the matching default radio: profiled file for
                    // AUTO_FIT, all profiled for Scale/Clear, the compound set otherwise.
                    ProfileOperation op = model.getOperation();

                    if (op == ProfileOperation.AUTO_FIT)
                        fromProfiledCnxRadio.setSelected(true);
                    else if (op == ProfileOperation.SCALE_CONC || op == ProfileOperation.CLEAR)
                    {
                        if (op == ProfileOperation.SCALE_CONC || op == ProfileOperation.CLEAR)
                            allProfiledRadio.setSelected(true);
                    }
                    else
                        compoundSetRadio.setSelected(true);
                }

                // Every notification for either key refreshes the subtitle, enablement and status.
                fireTitleChanged();
            }
        };

        model.addPropertyListener(profileListener, "bp.compsrc"); // NON-NLS
        model.addPropertyListener(profileListener, "bp.profileop"); // NON-NLS

        // A change in the page's completeness re-runs the refresh so the inputs lock or unlock.
        stepListener = new NoOpPageListener()
        {
            @Override
            public void onCompleteChanged()
            {
                fireTitleChanged();
            }
        };

        addListener(stepListener);
    }

    /**
     * Removes the listeners installed by {@link #fireCompleteChanged()}.
     */
    private void fireFirstPageChanged()
    {
        // Removal relies on the same instances stored when the listeners were installed.
        radioGroup.removeActionListener(actionListener);
        compoundChooser.removeActionListener(actionListener);
        fileChooserButton.removeAcceptListener(actionListener);

        ((BatchProfileModel) getWizard().getResult()).removeListener(profileListener);

        removeListener(stepListener);
    }

    private void fireTitleChanged()
    {
        final BatchProfileModel model = (BatchProfileModel) getWizard().getResult();
        CompoundSet source = model.getCompoundSource();
        boolean profiledSource = model.isAllProfiled();

        // Outside profiled-file mode the chooser's path is cleared so an earlier file is not left
        // on display.
        if (! fromProfiledCnxRadio.isSelected())
            fileChooserButton.setPath((Path) null);

        String title = null;

        // Each operation selects its summary fragment, which is formatted into the shared summary
        // text; an operation not listed leaves the subtitle null.
        switch (model.getOperation())
        {
            case AUTO_FIT:
            {
                title = ProfilerMessages.printf(ProfilerMessages.batchProfileWiz3Summary$, ProfilerMessages.batchProfileWiz3FitSummaryString$);
                break;
            }

            case STAR:
            {
                title = ProfilerMessages.printf(ProfilerMessages.batchProfileWiz3Summary$, ProfilerMessages.batchProfileWiz3StarSummaryString$);
                break;
            }

            case PIN:
            {
                title = ProfilerMessages.printf(ProfilerMessages.batchProfileWiz3Summary$, ProfilerMessages.batchProfileWiz3PinSummaryString$);
                break;
            }

            case COLOR:
            {
                title = ProfilerMessages.printf(ProfilerMessages.batchProfileWiz3Summary$, ProfilerMessages.batchProfileWiz3ColorSummaryString$);
                break;
            }

            case SCALE_CONC:
            {
                title = ProfilerMessages.printf(ProfilerMessages.batchProfileWiz3Summary$, ProfilerMessages.batchProfileWiz3ScaleSummaryString$);
                break;
            }

            case CLEAR:
            {
                title = ProfilerMessages.printf(ProfilerMessages.batchProfileWiz3Summary$, ProfilerMessages.batchProfileWiz3ClearSummaryString$);
                break;
            }
        }

        setSubtitle(title);

        // Enable selection choices if the wizard is not complete.

        fromProfiledCnxRadio.setEnabled(!isComplete());
        compoundSetRadio.setEnabled(!isComplete());
        fileChooserButton.setEnabled(!isComplete() && fromProfiledCnxRadio.isSelected());
        compoundChooser.setEnabled(!isComplete() && compoundSetRadio.isSelected());

        // Check to see if there are any compounds in the selected set.

        Set<CompoundKey> compoundNames = CompoundLibrary.getIndex().findCompounds(source, true);
        StatusMessage msg = null;

        // While the page is incomplete, the exact EMPTY_SET instance gives an INFO prompt to
        // choose a file. An empty lookup gives an error when the source is the empty set or is not
        // all-profiled. An all-profiled source with no names gives no message. Otherwise an OK
        // count appears, pluralized when there is more than one compound: 1 compound uses the
        // singular text, and 3 use the plural text with 3.
        if (! isComplete())
        {
            if (source == BatchProfileModel.EMPTY_SET)
                msg = new StatusMessage(ProfilerMessages.batchProfileWiz3chooseProfiledCNXMsg$, Severity.INFO);
            else if (compoundNames.isEmpty())
            {
                if (model.isSourceEmptySet())
                    msg = new StatusMessage(ProfilerMessages.batchProfileWiz3noProfiledCompsMsg$, Severity.ERR);
                else if (! profiledSource)
                    msg = new StatusMessage(ProfilerMessages.batchProfileWiz3emptyCompSetMsg$, Severity.ERR);
            }
            else
            {
                msg = new StatusMessage(
                        ProfilerMessages.printf(ProfilerMessages
                                .pluralize(ProfilerMessages.batchProfileWiz3NumCompsMsg$, compoundNames.size() > 1),
                                compoundNames.size()), Severity.OK);
            }
        }

        setStatus(msg);
        // The flag is true for an all-profiled source, or for any source that resolves to at least
        // one compound.
        setFirstPage(profiledSource || ! compoundNames.isEmpty());
    }

    /**
     * Chooser for a profiled file whose compounds become the source.
     */
    private class ProfileFileChooser extends FileChooser
    {
        /**
         * Constructor for ProfileFileChooser
         */
        private ProfileFileChooser()
        {
            // No field title; the chooser remembers its paths through the window's save persister
            // and opens files.
            super(null, batchSettings.getSavePersister(), Mode.OPEN);
        }

        @Override
        protected void configureChooser(ConfirmingFileChooser chooser, Path[] defaultPaths)
        {
            // Restricts the listing to CNX files but allows directories too, then applies the base
            // configuration.
            chooser.addChoosableFilter(bratenia.ccma.ui.FileChooser.cnxFilter);
            ((PathFileChooser) chooser).setFilter(bratenia.ccma.ui.FileChooser.cnxFilter);
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            super.configureChooser(chooser, defaultPaths);
        }
    }

    private class ReadProfileTask extends WizardTask
    {
        /**
         * Starts as EMPTY_SET, so if the file yields no profile the source becomes EMPTY_SET and
         * the page shows the choose-a-file prompt again.
         */
        private CompoundSet chosenOp = BatchProfileModel.EMPTY_SET;

        private ReadProfileTask()
        {
            super(CompSourceStep.this, CancelOption.NONE, false, false);
        }

        @Override
        protected void execute()
        {
            // Reads whichever path the chooser holds when the task runs.
            MetaProfile profile = MetaProfileLoader.read(fileChooserButton.getPath());

            if (profile != null)
                chosenOp = BatchProfileModel.createSourceSet(profile.getActiveSet());
        }

        /**
         * Setting the source on the model fires "bp.compsrc", which refreshes this step's status.
         */
        @Override
        protected void onComplete()
        {
            ((BatchProfileModel) CompSourceStep.this.getWizard().getResult()).setCompoundSource(chosenOp);
        }

        @Override
        protected String getDialogTitle()
        {
            return ProfilerMessages.batchProfileWiz2ReadingProfiledDelayMsg$;
        }
    }
}
