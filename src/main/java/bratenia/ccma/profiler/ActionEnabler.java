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
 * the profiler's state changes. Field names do not match the action classes they hold, so go by
 * the declared type.
 */
public final class ActionEnabler extends OverlayActions {

	public final OpenSpectrumAction runAction;
	public final OpenRecentAction openRecentAction;

	public final SaveCnxFileAction stepAction;
	public final SaveAsCnxFileAction stepOverAction;

	public final CloseSpectrumAction stopAction;

	public final ImportMetaProfileAction clearAction3;
	public final ExportProfiledPackAction exportAction4;
	public final ExportCompoundTableAction saveAction;

	public final SpectrumDetailsAction zoomAction4;
	public final SwitchToProcessorAction sampleFilterAction;
	public final CloseProfilerAction copyAction;
	public final SelectAllCompoundsAction selectAllAction;
	public final EnforceXformItem refreshAction;
	public final RememberSelectionAction removeAction2;
	public final RestoreSelectionAction pinAction;
	public final SwitchToMmItem viewAction;
	public final SwitchToUmItem searchAction;
	public final SwitchToMgdlItem expandAction;
	public final ToggleNavigatorItem collapseAction;
	public final ToggleSliderCommand sortAction;
	public final ChangeColumnsCommand resetAction3;
	public final ZoomToNextClusterAction highlightAction;
	public final ZoomToPrevClusterAction markAction;

	public final AutofitMenuItem openAction;

	public final StarSelectedAction deleteAction;
	public final AddPinAction renameAction;
	public final AssignColorsAction moveAction;
	public final ChooseColorsAction hideAction;
	public final ScaleConcentrationsAction showAction;
	public final ClearFitMenuItem editAction;
	public final ClearColorsAction duplicateAction;

	public final UnpinAction attachAction;
	public final UnstarAction detachAction;
	public final ResetCompoundAction lockAction;

	public final SpectralBinningAction profileAction;
	public final FilterCompoundsAction unitAction;
	public final ExportProfiledDataAction selectAction3;
	public final BatchProfileAction traceAction;
	public final RegenerateSumLineAction threadAction;
	public final MaxConcentrationAction compareAction;
	public final SwitchCompoundVersionsAction groupAction;

	private final ProfilerWindow profiler;

	private LaunchListener modeListener = null;
	private CacheListener engineListener = null;
	private IndexListener statusListener = null;
	private RowSorterListener sorterListener = null;

	/**
	 * Every action is built before the listeners are registered, because any listener callback
	 * runs updateActions, which reads all of these fields.
	 */
	public ActionEnabler( ProfilerWindow profiler ) {
		super( profiler );

		runAction = new OpenSpectrumAction( profiler );
		openRecentAction = new OpenRecentAction( profiler );
		stepAction = new SaveCnxFileAction( profiler );
		stepOverAction = new SaveAsCnxFileAction( profiler );
		stopAction = new CloseSpectrumAction( profiler );

		clearAction3 = new ImportMetaProfileAction( profiler );
		exportAction4 = new ExportProfiledPackAction( profiler );
		saveAction = new ExportCompoundTableAction( profiler );

		zoomAction4 = new SpectrumDetailsAction( profiler );
		sampleFilterAction = new SwitchToProcessorAction( profiler );
		copyAction = new CloseProfilerAction( profiler );

		selectAllAction = new SelectAllCompoundsAction( profiler );
		refreshAction = new EnforceXformItem( profiler );
		removeAction2 = new RememberSelectionAction( profiler );
		pinAction = new RestoreSelectionAction( profiler );
		// Runs after RestoreSelectionAction is built and before any update, because
		// updateEditActions reads RestoreSelection.copySavedSelection().
		RestoreSelection.initialize();

		viewAction = new SwitchToMmItem( profiler );
		searchAction = new SwitchToUmItem( profiler );
		expandAction = new SwitchToMgdlItem( profiler );
		collapseAction = new ToggleNavigatorItem( profiler );
		sortAction = new ToggleSliderCommand( profiler );
		resetAction3 = new ChangeColumnsCommand( profiler );

		// The previous-cluster action is assigned before the next-cluster one. Field assignment
		// order has no effect on behaviour here.
		markAction = new ZoomToPrevClusterAction( profiler );
		highlightAction = new ZoomToNextClusterAction( profiler );

		openAction = new AutofitMenuItem( profiler );

		deleteAction = new StarSelectedAction( profiler );
		renameAction = new AddPinAction( profiler );
		moveAction = new AssignColorsAction( profiler );
		hideAction = new ChooseColorsAction( profiler );
		showAction = new ScaleConcentrationsAction( profiler );
		editAction = new ClearFitMenuItem( profiler );
		duplicateAction = new ClearColorsAction( profiler );

		attachAction = new UnpinAction( profiler );
		detachAction = new UnstarAction( profiler );
		lockAction = new ResetCompoundAction( profiler );

		profileAction = new SpectralBinningAction( profiler );
		unitAction = new FilterCompoundsAction( profiler );
		selectAction3 = new ExportProfiledDataAction( profiler );
		traceAction = new BatchProfileAction( profiler );
		threadAction = new RegenerateSumLineAction( profiler );
		compareAction = new MaxConcentrationAction( profiler );
		groupAction = new SwitchCompoundVersionsAction( profiler );

		// Assigned after the actions but before registerListeners, because the listeners and
		// update methods read this field.
		this.profiler = profiler;
		registerListeners();
	}

