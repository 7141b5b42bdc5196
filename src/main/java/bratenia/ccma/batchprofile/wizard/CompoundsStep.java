package bratenia.ccma.batchprofile.wizard;

import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.wizard.WizardPage;
import bratenia.ccma.ui.swing.DualListPanel;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.profiler.ProfilerMessages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The fourth wizard panel, allowing the user to include or exclude compounds.<br>
 * <br>
 *
 * @see BatchProfileWizard
 */
final class CompoundsStep extends WizardPage
{
    // Instance Data

    private final DualListPanel compoundPanel = new DualListPanel(true, false, false);
    /**
     * Listeners are kept in fields so fireTitleChanged can remove the same instances.
     */
    private ChangeListener selectionListener;
    private StateListener compoundListener;

    // Construction

    CompoundsStep(BatchProfileWizard wizard)
    {
        super("chooseCompounds", wizard, ProfilerMessages.batchProfileWiz4Title$, ProfilerMessages.batchProfileWiz4Summary$);

        // Named fireCompleteChanged, this only lays out the panel; fireFirstPageChanged installs
        // the listeners.
        fireCompleteChanged();
        fireFirstPageChanged();
        refreshState();
    }

    // WizardPage Overrides

    @Override
    protected void release()
    {
        fireTitleChanged();
    }

    // Private Methods

    /**
     * Lays out the compound panel.
     */
    private void fireCompleteChanged()
    {
        setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(5, 10, 0, 10);
        add(compoundPanel, gbc);
    }

    /**
     * Installs the listeners on the compound panel and the model.
     */
    private void fireFirstPageChanged()
    {
        final BatchProfileModel model = (BatchProfileModel) getWizard().getResult();
        selectionListener = new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent changeEvent)
            {
                // The selected side of the panel becomes the model's compound set, with duplicates
                // collapsed by key.
                List<CompoundEntry> entries = compoundPanel.getSelectedItems();
                Set<CompoundKey> keySet = new HashSet<>();

                for (CompoundEntry entry : entries)
                    keySet.add(entry.getCompound().getKey());

                model.setCompounds(keySet);
            }
        };
        compoundPanel.addChangeListener(selectionListener);

        compoundListener = new StateListener()
        {
            @Override
            public void onStateChanged(ObservableState state, String key)
            {
                // Handle changes due to the user selecting a different compound source on the profile page.

                if (key.equals("bp.compsrc")) // NON-NLS
                {
                    // Get the currently selected compound source to see if it is a saved set or "all profiled".

                    CompoundSet source = model.getCompoundSource();

                    // With all profiled as the source, the panel is left unchanged and Next is
                    // disabled by refreshState.
                    if (! model.isAllProfiled())
                    {
                        // Get the compounds from the new source into a sorted set, and add them to the panel.

                        CompoundIndex index = CompoundLibrary.getIndex();
                        Set<CompoundKey> cpdNames = index.findCompounds(source, true);
                        SortedSet<CompoundEntry> cpdSet = new TreeSet<>();

                        for (CompoundKey key1 : cpdNames)
                        {
                            Compoundlet cpd = index.getCompound(key1);

                            // Compounds missing from the index get a placeholder entry built from
                            // the key's name, so they still appear in the list.
                            if (cpd == null)
                                cpd = new Compoundlet(key1.getName(), key1, 999.0, "", PHValue.RANGE, "", -1L, ""); // NON-NLS

                            cpdSet.add(new CompoundEntry(cpd));
                        }

                        // Set the compounds. If the source is "no compounds" or is not a system set, select all.

                        compoundPanel.setItems(cpdSet);
                        CompoundSetLibrary set = CompoundLibrary.getCompoundSets();

                        // System sets start with nothing selected; user sets and the empty set
                        // start with every compound selected.
                        if (model.isSourceEmptySet() || ! set.isSystemSet(source))
                            compoundPanel.setSelectedItems(new ArrayList<>(cpdSet));
                    }
                }

                // Runs for every watched key, including compound and operation changes, to update
                // the titles and status.
                refreshState();
            }
        };

        model.addPropertyListener(compoundListener, "bp.compsrc"); // NON-NLS
        model.addPropertyListener(compoundListener, "bp.comps"); // NON-NLS
        model.addPropertyListener(compoundListener, "bp.profileop"); // NON-NLS
    }

    /**
     * Removes the listeners installed by {@link #fireFirstPageChanged()}.
     */
    private void fireTitleChanged()
    {
        compoundPanel.removeChangeListener(selectionListener);
        ((BatchProfileModel) getWizard().getResult()).removeListener(compoundListener);
    }

    /**
     * Sets the appropriate status and "Next" button enablement.
     */
    private void refreshState()
    {
        final BatchProfileModel model = (BatchProfileModel) getWizard().getResult();
        Set<CompoundKey> comps = model.getCompounds();

        // Named setNextEnabled, this skips the compound choice when every profiled compound is
        // used.
        setNextEnabled(! model.isAllProfiled());

        // Set the leftside title.

        compoundPanel.setAvailableTitle(ProfilerMessages.batchProfileWiz4ExcludeListTitle$);

        // Set the right side title.

        String op = null;

        switch (model.getOperation())
        {
            case AUTO_FIT:
            {
                op = ProfilerMessages.batchProfileWiz4FitListTitle$;
                break;
            }

            case STAR:
            {
                op = ProfilerMessages.batchProfileWiz4StarListTitle$;
                break;
            }

            case PIN:
            {
                op = ProfilerMessages.batchProfileWiz4PinListTitle$;
                break;
            }

            case COLOR:
            {
                op = ProfilerMessages.batchProfileWiz4ColorListTitle$;
                break;
            }

            case SCALE_CONC:
            {
                op = ProfilerMessages.batchProfileWiz4ScaleListTitle$;
                break;
            }

            case CLEAR:
            {
                op = ProfilerMessages.batchProfileWiz4ClearListTitle$;
                break;
            }
        }

        compoundPanel.setSelectedTitle(op);

        // Update the status message.

        StatusMessage msg = null;

        if (comps.isEmpty())
            msg = new StatusMessage(ProfilerMessages.batchProfileWiz4NoCompoundsMsg$, Severity.INFO);
        else
        {
            msg = new StatusMessage(
                    ProfilerMessages.printf(ProfilerMessages
                            .pluralize(ProfilerMessages.batchProfileWiz4NumCompoundsMsg$, comps.size() > 1),
                            comps.size()), Severity.OK);
        }

        setStatus(msg);
        // Named setFirstPage, this allows moving on only once at least one compound is selected.
        setFirstPage(!comps.isEmpty());
    }
}
