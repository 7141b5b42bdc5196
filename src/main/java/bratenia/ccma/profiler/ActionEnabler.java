/*
 * Creates every profiler action for one ProfilerWindow and keeps each action's enabled flag in
 * step with the window's state. Listeners on the module launcher, the selection cache, the
 * compound index and the table's row sorter all lead into onChange. That method reruns the
 * inherited update and then four update passes, each of which reads ProfileSettings again and sets
 * flags from booleans derived there. The launcher and cache listeners attach in the constructor,
 * while the index and sorter listeners attach only once the window is shown; dispose detaches all
 * four before the superclass disposes.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchListener;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.zoom.action.ZoomToCluster.ZoomToNextClusterAction;
import bratenia.ccma.zoom.action.ZoomToCluster.ZoomToPrevClusterAction;
import bratenia.ccma.overlay2.OverlayActions;
import bratenia.ccma.overlay.command.ToggleStackSliderTask.ToggleSliderCommand;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.compoundset.store.IndexListener;
import bratenia.ccma.compoundset.store.NoOpIndexListener;
import bratenia.ccma.a.b.f.columns.ChangeColumnsTask.ChangeColumnsCommand;
import bratenia.ccma.h.cache.CacheListener;
import bratenia.ccma.h.cache.CompoundCache;
import bratenia.ccma.h.cache.NoOpCacheListener;
import bratenia.ccma.h.actions.CloseProfilerCommand.CloseProfilerAction;
import bratenia.ccma.h.actions.FilterCompoundsCommand.FilterCompoundsAction;
import bratenia.ccma.h.actions.SelectAllCompoundsCommand.SelectAllCompoundsAction;
import bratenia.ccma.h.actions.SpectrumDetailsCommand.SpectrumDetailsAction;
import bratenia.ccma.h.actions.SwitchToProcessorCommand.SwitchToProcessorAction;
import bratenia.ccma.h.actions.adjust.AdjustColorsCommand.AssignColorsAction;
import bratenia.ccma.h.actions.adjust.AdjustColorsCommand.ClearColorsAction;
import bratenia.ccma.h.actions.adjust.ConcentrationAdjust.MaxConcentrationAction;
import bratenia.ccma.profiler.cache.actions.adjust.ChooseColors.ChooseColorsAction;
import bratenia.ccma.profiler.cache.actions.adjust.ClearSelectedCompounds.ResetCompoundAction;
import bratenia.ccma.h.actions.adjust.PinAdjust.AddPinAction;
import bratenia.ccma.h.actions.adjust.PinAdjust.UnpinAction;
import bratenia.ccma.profiler.cache.actions.adjust.ScaleConcentrations.ScaleConcentrationsAction;
import bratenia.ccma.h.actions.adjust.StarAdjust.StarSelectedAction;
import bratenia.ccma.h.actions.adjust.StarAdjust.UnstarAction;
import bratenia.ccma.binning.BatchProfileTask.BatchProfileAction;
import bratenia.ccma.binning.ExportCompoundTableTask.ExportCompoundTableAction;
import bratenia.ccma.binning.ExportProfiledDataTask.ExportProfiledDataAction;
import bratenia.ccma.binning.ExportProfiledPackTask.ExportProfiledPackAction;
import bratenia.ccma.binning.ImportMetaProfileTask.ImportMetaProfileAction;
import bratenia.ccma.binning.RememberSelectionTask.RememberSelectionAction;
import bratenia.ccma.binning.RestoreSelection;
import bratenia.ccma.binning.RestoreSelection.RestoreSelectionAction;
import bratenia.ccma.binning.SpectralBinningTask.SpectralBinningAction;
import bratenia.ccma.h.cnxfile.actions.CloseSpectrumTask.CloseSpectrumAction;
import bratenia.ccma.h.cnxfile.actions.OpenSpectrumTask.OpenRecentAction;
import bratenia.ccma.h.cnxfile.actions.OpenSpectrumTask.OpenSpectrumAction;
import bratenia.ccma.h.cnxfile.actions.SaveCnxFileTask.SaveAsCnxFileAction;
import bratenia.ccma.h.cnxfile.actions.SaveCnxFileTask.SaveCnxFileAction;
import bratenia.ccma.compoundversion.RegenerateSumLineCommand.RegenerateSumLineAction;
import bratenia.ccma.compoundversion.SwitchCompoundVersionsCommand.SwitchCompoundVersionsAction;
import bratenia.ccma.profiler.gui.actions.fit.AutofitAction.AutofitMenuItem;
import bratenia.ccma.profiler.gui.actions.fit.ClearFitAction.ClearFitMenuItem;
import bratenia.ccma.h.commands.ToggleNavigatorCommand.ToggleNavigatorItem;
import bratenia.ccma.h.commands.EnforceXformCommand.EnforceXformItem;
import bratenia.ccma.h.commands.ConcUnitsCommand.SwitchToMgdlItem;
import bratenia.ccma.h.commands.ConcUnitsCommand.SwitchToUmItem;
import bratenia.ccma.h.commands.ConcUnitsCommand.SwitchToMmItem;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.ccma.lrtable.ProfileTable;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Iterables;

import java.util.Set;

import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

/**
 * Owns the profiler's menu and toolbar actions and recomputes which of them are enabled whenever
 * the profiler's state changes.
 */
