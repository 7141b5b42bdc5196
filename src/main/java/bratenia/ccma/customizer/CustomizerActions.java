/*
 * Builds and owns the customizer window's menu and toolbar actions, each created from the same
 * controller, and recomputes each action's enabled flag whenever the inherited onChange hook
 * fires. onChange first lets the superclass update its own actions, then runs five update groups.
 * Each group reads the controller's compound navigator: file handling, selection, navigator and
 * cluster zoom, per-peak and per-cluster editing, and cluster analysis. Every flag set in this
 * class is gated on user input being enabled, so while input is off all of them are disabled. The
 * four private predicates at the end compare each cluster's stored floor and ceiling expressions
 * either with open bounds or with a range derived from the cluster's midpoint, and feed the
 * transform reset and clear actions.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.zoom.action.ZoomToCluster;
import bratenia.ccma.overlay2.OverlayActions;
import bratenia.ccma.b.b.actions.CompoundDetailsCommand;
import bratenia.ccma.b.b.actions.ExitCustomizerCommand;
import bratenia.ccma.b.b.actions.GroupPeaksAction;
import bratenia.ccma.b.b.actions.ManageClusterIdsAction;
import bratenia.ccma.b.b.actions.RemovePeaksAction;
import bratenia.ccma.b.b.actions.RemoveRegionClustersAction;
import bratenia.ccma.edit.undo.EditPeaks;
import bratenia.ccma.edit.undo.EditRegionClusters;
import bratenia.ccma.edit.undo.EditTransform;
import bratenia.ccma.edit.undo.TransformEdit;
import bratenia.ccma.compound.command.CloseCompoundCommand;
import bratenia.ccma.compound.command.ImportCompoundCommand;
import bratenia.ccma.compound.command.OpenCompoundCommand;
import bratenia.ccma.compound.command.SaveCompoundCommand;
import bratenia.ccma.editor.random.RandomCompound;
import bratenia.ccma.b.b.peakselect.SelectAllPeaksCommand;
import bratenia.ccma.b.toggle.AddModeToggle;
import bratenia.ccma.b.toggle.SelectionModeToggle;
import bratenia.ccma.b.toggle.ShowNavigatorToggle;
import bratenia.ccma.b.b.sensitivity.GenerateClusterAction;
import bratenia.ccma.b.b.sensitivity.OptimizePeaksAction;
import bratenia.ccma.b.b.sensitivity.PhSensitivitiesCommand;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.expression.Expression;
import bratenia.util.range.DoubleRange;

import java.util.Iterator;
import java.util.Set;

/**
 * The actions are public final fields so the frame's toolbar and the menu bar can read them
 * directly; the toolbar also reads inherited actions such as zoomInAction and panAction that are
 * not declared here.
 */
public final class CustomizerActions extends OverlayActions {
	//==============================================================================
	// Private Fields
	//==============================================================================

	/** The super controller. */
	private final CustomizerController app;

	//==============================================================================
	// Actions
	//==============================================================================
	public final OpenCompoundCommand.NewPeakAction	 		newPeakAction;
	public final OpenCompoundCommand.NewRegionAction		newRegionAction;
	public final OpenCompoundCommand.OpenAction 				openAction;
	public final OpenCompoundCommand.OpenRecentAction 	openRecentAction;
	public final SaveCompoundCommand.SaveAction 				saveAction;
	public final SaveCompoundCommand.SaveAsAction 			saveAsAction;
	public final ImportCompoundCommand.ImportAction				importAction;
	public final CloseCompoundCommand.CloseAction	 				closeAction;
	public final CompoundDetailsCommand.CompoundDetailsAction			compoundDetailsAction;
	public final ExitCustomizerCommand.CloseAction 						exitCustomizerAction;

	public final SelectAllPeaksCommand.SelectAllPeaksAction selectAllPeaksAction;
	public final SelectionModeToggle.SelectionModeAction selectionModeAction;
	public final ShowNavigatorToggle.ShowNavigatorAction 			showNavigatorAction;
	public final ZoomToCluster.ZoomToPrevClusterAction 			zoomToPrevClusterAction;
	public final ZoomToCluster.ZoomToNextClusterAction				zoomToNextClusterAction;
	public final AddModeToggle.AddModeAction 									addModeAction;

