package bratenia.ccma.overlay2;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.dialogs.ErrorDialogs;
import bratenia.ccma.core.io.reader.SpectrumReader;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spectrum.SampleBuffer;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.FileChooserBase;
import bratenia.util.GuiUtils;
import bratenia.util.Strings;
import bratenia.util.command.CommandInvoker;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.file.ExtensionMatcher;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;
import bratenia.util.ratio.BoundedCounter;

import com.google.common.base.Preconditions;

import java.awt.Color;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Action for adding spectra to the overlay stack; opens a {@link FileChooser}, supporting
 * one or several selected spectra.
 */
@SuppressWarnings("serial")
public class OverlayAction extends OverlayCommand {

	// ----------------------------------------------------------------------
	// fields
	// ----------------------------------------------------------------------

	/** pref value for the maximum number of spectra we can overlay */
	private final int maxOverlays = Math.max(2, Prefs.getInt("platform.graphs.maxoverlays"));
	
	/** set of paths to paint; may be empty */
	private final Path[] presetPaths;
	
	/** color to use in painting paths */
	private Color color = null;
	
	// ----------------------------------------------------------------------
	// constructor
	// ----------------------------------------------------------------------
	
	/**
	 * Constructor
	 * @param controller
	 */
	public OverlayAction(OverlayContext controller) {
		// With no preset path, run asks the user to choose the spectra.
		this(controller, (Path) null);		
	}
	
	/**
	 * Constructor
	 * @param controller
	 * @param presetPath preset path -- may be null
	 */
	public OverlayAction(OverlayContext controller, Path presetPath) {
		super(controller);
		if (presetPath == null) {
			this.presetPaths = new Path[0];
		} else {
			this.presetPaths = new Path[]{presetPath};
		}
	}
	