public final class ActionEnabler extends OverlayActions {

	public final OpenSpectrumAction openSpectrumAction;
	public final OpenRecentAction openRecentAction;

	public final SaveCnxFileAction saveCnxFileAction;
	public final SaveAsCnxFileAction saveAsCnxFileAction;

	public final CloseSpectrumAction closeSpectrumAction;

	public final ImportMetaProfileAction importMetaProfileAction;
	public final ExportProfiledPackAction exportProfiledPackAction;
	public final ExportCompoundTableAction exportCompoundTableAction;

	public final SpectrumDetailsAction spectrumDetailsAction;
	public final SwitchToProcessorAction switchToProcessorAction;
	public final CloseProfilerAction closeProfilerAction;
	public final SelectAllCompoundsAction selectAllAction;
	public final EnforceXformItem enforceXformAction;
	public final RememberSelectionAction rememberSelectionAction;
	public final RestoreSelectionAction restoreSelectionAction;
	public final SwitchToMmItem switchToMmAction;
	public final SwitchToUmItem switchToUmAction;
	public final SwitchToMgdlItem switchToMgdlAction;
	public final ToggleNavigatorItem toggleNavigatorAction;
	public final ToggleSliderCommand toggleSliderAction;
	public final ChangeColumnsCommand changeColumnsAction;
	public final ZoomToNextClusterAction zoomToNextClusterAction;
	public final ZoomToPrevClusterAction zoomToPrevClusterAction;

	public final AutofitMenuItem autofitAction;

	public final StarSelectedAction starSelectedAction;
	public final AddPinAction addPinAction;
	public final AssignColorsAction assignColorsAction;
	public final ChooseColorsAction chooseColorsAction;
	public final ScaleConcentrationsAction scaleConcentrationsAction;
	public final ClearFitMenuItem clearFitAction;
	public final ClearColorsAction clearColorsAction;

	public final UnpinAction unpinAction;
	public final UnstarAction unstarAction;
	public final ResetCompoundAction resetCompoundAction;

	public final SpectralBinningAction spectralBinningAction;
	public final FilterCompoundsAction filterCompoundsAction;
	public final ExportProfiledDataAction exportProfiledDataAction;
	public final BatchProfileAction batchProfileAction;
	public final RegenerateSumLineAction regenerateSumLineAction;
	public final MaxConcentrationAction maxConcentrationAction;
	public final SwitchCompoundVersionsAction switchCompoundVersionsAction;

	private final ProfilerWindow profiler;

	/**
	 * Held so unregisterListeners can detach the exact instances that were registered; each stays
	 * null until registerListeners runs.
	 */
	private LaunchListener launchListener = null;
	private CacheListener cacheListener = null;
	private IndexListener indexListener = null;
	private RowSorterListener sorterListener = null;