	@Override
	public void dispose() {
		unregisterListeners();
		super.dispose();
	}

	/**
	 * Four sources trigger a refresh: module launch and exit, the selection cache, the compound
	 * index and the table sorter. The last two are attached only once the profiler window is
	 * shown.
	 */
	private void registerListeners() {
		modeListener = new LaunchListener() {
			@Override
			public void onExit( ModuleId module ) {
				// Only the processor and library-manager modules matter, because launching or
				// closing them can change whether the processor can be launched.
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
		launcher.addListener( modeListener );

		engineListener = new NoOpCacheListener() {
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
				// A toggle on any compound other than the selected one is ignored. safeEquals
				// tolerates a null key or a null selection.
				if( GuiUtils.safeEquals( key, profiler.getSettings().getSelectedCompound() ) ) {
					onChange();
				}
			}
		};
		profiler.getSettings().getSelectionModel().addListener( engineListener );

		final CompoundIndex index = CompoundLibrary.getIndex();
		statusListener = new NoOpIndexListener() {
			@Override
			public void onCompoundAdded( Compoundlet compound, String libId, boolean matchesFilter ) {
				// Only compounds that fall outside the filter trigger a refresh. Compounds that
				// match the filter presumably reach the table through its own path, and that path
				// also notifies the sorter listener.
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

		sorterListener = new RowSorterListener() {
			@Override
			public void sorterChanged( RowSorterEvent e ) {
				onChange();
			}
		};

		// The index and sorter listeners wait until the window is shown, since the table and its
		// sorter are read at that point. If the window is never shown, unregisterListeners still
		// removes them; removal of a listener that was never added is assumed to be harmless.
		profiler.runWhenShown( new Runnable() {
			public void run() {
				index.addListener( statusListener );
				ProfileTable table = profiler.getTableView();
				table.getSorter().addRowSorterListener( sorterListener );
			}
		} );
	}

	private void unregisterListeners() {
		ModuleLauncher launcher = ModuleLauncher.getInstance();
		launcher.removeListener( modeListener );

		CompoundCache engine = profiler.getSettings().getSelectionModel();
		engine.removeListener( engineListener );

		CompoundIndex index = CompoundLibrary.getIndex();
		index.removeListener( statusListener );

		// Assumes the table view and its sorter still exist when dispose runs.
		profiler.getTableView().getSorter().removeRowSorterListener( sorterListener );
	}

	@Override
	protected void onChange() {
		GraphicsThreads.checkGraphicsThread( true );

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

		boolean isReady = settings.isUserInputEnabled();
		// A spectrum only counts once the settings report ready. Almost every action below depends
		// on this flag.
		boolean hasSpectrum = isReady && spectrum != null;
		boolean isBusy = !settings.isUserInputEnabled();
		boolean isEmpty = profiler.getTableView().getRowCount() == 0;

		runAction.setEnabled( isReady );
		stepAction.setEnabled( hasSpectrum && settings.isModified() && !isBusy );
		stepOverAction.setEnabled( hasSpectrum && !isBusy );

		stopAction.setEnabled( hasSpectrum );
		// Needs at least one active compound in the profile. An empty profile leaves this action
		// disabled.
		exportAction4.setEnabled( hasSpectrum && profile != null && profile.getActiveCount() > 0 );
		saveAction.setEnabled( hasSpectrum && profile != null && !isEmpty );
		clearAction3.setEnabled( hasSpectrum );

		zoomAction4.setEnabled( hasSpectrum );
		sampleFilterAction.setEnabled( hasSpectrum && ModuleLauncher.getInstance().canLaunch( ModuleId.PROCESSOR ) );
		copyAction.setEnabled( isReady );
	}

	private void updateEditActions() {
		ProfileSettings settings = profiler.getSettings();
		MetaProfile profile = settings.getMetaProfile();
		FourierSpectrum spectrum = settings.getSpectrum();

		boolean hasSelection = settings.getSelectedCompounds().size() > 0;
		boolean isReady = settings.isUserInputEnabled();
		boolean hasSpectrum = isReady && spectrum != null;
		boolean hasProfile = hasSpectrum && profile != null;
		ProfileTable table = profiler.getTableView();
		// Enabled only when something is still unselected. With 5 rows and 5 selected it is false;
		// with 5 rows and 3 selected it is true; with an empty table it is false.
		boolean hasRows = hasProfile && settings.getSelectedCompounds().size() != table.getRowCount() && table.getRowCount() > 0;
		boolean showASN = settings.isShowNavigator();
		Compound compoundData = settings.getSelectedCompoundData();
		// Counts zero when no compound data is selected, so cluster navigation stays disabled.
		int atoms = compoundData == null ? 0 : compoundData.size();
		boolean showClusters = hasProfile && showASN && atoms > 0;

		selectAllAction.setEnabled( hasRows );
		refreshAction.setEnabled( isReady );
		removeAction2.setEnabled( hasProfile && hasSelection );
		// Enabled only when a selection was saved earlier and a profile is loaded.
		pinAction.setEnabled( hasProfile && !RestoreSelection.copySavedSelection().isEmpty() );

		expandAction.setEnabled( isReady );
		viewAction.setEnabled( isReady );
		searchAction.setEnabled( isReady );
		collapseAction.setEnabled( isReady );
		sortAction.setEnabled( isReady );
		resetAction3.setEnabled( isReady );

		highlightAction.setEnabled( showClusters );
		markAction.setEnabled( showClusters );
	}

	private void updateSelectionActions() {
		ProfileSettings prefs = profiler.getSettings();
		MetaProfile profile = prefs.getMetaProfile();
		FourierSpectrum data = prefs.getSpectrum();
		Set<CompoundKey> table = prefs.getSelectedCompounds();

		boolean isReady = prefs.isUserInputEnabled();
		// Requires a non-empty selection. The all* helpers below return false for an empty set
		// anyway.
		boolean isActive = isReady && data != null && profile != null && !table.isEmpty();
		boolean active = isActive && allEnabled( profile, table );
		// with an empty selection model, only a single selected compound that has an index set qualifies
		boolean viewable = !prefs.getSelectionModel().isEmpty() || prefs.getSelectedCompounds().size() == 1 && prefs.getSelectionModel().getIndexSet( (CompoundKey) Iterables.getFirst( prefs.getSelectedCompounds(), null ) ) != null;

		openAction.setEnabled( isActive && viewable );

		boolean fitted = isActive && allEnabledState( profile, table, false );
		deleteAction.setEnabled( fitted );

		boolean unpinned = isActive && allVisibleState( profile, table, false );
		renameAction.setEnabled( unpinned );

		hideAction.setEnabled( isActive );
		moveAction.setEnabled( isActive );

		// Despite its name, allEnabled is true when any selected compound is enabled, not when all
		// are. The same any-match rule holds for every all* helper.
		showAction.setEnabled( isActive && active );

		boolean color = isActive && allEnabled( profile, table );
		boolean uncolor = isActive && allRemovable( profile, table );
		boolean pinned = isActive && allVisible( profile, table );
		editAction.setEnabled( color || uncolor || pinned );

		boolean applicable = isActive && allDataState( profile, table, true );
		duplicateAction.setEnabled( applicable );

		boolean clearable = isActive && allVisibleState( profile, table, true );
		attachAction.setEnabled( clearable );

		boolean removable = isActive && allEnabledState( profile, table, true );
		detachAction.setEnabled( removable );

		boolean sortable = isActive && allFlagState( profile, table, true );
		lockAction.setEnabled( sortable );
	}

	private void updateProfileActions() {
		ProfileSettings prefs = profiler.getSettings();
		FourierSpectrum data = prefs.getSpectrum();
		MetaProfile concentrations = prefs.getMetaProfile();
		Set<CompoundKey> table = prefs.getSelectedCompounds();

		boolean isReady = prefs.isUserInputEnabled();
		boolean isActive = isReady && data != null;
		boolean hasValidGroup = isActive && concentrations != null && !table.isEmpty();

		profileAction.setEnabled( isReady );
		unitAction.setEnabled( isActive );
		selectAction3.setEnabled( isReady );
		traceAction.setEnabled( isReady );
		threadAction.setEnabled( isActive );
		groupAction.setEnabled( isReady );

		// Needs a changed, known cached concentration for some selected compound, and a non-empty
		// cache.
		boolean canProfile = hasValidGroup && hasChangedSelection( table ) && !prefs.getSelectionModel().isEmpty();
		compareAction.setEnabled( canProfile );
	}

	/**
	 * Returns true when at least one selected key is enabled in the profile. It returns false for
	 * a null profile or an empty selection.
	 */
	private boolean allEnabled( MetaProfile concentrations, Set<CompoundKey> selectedKeys ) {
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

	private boolean allRemovable( MetaProfile concentrations, Set<CompoundKey> selectedKeys ) {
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

	private boolean allVisible( MetaProfile concentrations, Set<CompoundKey> selectedKeys ) {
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
	private boolean allEnabledState( MetaProfile concentrations, Set<CompoundKey> selectedKeys, boolean state ) {
		boolean result = false;
		if( concentrations != null ) {
			for( CompoundKey id : selectedKeys ) {
				if( concentrations.getAnnotation( id ).isStarred() == state ) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns true when any selected compound's active flag equals state.
	 */
	private boolean allFlagState( MetaProfile concentrations, Set<CompoundKey> selectedKeys, boolean state ) {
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
	private boolean allVisibleState( MetaProfile concentrations, Set<CompoundKey> selectedKeys, boolean state ) {
		boolean result = false;
		if( concentrations != null ) {
			for( CompoundKey id : selectedKeys ) {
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
	private boolean allDataState( MetaProfile concentrations, Set<CompoundKey> selectedKeys, boolean state ) {
		boolean result = false;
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
		boolean result = false;
		MetaProfile profile = profiler.getSettings().getMetaProfile();
		if( profile != null && selectedKeys != null ) {
			CompoundCache cache = profiler.getSettings().getSelectionModel();
			for( CompoundKey key : selectedKeys ) {
				// Null keys are skipped. Both concentrations are expected to be non-null, and that
				// is checked only when assertions are enabled.
				if( key != null ) {
					Concentration current = profile.getConcentration( key );
					Concentration stored = cache.getConcentration( key );
					assert current != null && stored != null;
					if( !current.equals( stored ) ) {
						// A stored value that is unknown never counts as a change, so a compound
						// that was never profiled cannot enable the action on its own.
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
