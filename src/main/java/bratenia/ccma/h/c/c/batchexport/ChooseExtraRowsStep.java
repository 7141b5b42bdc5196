/*
 * Lets the user pick which CompoundInfo constants are exported as extra compound rows, keeping the
 * page and the shared BatchExportSettings in step in both directions. The constructor fills a
 * DualListPanel with every CompoundInfo constant sorted by label, lays it out, refreshes it from
 * the settings and then binds listeners. A panel change writes the selected items into the
 * settings through setExtraCompInfo, and an "ed.extracompinfo" change calls refresh to push the
 * stored selection back into the panel.
 */
package bratenia.ccma.h.c.c.batchexport;

import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.ui.swing.DualListPanel;
import bratenia.ccma.wizard.WizardPage;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The third wizard page that chooses the extra compound rows to export
 */
final class ChooseExtraRowsStep extends WizardPage {

    @SuppressWarnings("unchecked")
    private final DualListPanel rowsList;

    private ChangeListener changeListener;

    private StateListener filterListener;

    /**
     * Create an extra rows page with controls
     *
     * @param wizard - the host wizard
     */
    @SuppressWarnings("unchecked")
    ChooseExtraRowsStep(ExportPDataWizard wizard) {
        super("chooseExtraRowsStep", wizard, ProfilerMessages.exportPDataWiz3Title$, ProfilerMessages.exportPDataWiz3Summary$);

        // Constants are ordered by getLabel(), and the TreeSet keeps only one of any constants
        // whose labels compare equal. The raw Comparator type is why the constructor suppresses
        // unchecked warnings.
        SortedSet<BatchExportSettings.CompoundInfo> set = new TreeSet<BatchExportSettings.CompoundInfo>(new Comparator() {
                public int compareInfos(BatchExportSettings.CompoundInfo o1, BatchExportSettings.CompoundInfo o2) {
                    return o1.getLabel().compareTo(o2.getLabel());
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareInfos((BatchExportSettings.CompoundInfo) o1, (BatchExportSettings.CompoundInfo)o2);
                }
        });
        set.addAll(EnumSet.allOf(BatchExportSettings.CompoundInfo.class));
        rowsList = new DualListPanel(
            set,
            ProfilerMessages.exportPDataWiz3ExcludeListLabel$,
            ProfilerMessages.exportPDataWiz3IncludeListLabel$,
            false, false, true);

        // The initial refresh inside buildLayout happens before the change listener exists, so
        // filling the panel does not write back into the settings.
        buildLayout();
        bindListeners();
    }

    @Override
    protected void release() {
        unbindListeners();
    }

    private void bindListeners() {

        final BatchExportSettings settings = (BatchExportSettings) getWizard().getResult();

        changeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                settings.setExtraCompInfo(rowsList.getSelectedItems());
            }
        };

        rowsList.addChangeListener(changeListener);

        filterListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState observable, String prop) {
                refresh();
            }
        };

        settings.addPropertyListener(filterListener, "ed.extracompinfo");
    }

    private void unbindListeners() {
        rowsList.removeChangeListener(changeListener);
        ((BatchExportSettings) getWizard().getResult()).removeListener(filterListener);
    }

    private void buildLayout() {

        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;

        final int pad = 10;
        // With pad = 10 the panel gets 5 pixels above it, 10 on each side and none below.
        c.insets = new Insets(pad / 2, pad, 0, pad);
        add(rowsList, c);

        refresh();
    }

    private void refresh() {

        BatchExportSettings settings = (BatchExportSettings) getWizard().getResult();

        setFirstPage(true);

        rowsList.setSelectedItems(settings.getExtraCompInfo());
    }

}