	public ActionEnabler( ProfilerWindow profiler ) {
		super( profiler );

		// All actions are created before any listener exists, so no listener-driven onChange can
		// reach a field that is still null.
		openSpectrumAction = new OpenSpectrumAction( profiler );
		openRecentAction = new OpenRecentAction( profiler );
		saveCnxFileAction = new SaveCnxFileAction( profiler );
		saveAsCnxFileAction = new SaveAsCnxFileAction( profiler );
		closeSpectrumAction = new CloseSpectrumAction( profiler );

		importMetaProfileAction = new ImportMetaProfileAction( profiler );
		exportProfiledPackAction = new ExportProfiledPackAction( profiler );
		exportCompoundTableAction = new ExportCompoundTableAction( profiler );

		spectrumDetailsAction = new SpectrumDetailsAction( profiler );
		switchToProcessorAction = new SwitchToProcessorAction( profiler );
		closeProfilerAction = new CloseProfilerAction( profiler );

		selectAllAction = new SelectAllCompoundsAction( profiler );
		enforceXformAction = new EnforceXformItem( profiler );
		rememberSelectionAction = new RememberSelectionAction( profiler );
		restoreSelectionAction = new RestoreSelectionAction( profiler );
		// Runs after the restore action exists and before the listeners are registered, so
		// RestoreSelection's static initialize comes before any listener-driven onChange reaches
		// copySavedSelection.
		RestoreSelection.initialize();

		switchToMmAction = new SwitchToMmItem( profiler );
		switchToUmAction = new SwitchToUmItem( profiler );
		switchToMgdlAction = new SwitchToMgdlItem( profiler );
		toggleNavigatorAction = new ToggleNavigatorItem( profiler );
		toggleSliderAction = new ToggleSliderCommand( profiler );
		changeColumnsAction = new ChangeColumnsCommand( profiler );

		zoomToPrevClusterAction = new ZoomToPrevClusterAction( profiler );
		zoomToNextClusterAction = new ZoomToNextClusterAction( profiler );

		autofitAction = new AutofitMenuItem( profiler );

		starSelectedAction = new StarSelectedAction( profiler );
		addPinAction = new AddPinAction( profiler );
		assignColorsAction = new AssignColorsAction( profiler );
		chooseColorsAction = new ChooseColorsAction( profiler );
		scaleConcentrationsAction = new ScaleConcentrationsAction( profiler );
		clearFitAction = new ClearFitMenuItem( profiler );
		clearColorsAction = new ClearColorsAction( profiler );

		unpinAction = new UnpinAction( profiler );
		unstarAction = new UnstarAction( profiler );
		resetCompoundAction = new ResetCompoundAction( profiler );

		spectralBinningAction = new SpectralBinningAction( profiler );
		filterCompoundsAction = new FilterCompoundsAction( profiler );
		exportProfiledDataAction = new ExportProfiledDataAction( profiler );
		batchProfileAction = new BatchProfileAction( profiler );
		regenerateSumLineAction = new RegenerateSumLineAction( profiler );
		maxConcentrationAction = new MaxConcentrationAction( profiler );
		switchCompoundVersionsAction = new SwitchCompoundVersionsAction( profiler );

		// Assigned before registerListeners, because that method and the callbacks it creates read
		// this field, for instance to fetch the settings' selection model.
		this.profiler = profiler;
		registerListeners();
	}

	@Override
	public void dispose() {
		// Listeners come off first, so no callback can rerun onChange against actions the
		// superclass is disposing.
		unregisterListeners();
		super.dispose();
	}

