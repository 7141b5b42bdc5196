package bratenia.ccma.d.addcomps;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.compoundset.store.ReferenceUuids;
import bratenia.ccma.compoundset.store.ReferenceUuids.PackfileEntry;
import bratenia.ccma.compoundset.store.Revision;
import bratenia.ccma.wizard.Wizard;
import bratenia.ccma.wizard.WizardPage;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.libman.Messages;
import bratenia.util.GuiUtils;
import bratenia.util.ImageUtils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Wizard page for choosing which reference compound versions to use.
 */
class ChooseRefCompsStep extends WizardPage {

    /** Maps each check box to its frequency, or null if that version is already installed. */
    private final Map<JCheckBox, Integer> compBoxes = Maps.newLinkedHashMap();

    /** Reponds to checkbox interaction. */
    private ActionListener actionListener;

    /** Reponds to model state changes deemed relevant. */
    private StateListener refreshListener;

    /**
     * Creates a new wizard page for choosing the reference compounds.
     *
     * @param availableFreqs the available local RefComps to choose from
     * @param wizard the enclosing wizard
     */
    ChooseRefCompsStep(Set<PackfileEntry> availableFreqs, Wizard wizard) {
        super("chooseRefCompsStep", wizard,  //$NON-NLS-1$
            Messages.addCompsWiz2aTitle$, Messages.addCompsWiz2aSummary$);
        CompoundSetModel model = (CompoundSetModel) getWizard().getResult();

        /* Determine WHICH version installed of each RefComp, if any. */
        Map<Integer, Integer> installMajors = new HashMap<Integer, Integer>();
        // Records the installed major version for each frequency level. When two packs share a
        // level, the later one overwrites the earlier.
        for (UUID uuid : model.getBaseRefPacks()) {
            Revision revision = Revision.forId(uuid);
            if (null != revision) {
                int frequency = revision.getLevel();
                int major = revision.getMajor();
                installMajors.put(frequency, major);
            }
        }

        /* Add a checkbox for each reference compound version, noting installs if any. */
        for (PackfileEntry entry : availableFreqs) {
            // Revision is assumed to resolve for every available entry; a null revision would fail
            // on the next line.
            Revision revision = Revision.forId(entry.uuid);
            String text = ReferenceUuids.describeRefComps(entry.frequency, revision.getMajor());
            JCheckBox box = new JCheckBox(text);
            Integer prevVersion = installMajors.get(entry.frequency);
            // A version counts as installed when the installed major for the same frequency equals
            // this one; a missing install, which is null, never matches.
            boolean selectable = !GuiUtils.safeEquals(prevVersion, revision.getMajor());
            Integer freqVersion = selectable ? entry.frequency : null;
            compBoxes.put(box, freqVersion);
            // Installed versions are shown checked and disabled, and map to null so they are never
            // added to the chosen frequencies.
            if (null == freqVersion) {
                box.setEnabled(false);
                box.setSelected(true);
            }
        }
        setDescription(null);

        installListeners();
        buildLayout();
        updateState();
    }

    /** Adds the checkboxes to the dialog. */
    private void buildLayout() {
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        /* Create a panel for the checkboxes and their title/border. */
        JPanel panel = new JPanel(new GridBagLayout());
        Border border = ImageUtils.createTitledBorder(Messages.addCompsWiz2aRefCompsLabel$);
        panel.setBorder(border);
        add(panel, c);

        /* Figure out how many rows to need to display the reference compounds. */
        int divisor = 2;
        int numBoxes = compBoxes.size();
        // Rows are rounded up for two columns only because the remainder is at most 1; for
        // example, 5 boxes give 2 + 1 = 3 rows.
        int numRows = (numBoxes / divisor) + (numBoxes % divisor);

        /* Create a grid panel for the checkboxes panel. */
        JPanel checkPanel = new JPanel(new GridLayout(numRows, divisor, 20, 5));
        checkPanel.setBorder(BorderFactory.createEmptyBorder(20, 30, 30, 30));
        for (JCheckBox box : compBoxes.keySet()) checkPanel.add(box);
        panel.add(checkPanel, c);
    }

    /** {@inheritDoc} */
    @Override
    protected void release() {
        removeListeners();
    }

    /** Creates listeners for user interaction and application state changes. */
    private void installListeners() {
        final CompoundSetModel model = (CompoundSetModel) getWizard().getResult();

        actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                updateState();
            }
        };
        for (JCheckBox box : compBoxes.keySet()) box.addActionListener(actionListener);

        refreshListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState source, String property) {
                updateState();
            }
        };
        model.addPropertyListener(refreshListener, "ac.refcomps");
        model.addPropertyListener(refreshListener, "ac.reffreqs");
    }

    /** Removes the listeners created by {@link #installListeners()}. */
    private void removeListeners() {
        for (JCheckBox box : compBoxes.keySet()) box.removeActionListener(actionListener);

        CompoundSetModel model = (CompoundSetModel) getWizard().getResult();
        model.removeListener(refreshListener);
    }

    /**
     * Maintains the backing model's internal state based on user interaction.
     */
    private void updateState() {
        CompoundSetModel model = (CompoundSetModel) getWizard().getResult();
        Set<Integer> refChoices = Sets.newHashSet();
        int versionsChosen = 0;
        boolean allAvailable = true;
        for (JCheckBox box : compBoxes.keySet()) {
            // The value is null only for already installed versions, so allAvailable is true only
            // when every listed version is installed, and also when there are none.
            boolean available = compBoxes.get(box) == null;
            allAvailable = allAvailable && available;
            if (box.isSelected()) {
                versionsChosen++;
                Integer frequency = compBoxes.get(box);
                if (frequency != null) {
                    refChoices.add(frequency);
                } else {
                    // Only disabled, already installed boxes have no frequency, and they count
                    // toward versionsChosen without being added to the choices.
                    assert !box.isEnabled();
                }
            }
        }

        // The frequencies are written only in reference compound mode; otherwise the model keeps
        // its earlier set.
        if (model.isUsingRefComps()) model.setRefFreqs(refChoices);
        // Any chosen frequency also listed by listVersions(true) triggers the removal warning,
        // which takes priority over the other messages.
        Set<Integer> intersection = Sets.intersection(refChoices, ReferenceUuids.listVersions(true));
        boolean removalWarning = !intersection.isEmpty();
        // Completion requires reference compound mode and at least one new frequency in the model;
        // installed versions alone never complete the page.
        boolean completeable = model.isUsingRefComps() && !model.getRefFreqs().isEmpty();

        /* Report a removal first, then too many choices, then whether all versions are installed. */
        if (removalWarning) {
            String text = Messages.addCompsWiz2ARefCompsRemovalWarning$;
            setStatusText(text, Severity.WARN);
        } else if ((versionsChosen > 2) && completeable) {
            String text = Messages.addCompsWiz2aRefCompsTooManyWarning$;
            setStatusText(text, Severity.WARN);
        } else if (allAvailable) {
            String text = Messages.addCompsWiz2aRefCompsAllInstalledInfo$;
            setStatusText(text, Severity.INFO);
        } else {
            setStatus((StatusMessage) null);
        }

        setFirstPage(completeable);
    }
}