	/**
	 * Runs the add-overlay command: lets the user choose spectra (unless paths were preset),
	 *   then overlays them
	 */
	@Override 
	public void run() {
		super.run();
		
		// must not be on the EDT
		GraphicsThreads.checkGraphicsThread(false);
		
		final OverlayContext controller = this.getContext();
		final StackSlider stackSlider = controller.getStackSlider();
		final OverlayLegend legend = this.getContext().getOverlayModel();
		// The slider is locked for the whole command so it cannot change while spectra are being
		// found and added.
		assert stackSlider.getSpectrum() != null : "this shouldn't happen";
		
		// track resources initialized in this method
		DelayDialog delay = DelayDialog.NULL_DIALOG; // can swap it out for a 'real' one if we get to overlaying
		final String className = this.getClass().getName();
		// The same class name must be passed to unlock in the finally block below, or the slider
		// stays locked.
		stackSlider.pushInput(className);
		boolean everything_ok = true;
		boolean outOfMemory = false;
		boolean no_color = false;
		
		// put everything in a try/finally block
		try {
			// paths is what we're actually acting on
			Path[] paths = new Path[0];
			if ((this.presetPaths != null) && (this.presetPaths.length > 0)) {
				paths = this.presetPaths;
			} else {
				// prompt user to choose a spectrum to paint
				while (!isCancelled() && (paths.length == 0)) {
					// run the FileChooser
					Path[] chosen_dirs_or_files = findSpectra();
					List<Path> chosen_dirs_or_files_list = Arrays.asList(chosen_dirs_or_files);
					
					// if only one .cnx file is the target, the delay dialog gets no cancel option
					final boolean start_delayed = ((chosen_dirs_or_files_list.size() == 1) && FileType.CNX.matches(chosen_dirs_or_files_list.get(0)));
					
					// check again, so we don't show a dialog if the command was cancelled 
					if (!isCancelled()) {
						// create delayed delay dialog
						delay = DelayDialog.show(CommonMessages.addOverlayDelayDialogFindingText$, controller.getFrame(), start_delayed ? DelayDialog.CancelOption.NONE : DelayDialog.CancelOption.STOP, false);
	
						// recurse for all pathnames looking for matching files
						Set<Path> matching = PathUtil.findFiles(chosen_dirs_or_files_list, new ExtensionMatcher(FileType.CNX.getExtension()), 20, delay.getMonitor(), null);
						// Stopping the file search counts as cancelling the whole command.
						this.setCancelled(delay.getMonitor().isTripped());
						
						// replace paths with matching elements, possibly empty if nothing matched
						paths = matching.toArray(paths);
					}
					
					// if nothing was found and we weren't cancelled,
					//   pop a dialog prompting user to correct selection
					if (!isCancelled() && (paths.length == 0)) {
						delay.close();
						LoggedOptionPane.message(controller.getFrame(), CommonMessages.pluralize(CommonMessages.addOverlayNoSpecsChosenDialogText$, stackSlider.isSliderVisible()), CommonMessages.addOverlayNoSpecsChosenDialogTitleText$, JOptionPane.INFORMATION_MESSAGE);
					}
					// if they chose too many, warn and let them choose again
					if (!isCancelled() && (paths.length > 1)) {
						delay.close();
						delay = DelayDialog.NULL_DIALOG;
						final int num_cnx_specs_map = stackSlider.getStack().size();
						// Example: with maxOverlays 10 and 7 already shown, choosing 4 is refused
						// and the loop prompts again.
						if ((paths.length + num_cnx_specs_map) > maxOverlays) {
							if (num_cnx_specs_map == 0) {
								LoggedOptionPane.message(controller.getFrame(), CommonMessages.printf(CommonMessages.addOverlayTooManyShortDialogText$, paths.length, maxOverlays), CommonMessages.addOverlayTooManySpecsDialogTitleText$, JOptionPane.WARNING_MESSAGE);
							} else {
								final String TOO_MANY = CommonMessages.pluralize(CommonMessages.addOverlayTooManyLongDialogText$, num_cnx_specs_map != 1);
								LoggedOptionPane.message(controller.getFrame(), CommonMessages.printf(TOO_MANY, maxOverlays, num_cnx_specs_map, paths.length), CommonMessages.addOverlayTooManySpecsDialogTitleText$, JOptionPane.WARNING_MESSAGE);			
							}
							// An empty array sends the loop back to the chooser.
							paths = new Path[0];
						}
					}
				}
			}
			
			// color picker for multiple add
			if (!isCancelled() && (paths.length > 1)) {
				String color_pref = legend.getColorPreference();
				OverlayColorDialog picker = new OverlayColorDialog(controller, paths.length, Prefs.getColor(color_pref));
				picker.show();
				if (picker.isCancelled()) {
					setCancelled(true);
				} else {
					this.color = (Color) picker.getValue();
					// A null colour from the picker means each overlay keeps its own legend
					// colour; the legend is put in loading-list mode for that case.
					no_color = (color == null);
				}
			}
			
			if (!isCancelled() && (paths.length > 0)) {
				this.saveSelection();
				this.setEntriesEnabled(true);
				
				// In single-overlay mode the new spectrum replaces whatever is overlaid rather
				// than adding to it.
				if (!stackSlider.isSliderVisible() && (stackSlider.getStack().size() > 0)) {
					// clear the existing overlays
					GraphicsThreads.invokeLater(new Runnable() {
						public void run() {
							stackSlider.getStack().removeAll();
						}
					});
				}
			}

			// if they didn't cancel, overlay now
			if (!isCancelled() && (paths.length > 0)) {
				// Only one path can get here in single mode: the chooser allows one file, and
				// larger selections are held back above.
				assert stackSlider.isSliderVisible() || (paths.length == 1);

				// reuse an open progress dialog, or open one for overlaying
				if (delay != DelayDialog.NULL_DIALOG) {
					delay.setMessage(CommonMessages.singular(CommonMessages.addOverlayDelayDialogOverlayingText$));
					delay.setIndeterminate(paths.length <= 1);
				} else {
					delay = DelayDialog.show(CommonMessages.singular(CommonMessages.addOverlayDelayDialogOverlayingText$), controller.getFrame(), (paths.length > 1) ? DelayDialog.CancelOption.STOP : DelayDialog.CancelOption.NONE, paths.length > 1);
				}
				
				// sort the paths by file name
				Arrays.sort(paths, 0, paths.length, new Comparator<Path>() {
					public int compare(Path o1, Path o2) { return this.compareNames(o1, o2); }
					public int compareNames(Path o1, Path o2) {
						return Strings.compareVersions(o1.getFileName().toString(), o2.getFileName().toString());
					}
				});
				
				// number of the overlay being added
				int count = 1;
				// counts the progress over all paths
				final BoundedCounter sub_load = new BoundedCounter(delay.getProgress(), paths.length);
				try {
					// if loading list
					if (no_color) {
						legend.setAutoColor(true);
					}
					
					// add each element in turn
					for (Path path : paths) {
						// if cancelled internally
						if (delay.getMonitor().isTripped()) {
							setCancelled(true);
							break;
						}
						
						// notify user of progress
						if (paths.length > 1) {
							// count++ reports the 1-based number of the overlay being added before
							// it is incremented.
							delay.setMessage(Strings.format(CommonMessages.plural(CommonMessages.addOverlayDelayDialogOverlayingText$), new Object[]{count++, paths.length}));
						}
					
						// overlay one path
						everything_ok &= this.overlayOne(path);
						
						sub_load.increment();
					}
				} finally {
					// turn off loading list
					legend.setAutoColor(false);
				}
			}
			
		} catch (final OutOfMemoryError err) {
			// this is unlikely, but not completely unexpected
			Log.logWithCause("Out of memory while overlaying spectra:", err);
			// Overlays added before the error are cleared afterwards to free memory.
			outOfMemory = true;
		} finally {
			delay.close();
			stackSlider.popInput(className);
			this.restoreSelection();
			// Cleanup runs whether the command completes, is cancelled or fails, so dialogs close
			// and the slider is unlocked.
			this.setEntriesEnabled(false);
		}
		
		if (outOfMemory) { 
			// clear the overlays to free memory
			GraphicsThreads.invokeLater(new Runnable() { 
				public void run() {
					controller.getStackSlider().getStack().removeAll();
				}
			});

			// notify the user of the problem
			ErrorDialogs.showError(controller, CommonMessages.outOfMemoryDialogText$, CommonMessages.outOfMemoryDialogTitleText$, true);
		} else if (!everything_ok && !isCancelled()) {
			LoggedOptionPane.message(controller.getFrame(), CommonMessages.pluralize(CommonMessages.addOverlayProblemDialogText$, stackSlider.isSliderVisible()), CommonMessages.addOverlayProblemDialogTitleText$, JOptionPane.WARNING_MESSAGE);
		}
	}
	