	private void registerListeners() {
		// Only launches and exits of PROCESSOR or LIBMAN trigger a refresh; updateBasicActions
		// consults ModuleLauncher.canLaunch(ModuleId.PROCESSOR) for switchToProcessorAction.
		launchListener = new LaunchListener() {
			@Override
			public void onExit( ModuleId module ) {
				if( module == ModuleId.PROCESSOR || module == ModuleId.LIBMAN ) {
					onChange();
				}
			}

			@Override
			public void onLaunch( ModuleId module ) {
				if( module == ModuleId.PROCESSOR || module == ModuleId.LIBMAN ) {
					onChange();
				}
			}
		};
		ModuleLauncher launcher = ModuleLauncher.getInstance();
		launcher.addListener( launchListener );

		// Extends the no-op cache listener, so only load start, load end and compound toggles are
		// handled; a load causes a refresh at each end.
		cacheListener = new NoOpCacheListener() {
			@Override
			public void onLoadStarted() {
				onChange();
			}

			@Override
			public void onLoadFinished() {
				onChange();
			}

			@Override
			public void onCompoundToggled( CompoundKey key, boolean active ) {
				// A toggle refreshes only when it hits the single selected compound, so toggles of
				// any other compound cost no refresh.
				if( GuiUtils.safeEquals( key, profiler.getSettings().getSelectedCompound() ) ) {
					onChange();
				}
			}
		};
		// Registered at once, unlike the index and sorter listeners, which wait for the window to
		// be shown.
		profiler.getSettings().getSelectionModel().addListener( cacheListener );

		final CompoundIndex index = CompoundLibrary.getIndex();
		// Adds and removes refresh only when the compound does not match the filter (matchesFilter
		// false); a change of the index's active state always refreshes.
		indexListener = new NoOpIndexListener() {
			@Override
			public void onCompoundAdded( Compoundlet compound, String libId, boolean matchesFilter ) {
				if( !matchesFilter ) {
					onChange();
				}
			}

			@Override
			public void onCompoundRemoved( Compoundlet compound, String libId, boolean matchesFilter ) {
				if( !matchesFilter ) {
					onChange();
				}
			}

			@Override
			public void onActiveChanged( boolean active ) {
				onChange();
			}
		};

		// Any sorter event refreshes, since the table view's row count feeds isEmpty in
		// updateBasicActions and hasRows in updateEditActions.
		sorterListener = new RowSorterListener() {
			@Override
			public void sorterChanged( RowSorterEvent e ) {
				onChange();
			}
		};

		// Deferred until the window is shown, so index and sorter changes before that point do not
		// reach onChange; the final local index is captured for the runnable.
		profiler.runWhenShown( new Runnable() {
			public void run() {
				index.addListener( indexListener );
				ProfileTable table = profiler.getTableView();
				table.getSorter().addRowSorterListener( sorterListener );
			}
		} );
	}

	/**
	 * Removes all four listeners, including the two added by the deferred runnable, using the
	 * instances kept in the fields.
	 */
	private void unregisterListeners() {
		ModuleLauncher launcher = ModuleLauncher.getInstance();
		launcher.removeListener( launchListener );

		CompoundCache engine = profiler.getSettings().getSelectionModel();
		engine.removeListener( cacheListener );

		CompoundIndex index = CompoundLibrary.getIndex();
		index.removeListener( indexListener );

		profiler.getTableView().getSorter().removeRowSorterListener( sorterListener );
	}

	@Override
	protected void onChange() {
		// Every listener above calls this method; the graphics-thread check comes before any
		// action state changes.
		GraphicsThreads.checkGraphicsThread( true );

		// The inherited overlay actions update first, then the four passes; each pass reads the
		// settings on its own and none uses another's result, so their order does not change any
		// flag.
		super.onChange();
		updateBasicActions();
		updateEditActions();
		updateSelectionActions();
		updateProfileActions();
	}