	public final EditPeaks.EditPeaksAction  editPeaksAction;
	public final EditRegionClusters.EditRegionClustersAction editRegionClustersAction;
	public final RemovePeaksAction.RemovePeaksMenuItem 	removePeaksAction;
	public final RemoveRegionClustersAction.RemoveRegionClustersMenuItem 	removeRegionClustersAction;
	public final GroupPeaksAction.GroupPeaksMenuItem 	groupPeaksAction;
	public final EditTransform.EditTransformAction				editTransformAction;
	/**
	 * The four transform reset and clear actions below are enabled by the private predicates at
	 * the end of the class, not by the selection counts used for the other edit actions.
	 */
	public final TransformEdit.DefaultSelectedTransformAction				 			defaultSelectedTransformAction;
	public final TransformEdit.DefaultAllTransformAction				 					defaultAllTransformAction;
	public final TransformEdit.ClearSelectedTransformAction					 				clearSelectedTransformAction;
	public final TransformEdit.ClearAllTransformAction								 					clearAllTransformAction;

	public final GenerateClusterAction.GenerateClusterCommand 	generateClusterAction;
	public final OptimizePeaksAction.OptimizePeaksCommand 				optimizePeaksAction;
	public final PhSensitivitiesCommand.PhSensitivitiesAction 																phSensitivitiesAction;
	public final ManageClusterIdsAction.ManageClusterIdsMenuItem 													manageClusterIdsAction;

	public final RandomCompound.RandomCompoundAction 	randomCompoundAction;

	//==============================================================================
	// Constructors
	//==============================================================================
	/**
	 * Creates an instance
	 * 
	 * @param app
	 *           the non-null controller
	 */
	public CustomizerActions(CustomizerController app) {
		// The superclass gets the same controller first; the inherited actions the toolbar uses
		// are not declared in this class.
		super(app);
		// Every action is built from the controller alone; none is enabled or disabled here, which
		// is left to the update methods called from onChange.
		newPeakAction = new OpenCompoundCommand.NewPeakAction(app);
		newRegionAction = new OpenCompoundCommand.NewRegionAction(app);
		openAction = new OpenCompoundCommand.OpenAction(app);
		openRecentAction = new OpenCompoundCommand.OpenRecentAction(app);
		saveAction = new SaveCompoundCommand.SaveAction(app);
		saveAsAction = new SaveCompoundCommand.SaveAsAction(app);
		importAction = new ImportCompoundCommand.ImportAction(app);
		closeAction = new CloseCompoundCommand.CloseAction(app);
		compoundDetailsAction = new CompoundDetailsCommand.CompoundDetailsAction(app);
		exitCustomizerAction = new ExitCustomizerCommand.CloseAction(app);
		selectAllPeaksAction = new SelectAllPeaksCommand.SelectAllPeaksAction(app);
		selectionModeAction = new SelectionModeToggle.SelectionModeAction(app);
		showNavigatorAction = new ShowNavigatorToggle.ShowNavigatorAction(app);
		zoomToPrevClusterAction = new ZoomToCluster.ZoomToPrevClusterAction(app);
		zoomToNextClusterAction = new ZoomToCluster.ZoomToNextClusterAction(app);
		addModeAction = new AddModeToggle.AddModeAction(app);
		editPeaksAction = new EditPeaks.EditPeaksAction(app);
		editRegionClustersAction = new EditRegionClusters.EditRegionClustersAction(app);
		removePeaksAction = new RemovePeaksAction.RemovePeaksMenuItem(app);
		removeRegionClustersAction = new RemoveRegionClustersAction.RemoveRegionClustersMenuItem(app);
		groupPeaksAction = new GroupPeaksAction.GroupPeaksMenuItem(app);
		editTransformAction = new EditTransform.EditTransformAction(app);
		defaultSelectedTransformAction = new TransformEdit.DefaultSelectedTransformAction(app);
		clearSelectedTransformAction = new TransformEdit.ClearSelectedTransformAction(app);
		defaultAllTransformAction = new TransformEdit.DefaultAllTransformAction(app);
		clearAllTransformAction = new TransformEdit.ClearAllTransformAction(app);
		generateClusterAction = new GenerateClusterAction.GenerateClusterCommand(app);
		optimizePeaksAction = new OptimizePeaksAction.OptimizePeaksCommand(app);
		phSensitivitiesAction = new PhSensitivitiesCommand.PhSensitivitiesAction(app);
		manageClusterIdsAction = new ManageClusterIdsAction.ManageClusterIdsMenuItem(app);
		randomCompoundAction = new RandomCompound.RandomCompoundAction(app);
		// The controller is stored after all actions are built; every update method reaches the
		// navigator through this field.
		this.app = app;
	}

	//==============================================================================
 	// Superclass Overrides
	//==============================================================================
	@Override
	public void dispose() {
		// The add-mode toggle is the one action here given an explicit detach, and it runs before
		// the superclass cleanup.
		addModeAction.detach();
		super.dispose();
	}

