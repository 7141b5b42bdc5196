/*
 * Shows the current peak compound in two side-by-side lists: the left list holds cluster indices
 * drawn as their midpoint in ppm, and the right list holds PeakIndex entries drawn as scaled
 * intensities. A user selection in the left list is expanded into cluster and peak sets and
 * written to the SelectionController. A selection in the right list is sent as a
 * SelectPointsCommand through the task runner. Controller property events and model data events
 * all end in updateEnabledState, which enables the widgets and copies the controller's selection
 * into both lists. The updating flag marks selections the panel sets itself, and release detaches
 * every listener.
 */
package bratenia.ccma.b.peakbrowser;

import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.a.b.format.UnitDecimalFormat;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.customizer.CompoundPopupMenu;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.edit.undo.EditPeaks;
import bratenia.ccma.b.b.peakselect.SelectIndicesCommand;
import bratenia.ccma.b.b.peakselect.SelectPointsCommand;
import bratenia.ccma.compound2.SelectionController;

import com.google.common.collect.Sets;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel for the peak browser, listing the clusters and peaks of the current peak compound.
 *
 * \ingroup Controller
 */

final class PeakBrowserPanel
extends JPanel
implements PeakDetailPane.Refreshable {
    /** The empty border around this panel. */
    static final Border DISABLED_BORDER = BorderFactory.createEmptyBorder(5, 5, 5, 5);

    /**
     * Source of the SelectionController (getCompoundNavigator), the task runner, the data view and
     * command submission used throughout the panel.
     */
    private final CustomizerController mainWindow;
    /**
     * Shared by both cell renderers, so every value in either list is formatted in ppm.
     */
    private final UnitDecimalFormat numberFormat;
    /**
     * Each menu is attached to one list and is released in release.
     */
    private final PopupMenuBase peakMenu, clusterMenu;
    private JLabel peaksLabel, clustersLabel;
    /**
     * Package-visible so PeakBrowserPanelDataListener can tell which model raised an event.
     */
    final ClusterListModel clusterModel;
    final PeakClusterListModel peakModel;
    private final PeakJList clusterList, peakList;
    /**
     * True while this panel is itself changing a list or controller selection.
     * listSelectionListener returns early then, so those changes are not taken for user input and
     * sent back.
     */
    private boolean updating;
    /**
     * The four listener fields keep the exact instances registered in bindListeners, so
     * unbindListeners can remove them.
     */
    private StateListener selectionListener;
    private ListDataListener modelListener;
    private ListSelectionListener listSelectionListener;
    private MouseListener mouseListener;

    /**
     * PeakBrowserPanel constructor.
     * @param _mainWindow {@code CustomizerController} for the application.
     * @precondition {@code _mainWindow != null}.
     */

    PeakBrowserPanel(
        final CustomizerController     _mainWindow
    ) {
        super();

        // Make sure the arguments are valid.
        if (_mainWindow == null) {
            // Thrown before any field is assigned.
            throw new IllegalArgumentException();
        }

        // Initialize instance variables.
        updating = false;
        mainWindow = _mainWindow;
        numberFormat = new UnitDecimalFormat(FrequencyUnit.PPM);
        peakMenu = new CompoundPopupMenu(mainWindow, true, true);
        // Its constructor binds its own listeners and hands its first rebuild to
        // GraphicsThreads.runOnGraphicsThread.
        peakModel = new PeakClusterListModel(_mainWindow);
        // The peak list holds cluster indices (Integer) from PeakClusterListModel, so it is sorted by
        // cluster centre, not in compound order.
        peakList = new PeakJList(peakModel);
        peakList.setPopupMenu(peakMenu);
        clusterMenu = new CompoundPopupMenu(mainWindow, true, false);
        clusterModel = new ClusterListModel(_mainWindow);
        // The elements of ClusterListModel are read as PeakIndex values everywhere in this class.
        clusterList = new PeakJList(clusterModel);
        clusterList.setPopupMenu(clusterMenu);

        // Build the display layout for this panel.
        buildLayout();

        // Bind the listeners needed for this procedure.
        bindListeners();
    }

    /* (non-Javadoc)
     * @see PeakDetailPane.Refreshable#release()
     */

    @Override
    public final void release(
    ) {
        // Unbind the listeners.
        unbindListeners();

        // Release the models and menus.
        peakModel.release();
        // Teardown runs after unbinding, so no model or controller callback can reach the panel
        // while its parts are being released.
        clusterModel.dispose();
        peakMenu.release();
        clusterMenu.release();
    }

    /**
     * Creates the display layout for this panel.
     * @precondition Layout has not yet been constructed.
     */

    private final void buildLayout(
    ) {
        // Define the layout for this panel.
        setLayout(new GridBagLayout());

        // Setup the border for this panel.
        setBorder(DISABLED_BORDER);

        // Create the labels for this panel.
        clustersLabel = new JLabel(Messages.peakBrowserPanelClustersLabelText$);
        // Both labels are centred over their columns.
        clustersLabel.setHorizontalAlignment(SwingConstants.CENTER);
        peaksLabel = new JLabel(Messages.peakBrowserPanelPeaksLabelText$);
        peaksLabel.setHorizontalAlignment(SwingConstants.CENTER);

        // Setup custom cell renderers for the cluster/peak lists.
        final PeakBrowserPanel.PeakCellRenderer peakCellRenderer = new PeakBrowserPanel.PeakCellRenderer();
        this.peakList.setCellRenderer(peakCellRenderer);
        // The five visible rows also set the preferred viewport size read below, so this must come
        // before the scroll pane sizing.
        this.peakList.setVisibleRowCount(5);
        final PeakBrowserPanel.ValueCellRenderer valueCellRenderer = new PeakBrowserPanel.ValueCellRenderer();
        this.clusterList.setCellRenderer(valueCellRenderer);
        this.clusterList.setVisibleRowCount(5);

        // Create the cluster/peak lists and scroll panes.
        final JScrollPane peakScrollPane = new JScrollPane(peakList);
        // The minimum viewport is the five-row preferred size widened by the scroll bar width, so
        // the left list keeps its full width even when the bar appears. The right pane gets no
        // such minimum.
        final Dimension d = peakList.getPreferredScrollableViewportSize();
        d.width += peakScrollPane.getVerticalScrollBar().getPreferredSize().width;
        peakScrollPane.getViewport().setMinimumSize(d);
        peakScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        final JScrollPane clusterScrollPane = new JScrollPane(clusterList);
        clusterScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        // Lay out the elements of this panel.
        final GridBagConstraints c = new GridBagConstraints();
        // Two-row grid: labels on the first row, scroll panes on the second. REMAINDER ends each
        // row after its second cell.
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;

        // The 10-pixel right inset separates the left column from the right one.
        c.insets = new Insets(0, 0, 0, 10);
        add(clustersLabel, c);

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(0, 0, 0, 0);
        add(peaksLabel, c);

        c.gridwidth = 1;
        c.fill = GridBagConstraints.BOTH;
        // Only the second row gets vertical weight, so the lists, not the labels, take any extra
        // height. The top inset of 5 spaces them below the labels.
        c.weighty = 1;
        c.insets = new Insets(5, 0, 0, 10);
        add(peakScrollPane, c);

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(5, 0, 0, 0);
        add(clusterScrollPane, c);
    }

    /**
     * Make the necessary bindings to the model to handle un-initiated changes.
     * @precondition Listeners have not been bound, or they have been unbound.
     */

    private final void bindListeners(
    ) {
        // Make sure we aren't already listening for changes.
        unbindListeners();

        // Respond to changes from the model.
        final SelectionController selectionController = mainWindow.getCompoundNavigator();
        // All four watched properties lead to the same full refresh; the branches differ only in
        // which property names they accept.
        selectionListener = new StateListener() {
            @Override
            public void onStateChanged(
                final ObservableState state,
                final String property
            ) {
                if ("user_input".equals(property) || "compound".equals(property)) {
                    updateEnabledState();
                }
                else if ("sel_clusters".equals(property)) {
                    updateEnabledState();
                }
                else if ("sel_peaks".equals(property)) {
                    updateEnabledState();
                }
            }
        };
        // Registered once per property; unbindListeners removes it with a single removeListener
        // call.
        selectionController.addPropertyListener(selectionListener, "user_input");
        selectionController.addPropertyListener(selectionListener, "compound");
        selectionController.addPropertyListener(selectionListener, "sel_clusters");
        selectionController.addPropertyListener(selectionListener, "sel_peaks");

        // One data listener serves both models and tells them apart by event source.
        modelListener = new PeakBrowserPanelDataListener(this);
        peakModel.addListDataListener(modelListener);
        clusterModel.addListDataListener(modelListener);

        // Responds to changes in selection.
        listSelectionListener = new ListSelectionListener() {
            @Override
            public void valueChanged(
                final ListSelectionEvent evt
            ) {
                // Skips the intermediate events of a drag selection and events caused by the
                // panel's own programmatic selection.
                if (evt.getValueIsAdjusting() || updating) {
                    return;
                }
                // peakModel.isUpdating is true during its rebuild, when removing and re-adding all
                // rows changes the JList selection; those events are not user choices.
                if ((evt.getSource() == peakList) && !peakModel.isUpdating()) {
                    final PeakCompound peakCompound = selectionController.getPeakCompound();
                    assert (peakCompound != null);
                    // Builds the new cluster set from the selected rows, and separately collects
                    // the clusters that were not selected before.
                    final Set clusterSelectNew = Sets.newHashSet();
                    final Set clusterSelectPrior = selectionController.getSelectedClusters();
                    final Set clustersAdded = Sets.newHashSet();
                    for (final Object arg : peakList.getSelectedValuesList()) {
                        final Integer clusterIndex = (Integer)arg;
                        clusterSelectNew.add(clusterIndex);
                        if (!clusterSelectPrior.contains(clusterIndex)) {
                            clustersAdded.add(clusterIndex);
                        }
                    }
                    // Starts from the prior peak selection and drops every peak whose cluster is
                    // no longer selected. The assert holds because the copy contains every prior
                    // entry.
                    final Set peakSelectPrior = selectionController.getSelectedPeaks();
                    final Set peakSelectNew = new HashSet(peakSelectPrior);
                    for (final Object arg : peakSelectPrior) {
                        final PeakIndex peakIndex = (PeakIndex)arg;
                        if (!clusterSelectNew.contains(peakIndex.getClusterIndex())) {
                            final boolean removed = peakSelectNew.remove(peakIndex);
                            assert(removed);
                        }
                    }
                    // Each newly selected cluster contributes all its peaks. Example: prior
                    // clusters {2} with peaks {(2,0)}; the user selects 2 and 5, and cluster 5 has
                    // 3 peaks. The result is clusters {2,5} and peaks {(2,0),(5,0),(5,1),(5,2)},
                    // so cluster 2 keeps only its earlier peak.
                    for (final Object arg : clustersAdded) {
                        final Integer clusterIndex = (Integer)arg;
                        // getPeakCount is reached through a cast, so the compound must be an
                        // AbstractPeakCompound here.
                        final int peakCount = ((AbstractPeakCompound)peakCompound).getPeakCount(clusterIndex.intValue());
                        for (int index = 0; index < peakCount; index++) {
                            peakSelectNew.add(new PeakIndex(clusterIndex, index));
                        }
                    }
                    // Set around setSelection so that selection events raised while the controller
                    // applies the change are ignored by this listener.
                    updating = true;
                    selectionController.setSelection(clusterSelectNew, peakSelectNew);
                    updating = false;
                }
                else if ((evt.getSource() == clusterList) && !clusterModel.isUpdating()) {
                    // Despite its name this is the row count of the right list. The PeakIndex of
                    // each selected row goes into the set.
                    final int peakCount = clusterModel.getSize();
                    final Set peakSelectNew = Sets.newHashSet();
                    for (int index = 0; index < peakCount; index++) {
                        final boolean selected = clusterList.isSelectedIndex(index);
                        if (selected) {
                            final PeakIndex peakIndex = (PeakIndex)clusterModel.getElementAt(index);
                            peakSelectNew.add(peakIndex);
                        }
                    }
                    // The right list's selection is applied through a SelectPointsCommand on the
                    // task runner rather than a direct setSelection call, and the cluster set is
                    // not touched here.
                    final SelectPointsCommand cmd = new SelectPointsCommand(mainWindow, peakSelectNew);
                    mainWindow.getTaskRunner().execute(cmd);
                }
            }
        };
        peakList.addListSelectionListener(listSelectionListener);
        clusterList.addListSelectionListener(listSelectionListener);

        // Responds to changes in mouse state.
        mouseListener = new MouseAdapter() {
            @Override
            public void mouseClicked(
                final MouseEvent evt
            ) {
                // Read once per click; both branches do nothing when there is no peak compound.
                final PeakCompound peakCompound = selectionController.getPeakCompound();
                // Only a plain left click with no modifier keys is handled, so shift and control
                // clicks are left to the JList's normal selection.
                if ((evt.getSource() == peakList) && (evt.getButton() == MouseEvent.BUTTON1) && (evt.getModifiersEx() == 0)) {
                    if (peakCompound != null) {
                        final Set clusterSelected = selectionController.getSelectedClusters();
                        if (clusterSelected.size() > 0) {
                            // Only visible rows are scanned, since a click can only land on one of
                            // them; the row whose bounds contain the point is the clicked one.
                            final int firstVisibleIndex = peakList.getFirstVisibleIndex();
                            final int lastVisibleIndex = peakList.getLastVisibleIndex();
                            for (int index = firstVisibleIndex; index <= lastVisibleIndex; index++) {
                                final Rectangle bounds = peakList.getCellBounds(index, index);
                                if (bounds.contains(evt.getPoint())) {
                                    final Integer integer = (Integer)peakModel.getElementAt(index);
                                    // Clicking a cluster that is already selected runs
                                    // SelectIndicesCommand with that cluster index. A click on an
                                    // unselected cluster is handled by the selection listener
                                    // instead.
                                    if (clusterSelected.contains(integer)) {
                                        final SelectIndicesCommand cmd = new SelectIndicesCommand(mainWindow, integer.intValue());
                                        mainWindow.getTaskRunner().execute(cmd);
                                    }
                                }
                            }
                        }
                        // A double click submits EditPeaks when the compound is not empty and at
                        // least one cluster is selected. The selection is re-read after the
                        // single-click handling above.
                        if ((evt.getClickCount() == 2) && (peakCompound.size() > 0)) {
                            if (selectionController.getSelectedClusters().size() >= 1) {
                                final EditPeaks editPeaks = new EditPeaks(mainWindow);
                                mainWindow.submit(editPeaks, false);
                            }
                        }
                    }
                }

                /* On a double click, select the peak and send the EditPeaks command.
                 */
                else if ((evt.getSource() == clusterList) && (evt.getButton() == MouseEvent.BUTTON1) && (evt.getModifiersEx() == 0) && (evt.getClickCount() == 2)) {
                    // On a double click in the right list, the clicked row's PeakIndex is selected
                    // through a SelectPointsCommand before EditPeaks is considered.
                    if (peakCompound != null) {
                        final int firstVisibleIndex = clusterList.getFirstVisibleIndex();
                        final int lastVisibleIndex = clusterList.getLastVisibleIndex();
                        for (int index = firstVisibleIndex; index <= lastVisibleIndex; index++) {
                            final Rectangle bounds = clusterList.getCellBounds(index, index);
                            // getCellBounds returns null for a row it cannot place, and such a row
                            // is skipped.
                            if ((bounds != null) && bounds.contains(evt.getPoint())) {
                                final PeakIndex peakIndex = (PeakIndex)clusterModel.getElementAt(index);
                                final SelectPointsCommand cmd = new SelectPointsCommand(mainWindow, peakIndex);
                                mainWindow.getTaskRunner().execute(cmd);
                                // The peak selection is read right after execute. EditPeaks is
                                // submitted only if the controller already reports at least one
                                // selected peak at that point.
                                final Set peakSelect = selectionController.getSelectedPeaks();
                                if (peakSelect.size() >= 1) {
                                    final EditPeaks editPeaks = new EditPeaks(mainWindow);
                                    mainWindow.submit(editPeaks, false);
                                }
                            }
                        }
                    }
                }
            }
        };
        peakList.addMouseListener(mouseListener);
        clusterList.addMouseListener(mouseListener);

        // Allows pass-through of key stroke to the data view.
        AbstractAction graphAction2 = new AbstractAction() {
            @Override
            public void actionPerformed(
                final ActionEvent  evt
            ) {
                mainWindow.getDataView().requestFocusInWindow();
            }
        };
        KeyStroke keyStroke2 = KeyStroke.getKeyStroke("pressed ENTER");
        peakList.getActionMap().put("graphGetFocus", graphAction2);
        // getInputMap() without an argument returns the WHEN_FOCUSED map, so the binding applies
        // only while that list has focus.
        peakList.getInputMap().put(keyStroke2, "graphGetFocus");
        clusterList.getActionMap().put("graphGetFocus", graphAction2);
        clusterList.getInputMap().put(keyStroke2, "graphGetFocus");
    }

    /**
     * Unhook all listeners.
     * @postcondition Listeners are unbound.
     */

    private final void unbindListeners(
    ) {
        // Unbind the current state listeners.
        mainWindow.getCompoundNavigator().removeListener(selectionListener);
        // Called first by bindListeners and again by release; each removal uses the instance
        // stored in the matching field.
        peakList.removeListSelectionListener(listSelectionListener);
        clusterList.removeListSelectionListener(listSelectionListener);
        peakModel.removeListDataListener(modelListener);
        clusterModel.removeListDataListener(modelListener);
        peakList.removeMouseListener(mouseListener);
        clusterList.removeMouseListener(mouseListener);
    }

    /**
     * Updates the enabled state of the components in this panel based on the current state.
     * Show selected peaks and corresponding cluster positions and peak intensities.
     */

    final void updateEnabledState(
    ) {
        // Does nothing unless the controller holds a peak compound.
        final SelectionController selectionController = mainWindow.getCompoundNavigator();
        final Compound compound = selectionController.getCompound();
        if (selectionController.isPeakCompound()) {
            // The widgets are enabled only when user input is allowed and the current compound is
            // non-null and reports isPeak.
            boolean enable = selectionController.isUserInputEnabled();
            if (enable) {
                enable = ((compound != null) && compound.isPeak());
            }

            // Update the enabled state.
            clustersLabel.setEnabled(enable);
            peaksLabel.setEnabled(enable);
            peakList.setEnabled(enable);
            clusterList.setEnabled(enable);

            // Synchronize the cluster/peak browser selections.
            syncPeakSelection();
            // Both syncs run whatever the enabled state, so the lists still mirror the
            // controller's selection while disabled.
            syncClusterSelection();
        }
    }

    /**
     * Synchronizes the selected peaks in the peak browser with values in the model.
     */

    private final void syncPeakSelection(
    ) {
        // Make sure selection is up to date with the compound.
        boolean dirty = false;
        // The left list is dirty when its selected row count differs from the controller's
        // selected cluster count, or when the row of any selected cluster is not among the
        // selected rows.
        final Set clustersSelected = mainWindow.getCompoundNavigator().getSelectedClusters();
        final int[] indices = peakList.getSelectedIndices();
        if (indices.length != clustersSelected.size()) {
            dirty = true;
        }
        else {
            final TreeSet indicesSet = Sets.newTreeSet();
            for (final int index : indices) {
                indicesSet.add(Integer.valueOf(index));
            }
            // This is the model of peakList, cast to reach indexOf, which returns the position in
            // sorted order. Example: with rows [3,7,1], selected cluster 7 maps to row 1.
            final PeakClusterListModel clusterModel = (PeakClusterListModel)peakList.getModel();
            // The loop stops at the first mismatch.
            for (final Iterator i = clustersSelected.iterator(); !dirty && i.hasNext(); ) {
                final Integer cluster = (Integer)i.next();
                final Integer index = Integer.valueOf(clusterModel.indexOf(cluster));
                if (!indicesSet.contains(index))
                    dirty = true;
            }
        }
        if (dirty) {
            // Rebuild the selection.
            final int[] newSelection = new int[clustersSelected.size()];
            // Rebuilds the whole row selection from the controller's set, one row per selected
            // cluster.
            final PeakClusterListModel clusterModel = (PeakClusterListModel)peakList.getModel();
            int nextIndex = 0;
            for (final Iterator i = clustersSelected.iterator(); i.hasNext(); nextIndex++) {
                final Integer cluster = (Integer)i.next();
                final int index = clusterModel.indexOf(cluster);
                newSelection[nextIndex] = index;
            }
            // Keeps listSelectionListener from sending this programmatic selection back to the
            // controller.
            updating = true;
            peakList.setSelectedIndices(newSelection);
            updating = false;

            // Ensure the first selected cluster is visible.
            final int firstVisible = peakList.getFirstVisibleIndex();
            final int lastVisible = peakList.getLastVisibleIndex();
            boolean visible = false;
            // Starts at the last row and is lowered by each selected row checked. The loop breaks
            // at the first visible row, but in that case no scroll happens anyway.
            int firstSelected = clusterModel.getSize() - 1;
            for (int i = 0; i < newSelection.length; i++) {
                final int index = newSelection[i];
                firstSelected = Math.min(firstSelected, index);
                if ((firstVisible <= index) && (index <= lastVisible)) {
                    visible = true;
                    break;
                }
            }
            // The >= 0 test skips scrolling when the model is empty (size minus one is -1) or when
            // a cluster was not found (indexOf gave -1).
            if (!visible && (firstSelected >= 0)) {
                peakList.ensureIndexIsVisible(firstSelected);
            }
        }
    }

    /**
     * Synchronizes the selected cluster in the cluster browser with values in the model.
     */

    private final void syncClusterSelection(
    ) {
        // Make sure selection is up to date with the compound.
        boolean dirty = false;
        // Same check as syncPeakSelection, but against the controller's selected peaks and the
        // PeakIndex rows of the right list.
        final Set selectedPeaks = mainWindow.getCompoundNavigator().getSelectedPeaks();
        final int[] indices = clusterList.getSelectedIndices();
        if (indices.length != selectedPeaks.size()) {
            dirty = true;
        }
        else {
            final TreeSet indicesSet = Sets.newTreeSet();
            for (final int index : indices) {
                indicesSet.add(Integer.valueOf(index));
            }
            // Whatever its local name, this is the right list's ClusterListModel, and indexOf maps
            // a PeakIndex to its row.
            final ClusterListModel peakModel = (ClusterListModel)clusterList.getModel();
            for (final Iterator i = selectedPeaks.iterator(); !dirty && i.hasNext(); ) {
                final PeakIndex peakIndex = (PeakIndex)i.next();
                final Integer index = Integer.valueOf(peakModel.indexOf(peakIndex));
                if (!indicesSet.contains(index))
                    dirty = true;
            }
        }
        if (dirty) {
            // Rebuild the selection.
            final int[] newSelection = new int[selectedPeaks.size()];
            final ClusterListModel peakModel = (ClusterListModel)clusterList.getModel();
            int nextIndex = 0;
            for (final Iterator i = selectedPeaks.iterator(); i.hasNext(); nextIndex++) {
                final PeakIndex peakIndex = (PeakIndex)i.next();
                final int index = peakModel.indexOf(peakIndex);
                newSelection[nextIndex] = index;
            }
            // Keeps listSelectionListener from turning this programmatic selection into a
            // SelectPointsCommand.
            updating = true;
            clusterList.setSelectedIndices(newSelection);
            updating = false;

            // Ensure the first selected cluster is visible.
            final int firstVisible = clusterList.getFirstVisibleIndex();
            final int lastVisible = clusterList.getLastVisibleIndex();
            boolean visible = false;
            if (newSelection.length > 0) {
                int firstSelected = peakModel.getSize() - 1;
                for (int i = 0; i < newSelection.length; i++) {
                    final int index = newSelection[i];
                    firstSelected = Math.min(firstSelected, index);
                    if ((firstVisible <= index) && (index <= lastVisible)) {
                        visible = true;
                        break;
                    }
                }
                if (!visible && (firstSelected >= 0)) {
                    clusterList.ensureIndexIsVisible(firstSelected);
                }
            }
        }
    }

    /**
     * PeakCellRenderer class.
     *
     * \ingroup Customizer
     */

    private class PeakCellRenderer
    extends DefaultListCellRenderer {
        /* (non-Javadoc)
         * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
         */

        @Override
        public Component getListCellRendererComponent(
            final JList       list,
            final Object      value,
            final int         index,
            final boolean     isSelected,
            final boolean     cellHasFocus
        ) {
            // Used for the left list: an Integer is a cluster index and is shown as that cluster's
            // midpoint, formatted in ppm.
            if (value instanceof Integer) {
                final PeakCompound peakCompound = mainWindow.getCompoundNavigator().getPeakCompound();
                if (peakCompound == null) {
                    // Returns null when the controller has no peak compound.
                    return null;
                }
                final int iValue = (Integer) value;
                final double pos = peakCompound.midpoint(iValue);

                // The formatted string, not the original value, is passed to the superclass, which
                // shows it as label text with the usual selection colours.
                final Component component = super.getListCellRendererComponent(list, numberFormat.format(pos), index, isSelected, cellHasFocus);
                if (component instanceof JLabel) {
                    ((JLabel)component).setHorizontalAlignment(SwingConstants.CENTER);
                }
                return component;
            }
            else if (value instanceof Number) {
                // Any other Number is formatted directly; any non-number value yields null.
                return super.getListCellRendererComponent(list, numberFormat.format(value), index, isSelected, cellHasFocus);
            }
            return null;
        }
    }

    /**
     * ValueCellRenderer class.
     *
     * \ingroup Customizer
     */

    private class ValueCellRenderer
    extends DefaultListCellRenderer {
        /* (non-Javadoc)
         * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
         */

        @Override
        public Component getListCellRendererComponent(
            final JList       list,
            final Object      value,
            final int         index,
            final boolean     isSelected,
            final boolean     cellHasFocus
        ) {
            // Used for the right list: a Number is formatted directly.
            if (value instanceof Number) {
                return super.getListCellRendererComponent(list, numberFormat.format(value), index, isSelected, cellHasFocus);
            }
            else {
                final PeakCompound peakCompound = mainWindow.getCompoundNavigator().getPeakCompound();
                if (peakCompound == null) {
                    return null;
                }
                // Any other value is taken as a PeakIndex, and its scaled intensity from
                // scaledAt(cluster, peak) is shown.
                final PeakIndex peakIndex = (PeakIndex)value;
                final double peakHeight = peakCompound.scaledAt(peakIndex.getClusterIndex(), peakIndex.getPeakIndex());
                final Component component = super.getListCellRendererComponent(list, numberFormat.format(peakHeight), index, isSelected, cellHasFocus);
                if (component instanceof JLabel) {
                    ((JLabel)component).setHorizontalAlignment(SwingConstants.CENTER);
                }
                return component;
            }
        }
    }
}