	private void updateBasicActions() {
		ProfileSettings settings = profiler.getSettings();
		MetaProfile profile = settings.getMetaProfile();
		FourierSpectrum spectrum = settings.getSpectrum();

		// isReady is false while user input is disabled, and hasSpectrum folds that in, so while
		// busy every action in this pass is off, including open and close-profiler.
		boolean isReady = settings.isUserInputEnabled();
		boolean hasSpectrum = isReady && spectrum != null;
		boolean isBusy = !settings.isUserInputEnabled();
		// Counts rows of the table view, so an empty view disables the compound-table export even
		// when a profile is loaded.
		boolean isEmpty = profiler.getTableView().getRowCount() == 0;

		openSpectrumAction.setEnabled( isReady );
		// Save needs a loaded spectrum and unsaved changes (isModified); Save As needs only the
		// spectrum.
		saveCnxFileAction.setEnabled( hasSpectrum && settings.isModified() && !isBusy );
		saveAsCnxFileAction.setEnabled( hasSpectrum && !isBusy );

		closeSpectrumAction.setEnabled( hasSpectrum );
		// Pack export needs at least one active compound: a profile with zero active compounds
		// leaves it disabled even with a spectrum open.
		exportProfiledPackAction.setEnabled( hasSpectrum && profile != null && profile.getActiveCount() > 0 );
		exportCompoundTableAction.setEnabled( hasSpectrum && profile != null && !isEmpty );
		importMetaProfileAction.setEnabled( hasSpectrum );

		spectrumDetailsAction.setEnabled( hasSpectrum );
		// Also needs the launcher to allow starting the processor, which the launch listener
		// rechecks on each PROCESSOR or LIBMAN launch or exit.
		switchToProcessorAction.setEnabled( hasSpectrum && ModuleLauncher.getInstance().canLaunch( ModuleId.PROCESSOR ) );
		closeProfilerAction.setEnabled( isReady );
	}

	private void updateEditActions() {
		ProfileSettings settings = profiler.getSettings();
		MetaProfile profile = settings.getMetaProfile();
		FourierSpectrum spectrum = settings.getSpectrum();

		// hasSelection ignores readiness on its own; it only gates an action in combination with
		// hasProfile.
		boolean hasSelection = settings.getSelectedCompounds().size() > 0;
		boolean isReady = settings.isUserInputEnabled();
		boolean hasSpectrum = isReady && spectrum != null;
		boolean hasProfile = hasSpectrum && profile != null;
		ProfileTable table = profiler.getTableView();
		// Select-all is offered only when not every row is already selected: 3 of 10 rows selected
		// gives true, 10 of 10 gives false, and 0 rows gives false whatever the selection.
		boolean hasRows = hasProfile && settings.getSelectedCompounds().size() != table.getRowCount() && table.getRowCount() > 0;
		boolean showASN = settings.isShowNavigator();
		Compound compoundData = settings.getSelectedCompoundData();
		// With no selected compound data the size counts as 0, which keeps cluster zooming off.
		int atoms = compoundData == null ? 0 : compoundData.size();
		// Cluster navigation needs a profile, the navigator shown and at least one element in the
		// selected compound's data.
		boolean showClusters = hasProfile && showASN && atoms > 0;

		selectAllAction.setEnabled( hasRows );
		enforceXformAction.setEnabled( isReady );
		rememberSelectionAction.setEnabled( hasProfile && hasSelection );
		// Restore needs a non-empty saved selection from RestoreSelection, whatever the current
		// selection is.
		restoreSelectionAction.setEnabled( hasProfile && !RestoreSelection.copySavedSelection().isEmpty() );

		// Unit switches and view toggles need only that user input is enabled, not a spectrum.
		switchToMgdlAction.setEnabled( isReady );
		switchToMmAction.setEnabled( isReady );
		switchToUmAction.setEnabled( isReady );
		toggleNavigatorAction.setEnabled( isReady );
		toggleSliderAction.setEnabled( isReady );
		changeColumnsAction.setEnabled( isReady );

		zoomToNextClusterAction.setEnabled( showClusters );
		zoomToPrevClusterAction.setEnabled( showClusters );
	}