	@Override
	protected void onChange() {
		// The graphics-thread check runs before any action is touched, since Swing actions and the
		// buttons bound to them belong to that thread.
		GraphicsThreads.checkGraphicsThread(true);

		// Superclass actions update first, then the five groups; each group fetches the navigator
		// and compound again, so they share no local values.
		super.onChange();
		updateFileActions();
		updateSelectionActions();
		updateRegionActions();
		updateStateActions();
		updateZoomActions();
	}

	//------------------------------------------------------------------------------
	private void updateFileActions() {
		// Local references to super controller fields
		SelectionController state = app.getCompoundNavigator();
		// Open, new, import and exit need only user input; close and details also need a loaded
		// compound. Save-as is additionally blocked in add mode, and save further requires unsaved
		// changes, so a modified compound in add mode leaves both saves disabled until add mode
		// ends.
		AbstractCompound compound = state.getCompound();

		// The local named refreshing holds whether user input is enabled; every action in this
		// method depends on it.
		boolean refreshing = state.isUserInputEnabled();
		boolean hasComp = (compound != null);
		boolean adding = state.isAddingMode();

		newPeakAction.setEnabled(refreshing);
		newRegionAction.setEnabled(refreshing);
		openAction.setEnabled(refreshing);
		openRecentAction.setEnabled(refreshing);
		saveAction.setEnabled(refreshing && hasComp && state.isModified() && !adding);
		saveAsAction.setEnabled(refreshing && hasComp && !adding);
		importAction.setEnabled(refreshing);
		closeAction.setEnabled(refreshing && hasComp);
		compoundDetailsAction.setEnabled(refreshing && hasComp);
		exitCustomizerAction.setEnabled(refreshing);
	}

	/**
	 * This method only sets the enabled state of the select-all and
	 * selection-mode actions.
	 */
	private void updateSelectionActions() {

		// Local references to super controller fields
		SelectionController state = app.getCompoundNavigator();
		Compound compound = state.getCompound();

		// Preconditions
		boolean refreshing = state.isUserInputEnabled();
		boolean hasCompound = (compound != null);
		// Short-circuit && guarantees the PeakCompound cast is reached only when isPeak is true.
		// Selected peaks are compared with the compound's total, so 5 of 5 selected counts as all
		// selected and disables select-all.
		boolean allPeaksSelected = hasCompound && compound.isPeak() && state.getSelectedPeaks().size() == ((PeakCompound) compound).getTotalPeakCount();
		// Region compounds compare selected clusters with size(); a region compound with 0
		// clusters and nothing selected also counts as all selected, so select-all stays disabled.
		boolean allRegionsSelected = hasCompound && compound.isRegion() && state.getSelectedClusters().size() == ((RegionCompound) compound).size();
		boolean allSelected = (allPeaksSelected || allRegionsSelected);

		selectAllPeaksAction.setEnabled(refreshing && hasCompound && !allSelected);
		// Selection mode is gated on the navigator's own isPeakCompound check rather than on the
		// compound's isPeak.
		selectionModeAction.setEnabled(refreshing && hasCompound && state.isPeakCompound());
	}

	//------------------------------------------------------------------------------
	private void updateRegionActions() {
		// Local references to super controller fields
		SelectionController state = app.getCompoundNavigator();
		boolean refreshing = state.isUserInputEnabled();
		Compound comp = state.getCompound();

		// Preconditions
		boolean hasComp = (comp != null);
		// A null compound counts as 0 clusters, so the zoom checks below never call size() on
		// null.
		int numClusters = (comp == null ? 0 : comp.size());
		boolean showNavigator = state.isShowNavigator();

		showNavigatorAction.setEnabled(refreshing && hasComp);
		// Stepping to the next or previous cluster needs at least one cluster and the navigator
		// flag on; both directions share exactly the same rule.
		zoomToNextClusterAction.setEnabled(refreshing && hasComp && numClusters > 0 && showNavigator);
		zoomToPrevClusterAction.setEnabled(refreshing && hasComp && numClusters > 0 && showNavigator);
	}