	/**
	 * Opens a JFileChooser; returns an array of selected paths to overlay
	 * 
	 * @postconditions if nothing was selected, the command is marked as cancelled
	 * @return a list of selected paths
	 */
	private Path[] findSpectra() {
		// run this on the invoker thread
		final CommandInvoker invoker = this.getContext().getTaskRunner();
		assert invoker.isOnCommandThread() : "run me with CommandInvoker!";
		
		// must not be on the EDT
		GraphicsThreads.checkGraphicsThread(false);
		
		// run the dialog
		SpectrumFileChooser chooser = new SpectrumFileChooser();
		Path[] dirs = chooser.choose(this.getContext().getFrame());
		
		// report cancellation if nothing was selected
		this.setCancelled(dirs.length == 0);
		return dirs;
	}
	
	
	/**
	 * Overlays one path on the canvas
	 * 
	 * @param path
	 * 
	 * @return {@code true} if the specified element was added to the canvas
	 */
	private boolean overlayOne(Path path) {
		Preconditions.checkNotNull(path);
		boolean success = false;
		
		try {		
			// make the overlay
			AcquisitionSettings acq = SpectrumReader.readSettings(path);
			FourierSpectrum newSpec = null;
			if (acq != null) {
				newSpec = new FourierSpectrum(acq);				
				// A single-slot sample buffer is attached to each overlaid spectrum.
				newSpec.configure(false, true);
				SampleBuffer sb = SampleBuffer.ofLength(2);
				newSpec.setSampleBuffer(sb);
			}
			if (newSpec != null) {
				// The overlay name is the file name with the .cnx extension removed.
				String name = PathUtil.changeExtension(path.getFileName(), "", FileType.CNX.getExtension()).toString();
				final OverlayManager manager = this.getContext().getStackSlider().getStack();
				final OverlayLegend legend = this.getContext().getOverlayModel();
				
				// add the overlay with the spectrum on a swing thread
				final FourierSpectrum spec = newSpec;
				GraphicsThreads.invokeLater(new Runnable() {
					public void run() {
						// The manager requires the EDT; the label lookup relies on the legend
						// having already reacted to this add as a listener.
						int overlayId = manager.add(name, spec, path);
						if (OverlayAction.this.color != null) {
							int labelId = (Integer) legend.getLabelIds().get(overlayId);
							legend.getLegendState().setEntryColor(labelId, OverlayAction.this.color);
						}
					}
				});
				Log.log("-- Added overlay: " + path);

				success = true;
			}
		} catch (OutOfMemoryError err) {
			// rethrow
			throw err;
		} catch (Throwable th) {
			Log.logWithCause("Unexpected error while overlaying " + path, th);
		}
		// tell whether the path could be added
		return success;
	}
	