	private void updateSelectionActions() {
		ProfileSettings prefs = profiler.getSettings();
		MetaProfile profile = prefs.getMetaProfile();
		FourierSpectrum data = prefs.getSpectrum();
		Set<CompoundKey> table = prefs.getSelectedCompounds();

		boolean isReady = prefs.isUserInputEnabled();
		// Requires a non-empty selection. The any* helpers below return false for an empty set
		// anyway.
		boolean isActive = isReady && data != null && profile != null && !table.isEmpty();
		// Computes the same value as color further down; here it gates scaling concentrations.
		boolean active = isActive && anyHasColor( profile, table );
		// with an empty selection model, only a single selected compound that has an index set qualifies
		boolean viewable = !prefs.getSelectionModel().isEmpty() || prefs.getSelectedCompounds().size() == 1 && prefs.getSelectionModel().getIndexSet( (CompoundKey) Iterables.getFirst( prefs.getSelectedCompounds(), null ) ) != null;

		// viewable binds as !cacheEmpty || (size == 1 && indexSet != null): a non-empty selection
		// model makes it true for any selection, while with an empty model two selected compounds
		// give false. The null default of Iterables.getFirst is never reached, because size == 1
		// is tested first.
		autofitAction.setEnabled( isActive && viewable );

		// Star needs at least one selected compound that is not starred and unstar needs at least
		// one that is; a selection of one starred and one unstarred compound enables both.
		boolean fitted = isActive && anyStarredEquals( profile, table, false );
		starSelectedAction.setEnabled( fitted );

		// Pins follow the same rule: pin needs an unpinned selected compound and unpin needs a
		// pinned one.
		boolean unpinned = isActive && anyPinnedEquals( profile, table, false );
		addPinAction.setEnabled( unpinned );

		chooseColorsAction.setEnabled( isActive );
		assignColorsAction.setEnabled( isActive );

		// anyHasColor is true when any selected compound is enabled, not when all
		// are. The same any-match rule holds for every any* helper.
		scaleConcentrationsAction.setEnabled( isActive && active );

		boolean color = isActive && anyHasColor( profile, table );
		boolean uncolor = isActive && anyHasValues( profile, table );
		boolean pinned = isActive && anyHasEntry( profile, table );
		// Clearing the fit is offered when any selected compound has a color, values or an entry
		// in the profile; each helper stops at its first match.
		clearFitAction.setEnabled( color || uncolor || pinned );

		// Reads the annotation's hasColor flag rather than MetaProfile.hasColorFor, which the
		// clear-fit test uses.
		boolean applicable = isActive && anyColoredEquals( profile, table, true );
		clearColorsAction.setEnabled( applicable );

		boolean clearable = isActive && anyPinnedEquals( profile, table, true );
		unpinAction.setEnabled( clearable );

		boolean removable = isActive && anyStarredEquals( profile, table, true );
		unstarAction.setEnabled( removable );

		// Reset is offered when at least one selected compound is active in the profile.
		boolean sortable = isActive && anyActiveEquals( profile, table, true );
		resetCompoundAction.setEnabled( sortable );
	}

	private void updateProfileActions() {
		ProfileSettings prefs = profiler.getSettings();
		FourierSpectrum data = prefs.getSpectrum();
		MetaProfile concentrations = prefs.getMetaProfile();
		Set<CompoundKey> table = prefs.getSelectedCompounds();

		boolean isReady = prefs.isUserInputEnabled();
		// Here isActive means ready with a spectrum; unlike in updateSelectionActions, it does not
		// require a profile or a selection.
		boolean isActive = isReady && data != null;
		boolean hasValidGroup = isActive && concentrations != null && !table.isEmpty();

		// Binning, data export, batch profiling and version switching need only user input, not a
		// spectrum.
		spectralBinningAction.setEnabled( isReady );
		filterCompoundsAction.setEnabled( isActive );
		exportProfiledDataAction.setEnabled( isReady );
		batchProfileAction.setEnabled( isReady );
		regenerateSumLineAction.setEnabled( isActive );
		switchCompoundVersionsAction.setEnabled( isReady );

		// Max concentration needs a profile, a non-empty selection, a changed selection and a
		// non-empty selection model; the && chain evaluates hasChangedSelection only when
		// hasValidGroup holds.
		boolean canProfile = hasValidGroup && hasChangedSelection( table ) && !prefs.getSelectionModel().isEmpty();
		maxConcentrationAction.setEnabled( canProfile );
	}

