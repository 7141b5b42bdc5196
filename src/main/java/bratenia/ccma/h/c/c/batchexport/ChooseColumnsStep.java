/*
 * Lets the user pick which SpectrumInfo constants go into the export as extra columns, keeping the
 * page and the shared BatchExportSettings in step in both directions. The constructor fills a
 * DualListPanel with every SpectrumInfo constant sorted by label, lays it out, refreshes it from
 * the settings and only then binds listeners. A panel change writes the selected items into the
 * settings, and an "ed.extraspecinfo" change on the settings calls refresh, which pushes the
 * stored selection back into the panel. release removes both listeners.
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
 * The fourth wizard page that chooses the extra spectrum columns to export
 */
final class ChooseColumnsStep extends WizardPage {

    @SuppressWarnings("unchecked")
    private final DualListPanel columnsList;

    private ChangeListener changeListener;

    private StateListener filterListener;

    /**
     * Create a columns page with controls
     *
     * @param wizard - the host wizard
     */
    @SuppressWarnings("unchecked")
    ChooseColumnsStep(ExportPDataWizard wizard) {
        super("chooseColsStep", wizard, ProfilerMessages.exportPDataWiz4Title$, ProfilerMessages.exportPDataWiz4Summary$);

        // The raw Comparator orders constants by getLabel(), and a TreeSet treats two elements
        // that compare equal as one, so two constants with the same label would leave only one of
        // them in the list. The raw type is why the constructor suppresses unchecked warnings.
        SortedSet<BatchExportSettings.SpectrumInfo> set = new TreeSet<BatchExportSettings.SpectrumInfo>(new Comparator() {
            public int compareInfos(BatchExportSettings.SpectrumInfo o1, BatchExportSettings.SpectrumInfo o2) {
                return o1.getLabel().compareTo(o2.getLabel());
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareInfos((BatchExportSettings.SpectrumInfo) o1, (BatchExportSettings.SpectrumInfo)o2);
            }
        });
        set.addAll(EnumSet.allOf(BatchExportSettings.SpectrumInfo.class));
        columnsList = new DualListPanel(
            set,
            ProfilerMessages.exportPDataWiz4ExcludeListLabel$,
            ProfilerMessages.exportPDataWiz4IncludeListLabel$,
            false, false, true);

        // buildLayout runs before bindListeners, so its refresh sets the initial selection while
        // no change listener exists to write it back into the settings.
        buildLayout();
        bindListeners();
    }

    @Override
    protected void release() {
        // Without this, the shared settings would keep a listener that goes on calling refresh on
        // this page.
        unbindListeners();
    }

    private void bindListeners() {

        final BatchExportSettings settings = (BatchExportSettings) getWizard().getResult();

        changeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                settings.setExtraSpecInfo(columnsList.getSelectedItems());
            }
        };

        columnsList.addChangeListener(changeListener);

        filterListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState observable, String prop) {
                refresh();
            }
        };

        // The settings change above comes back through this listener and calls setSelectedItems,
        // which then finds the list already holding that selection and fires no change event.
        settings.addPropertyListener(filterListener, "ed.extraspecinfo");
    }

    private void unbindListeners() {
        columnsList.removeChangeListener(changeListener);
        ((BatchExportSettings) getWizard().getResult()).removeListener(filterListener);
    }

    private void buildLayout() {

        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;

        final int pad = 10;
        // With pad = 10 the insets are 5 on top, 10 on the left, 0 on the bottom and 10 on the
        // right.
        c.insets = new Insets(pad / 2, pad, 0, pad);
        add(columnsList, c);

        refresh();
    }

    private void refresh() {

        BatchExportSettings settings = (BatchExportSettings) getWizard().getResult();

        setFirstPage(true);

        columnsList.setSelectedItems(settings.getExtraSpecInfo());
    }

}