	//------------------------------------------------------------------------------
	private void updateStateActions() {
		// Local references to super controller fields
		SelectionController state = app.getCompoundNavigator();
		Compound compound = state.getCompound();
		boolean refreshing = state.isUserInputEnabled();

		// Preconditions
		boolean hasCompound = (compound != null);
		boolean isPeakComp = hasCompound && compound.isPeak();
		boolean isRegionComp = hasCompound && compound.isRegion();
		// Both selection counts are read even with no compound; the per-type flags combined with
		// them below decide whether they matter.
		int selectedClusters = state.getSelectedClusters().size();
		int selectedPeaks = state.getSelectedPeaks().size();
		// isBlankRegion is true only when getSoleClusterIndex returns -1; it is used solely by the
		// group-peaks rule.
		boolean isBlankRegion = state.getSoleClusterIndex() == -1;

		addModeAction.setEnabled(refreshing && hasCompound);
		// Peak edit and remove need a peak compound with at least one selected peak; the cluster
		// edit and remove need a region compound with at least one selected cluster.
		editPeaksAction.setEnabled(refreshing && isPeakComp && selectedPeaks > 0);
		editRegionClustersAction.setEnabled(refreshing && isRegionComp && selectedClusters > 0);
		removePeaksAction.setEnabled(refreshing && isPeakComp && selectedPeaks > 0);
		removeRegionClustersAction.setEnabled(refreshing && isRegionComp && selectedClusters > 0);
		// Grouping needs selected peaks and a sole-cluster index of -1; with 3 peaks selected and
		// that index at 2, grouping stays disabled.
		groupPeaksAction.setEnabled(refreshing && isPeakComp && (selectedPeaks > 0 && isBlankRegion));
		// Editing a transform needs selected peaks and exactly one selected cluster; selecting a
		// second cluster disables it.
		editTransformAction.setEnabled(refreshing && isPeakComp && selectedPeaks > 0 && selectedClusters == 1);

		// The selected variants look only at the selected clusters and the all variants at every
		// cluster. Each predicate returns false for a null or non-peak compound, so all four are
		// disabled outside peak compounds.
		defaultSelectedTransformAction.setEnabled(refreshing && hasChangedPeaks(state, compound));
		clearSelectedTransformAction.setEnabled(refreshing && hasModifiedPeaks(state, compound));
		defaultAllTransformAction.setEnabled(refreshing && hasChangedRegions(compound));
		clearAllTransformAction.setEnabled(refreshing && hasModifiedRegions(compound));
	}

	//------------------------------------------------------------------------------
	private void updateZoomActions() {
		// Local references to super controller fields
		SelectionController state = app.getCompoundNavigator();
		// generateCluster and optimizePeaks require exactly one entry on the navigator's stack;
		// zero or two entries disable both.
		int selectedUnits = state.getStack().size();
		int selectedPeaks = state.getSelectedPeaks().size();
		Compound currentCompound = state.getCompound();
		boolean refreshing = state.isUserInputEnabled();
		boolean hasSpectra = state.getSpectrum() != null;

		// Preconditions
		boolean hasCompound = (currentCompound != null);
		boolean isPeakComp = currentCompound != null && currentCompound.isPeak();
		boolean singleUnit = (selectedUnits == 1);
		// Cluster generation also needs the data view to give a non-null pixel range for PTS
		// units.
		boolean hasPtsSpectrum = (app.getDataView().toPixelRange(FrequencyUnit.PTS) != null);
		boolean peaksSelected = (selectedPeaks > 0);
		int numClusters = (currentCompound == null ? 0 : currentCompound.size());
		// hasRegionGroups only means at least one cluster. Managing ids needs at least two and,
		// unlike the other three actions here, accepts region compounds as well as peak compounds.
		boolean hasRegionGroups = hasCompound && numClusters > 0;

		generateClusterAction.setEnabled(refreshing && isPeakComp && hasSpectra && singleUnit && hasPtsSpectrum);
		optimizePeaksAction.setEnabled(refreshing && isPeakComp && hasSpectra && singleUnit && peaksSelected);
		phSensitivitiesAction.setEnabled(refreshing && isPeakComp && hasSpectra && hasRegionGroups);
		manageClusterIdsAction.setEnabled(refreshing && hasCompound && hasSpectra && numClusters > 1);
	}