	private boolean anyHasColor( MetaProfile concentrations, Set<CompoundKey> selectedKeys ) {
		// A null profile or an empty selection leaves result false; otherwise the loop breaks at
		// the first key that has a color.
		boolean result = false;
		if( concentrations != null ) {
			for( CompoundKey id : selectedKeys ) {
				if( concentrations.hasColorFor( id ) ) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	private boolean anyHasValues( MetaProfile concentrations, Set<CompoundKey> selectedKeys ) {
		// Same scan as anyHasColor, testing hasValuesFor.
		boolean result = false;
		if( concentrations != null ) {
			for( CompoundKey id : selectedKeys ) {
				if( concentrations.hasValuesFor( id ) ) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	private boolean anyHasEntry( MetaProfile concentrations, Set<CompoundKey> selectedKeys ) {
		// Same scan, testing hasEntry.
		boolean result = false;
		if( concentrations != null ) {
			for( CompoundKey id : selectedKeys ) {
				if( concentrations.hasEntry( id ) ) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns true when any selected compound's starred flag equals state.
	 */
	private boolean anyStarredEquals( MetaProfile concentrations, Set<CompoundKey> selectedKeys, boolean state ) {
		boolean result = false;
		if( concentrations != null ) {
			for( CompoundKey id : selectedKeys ) {
				// getAnnotation is dereferenced directly, so each selected key must have an
				// annotation in the profile.
				if( concentrations.getAnnotation( id ).isStarred() == state ) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	private boolean anyActiveEquals( MetaProfile concentrations, Set<CompoundKey> selectedKeys, boolean state ) {
		// With state true, returns true when any selected compound is active; with false, when any
		// is inactive.
		boolean result = false;
		if( concentrations != null ) {
			for( CompoundKey id : selectedKeys ) {
				if( concentrations.isActive( id ) == state ) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns true when any selected compound's pinned flag equals state.
	 */
	private boolean anyPinnedEquals( MetaProfile concentrations, Set<CompoundKey> selectedKeys, boolean state ) {
		boolean result = false;
		if( concentrations != null ) {
			for( CompoundKey id : selectedKeys ) {
				// As with stars, each selected key needs an annotation.
				if( concentrations.getAnnotation( id ).isPinned() == state ) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns true when any selected compound's colored flag equals state. Unlike the other helpers,
	 * it also guards against a null selection.
	 */
	private boolean anyColoredEquals( MetaProfile concentrations, Set<CompoundKey> selectedKeys, boolean state ) {
		boolean result = false;
		// An empty set returns false before the loop, the same result the loop would give.
		if( concentrations != null && selectedKeys != null && !selectedKeys.isEmpty() ) {
			for( CompoundKey id : selectedKeys ) {
				if( concentrations.getAnnotation( id ).hasColor() == state ) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	// true if a selected compound's concentration differs from its cached one and the cached one is known
	private boolean hasChangedSelection( Set<CompoundKey> selectedKeys ) {
		// result stays false; a hit returns true directly from inside the loop.
		boolean result = false;
		MetaProfile profile = profiler.getSettings().getMetaProfile();
		if( profile != null && selectedKeys != null ) {
			CompoundCache cache = profiler.getSettings().getSelectionModel();
			for( CompoundKey key : selectedKeys ) {
				// Null keys are skipped rather than looked up.
				if( key != null ) {
					Concentration current = profile.getConcentration( key );
					Concentration stored = cache.getConcentration( key );
					// Both lookups must yield a concentration; the assertion checks this only when
					// assertions are enabled.
					assert current != null && stored != null;
					if( !current.equals( stored ) ) {
						// A differing pair counts only if the cached value is known: current 2.0
						// against cached 1.5 returns true, while current 2.0 against an unknown
						// cached value moves on to the next key.
						if( !stored.isUnknown() ) {
							return true;
						}
					}
				}
			}
		}
		return result;
	}

}