	// -----------------------------------------------------------------------
	// static methods
	// ------------------------------------------------------------------------

	
	/**
	 * Tests whether another overlay can be added: always in single mode, otherwise only
	 * while fewer than the allowed maximum are overlaid.
	 */
	public static final boolean canAddMore(OverlayContext controller) {
		final StackSlider slider = controller.getStackSlider();
		OverlayManager mgr = slider.getStack();
		// Unlike the instance field, this reads the raw pref with no minimum of 2.
		final int maxOverlays = Prefs.getInt("platform.graphs.maxoverlays");
		final int currentOverlays = mgr.size();		
		
		return (!slider.isSliderVisible()) || (currentOverlays < maxOverlays);
		
	}
	
	// -----------------------------------------------------------------------
	// the command only
	// ------------------------------------------------------------------------
	
	/**
	 * Action entry for adding overlays
	 */
	public static class OverlayCommand extends DelegatingAction {
		public OverlayCommand(OverlayContext controller) {
			super(controller);
			final boolean load = controller.getStackSlider().isSliderVisible();
			this.name = CommonMessages.pluralize(CommonMessages.addOverlayActionName$, load);
			this.acceleratorKey = GuiUtils.getKeyStroke(CommonMessages.addOverlayActionHotkey$);
			this.actionCommandKey = "add-overlays-command";
			this.iconName = "/graphics/icons/common/24x24/add.overlays.png";
			this.applyPending();
		}
	}
	
	/**
	 * File chooser subclass
	 */
	@SuppressWarnings("serial")
	private final class SpectrumFileChooser extends FileChooserBase {
		/**
		 * @see bratenia.ccma.swing.chooser.FileChooserBase#createChooser()
		 */
		@Override
		protected ConfirmingFileChooser createChooser() {
			final boolean load = OverlayAction.this.getContext().getStackSlider().isSliderVisible();
			final ConfirmingFileChooser chooser = FileChooser.openFileChooser(OverlayAction.this.getContext().getSavePersister());
			chooser.setApproveButtonText(CommonMessages.addOverlayFileChooserButtonText$);
			chooser.setDialogTitle(CommonMessages.pluralize(CommonMessages.addOverlayFileChooserTitleText$, load));
			chooser.addChoosableFilter(FileChooser.cnxFilter);
			chooser.setFileFilter(FileChooser.cnxFilter);
			// Single mode allows only one file; multi mode also allows directories, which are
			// searched for .cnx files.
			chooser.setMultiSelectionEnabled(load);
			chooser.setFileSelectionMode(load ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.FILES_ONLY);
			return chooser;
		}	
	}
}