	//------------------------------------------------------------------------------
	private static boolean hasModifiedPeaks(SelectionController controller, Compound currentCompound) {
		// Returns true as soon as any selected cluster has a floor other than negative infinity or
		// a ceiling other than positive infinity. The loop stops at the first such cluster, so
		// result never goes back to false. For selected clusters {0, 3} where cluster 3 has floor
		// 1.5 the answer is true; no selection, a null compound or a region compound gives false.
		boolean result = false;

		if (currentCompound != null && currentCompound.isPeak()) {
			PeakCompound peakComp = (PeakCompound) currentCompound;
			Set<Integer> regionGroups = controller.getSelectedClusters();

			if (regionGroups.size() > 0) {
				for (Iterator<Integer> i = regionGroups.iterator(); i.hasNext() && !result;) {
					int regionGroup = i.next().intValue();

					// Floor and ceiling are read through AbstractPeakCompound, so the compound
					// must also be of that type or the cast throws; each selected index is used
					// directly as a cluster index.
					Expression lowExpressPeakValue = ((AbstractPeakCompound) peakComp).getClusterFloor(regionGroup);
					Expression highExpressPeakValue = ((AbstractPeakCompound) peakComp).getClusterCeiling(regionGroup);
					// A cluster counts as unmodified only when both bounds equal the open
					// infinities; one changed bound is enough to return true.
					result = !(lowExpressPeakValue.equals(Expression.NEGATIVE_INFINITY) && highExpressPeakValue.equals(Expression.POSITIVE_INFINITY));
				}
			}
		}

		return result;
	}

	//------------------------------------------------------------------------------
	private boolean hasModifiedRegions(Compound currentCompound) {
		// Same open-bounds test as hasModifiedPeaks, but over every cluster index from 0 to
		// size()-1 instead of the selection; a peak compound with no clusters gives false.
		boolean result = false;

		if (currentCompound != null && currentCompound.isPeak()) {
			PeakCompound peakComp = (PeakCompound) currentCompound;
			int numRegions = peakComp.size();

			for (int i = 0; i < numRegions && !result; i++) {
				Expression lowExpressRegionValue = ((AbstractPeakCompound) peakComp).getClusterFloor(i);
				Expression highExpressRegionValue = ((AbstractPeakCompound) peakComp).getClusterCeiling(i);
				boolean changed = !(lowExpressRegionValue.equals(Expression.NEGATIVE_INFINITY) && highExpressRegionValue.equals(Expression.POSITIVE_INFINITY));
				result = changed;
			}
		}

		return result;
	}

	//------------------------------------------------------------------------------
	private boolean hasChangedPeaks(SelectionController controller, Compound currentCompound) {
		// A selected cluster counts as changed when either stored bound differs from the default
		// range that TransformEdit.toRange builds from the cluster's midpoint. The first changed
		// cluster ends the loop; an empty selection, a null compound or a region compound gives
		// false.
		boolean result = false;

		if (currentCompound != null && currentCompound.isPeak()) {
			PeakCompound peakComp = (PeakCompound) currentCompound;
			Set<Integer> regionGroups = controller.getSelectedClusters();

			if (regionGroups.size() > 0) {
				for (Iterator<Integer> i = regionGroups.iterator(); i.hasNext() && !result;) {
					int regionGroup = i.next();
					Expression storedLowValue = ((AbstractPeakCompound) peakComp).getClusterFloor(regionGroup);
					Expression storedHighValue = ((AbstractPeakCompound) peakComp).getClusterCeiling(regionGroup);
					DoubleRange peakRange = TransformEdit.toRange(peakComp.midpoint(regionGroup));
					// The comparison below is Expression equality, not a numeric tolerance, so it
					// holds only when the stored expressions equal the ones built here from the
					// range values.
					Expression lowExpressRegionValue = Expression.fromNumber(peakRange.getLower());
					Expression highExpressRegionValue = Expression.fromNumber(peakRange.getUpper());

					result = !(storedLowValue.equals(lowExpressRegionValue) && storedHighValue.equals(highExpressRegionValue));
				}
			}
		}

		return result;
	}

	//------------------------------------------------------------------------------
	private boolean hasChangedRegions(Compound currentCompound) {
		// Same default-range test as hasChangedPeaks but over every cluster; a peak compound with
		// no clusters gives false.
		boolean result = false;

		if (currentCompound != null && currentCompound.isPeak()) {
			PeakCompound peakComp = (PeakCompound) currentCompound;
			int numRegions = peakComp.size();

			for (int i = 0; i < numRegions && !result; i++) {
				Expression storedLowValue = ((AbstractPeakCompound) peakComp).getClusterFloor(i);
				Expression storedHighValue = ((AbstractPeakCompound) peakComp).getClusterCeiling(i);
				DoubleRange peakRange = TransformEdit.toRange(peakComp.midpoint(i));
				// Each default bound is built by parsing the double's decimal text, so a lower
				// bound of 2.0 becomes the expression parsed from the string 2.0.
				Expression lowExpressRegionValue = Expression.parse(Double.toString(peakRange.getLower().doubleValue()));
				Expression highExpressRegionValue = Expression.parse(Double.toString(peakRange.getUpper().doubleValue()));

				result = !(storedLowValue.equals(lowExpressRegionValue) && storedHighValue.equals(highExpressRegionValue));
			}
		}

		return result;
	}
}
