/*
 * Builds a new cluster of peaks from the part of the first overlay's spectrum that existing peaks
 * do not explain, and undoes or redoes that step. A first run copies the frequency data and
 * subtracts a composite curve of the existing peaks that reach the view's point range. It passes
 * the residual and the view's ppm range to ClusterBuilder.build, converts the returned bumps to
 * intensity, ppm and scale units, and appends them as one cluster on the graphics thread. Undo
 * copies the last cluster into savedState and removes it, and redo puts that copy back at the end,
 * so both depend on the generated cluster being the last one. The work runs off the graphics
 * thread between beginOperation and endOperation, and every change to the compound is posted to
 * the graphics thread.
 */
package bratenia.ccma.b.b.sensitivity;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.overlay2.OverlayManager;
import bratenia.ccma.workload.curve.Bump;
import bratenia.ccma.workload.curve.CompositeCurve;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.desktop.PeakProfile;
import bratenia.ccma.desktop.SpectrumHelper;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.b.b.peakselect.SelectIndicesCommand;
import bratenia.ccma.compound2.SelectionController;
import bratenia.ccma.customizer.fitting.ClusterBuilder;
import bratenia.ccma.b.interaction.Axis;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.expression.Expression;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Action to convert regions of residual frequency data into clusters of
 * deterministically chosen peaks.
 */
public final class GenerateClusterAction extends SimpleCommand
{

	//Required attributes.
	/** Context - source of data and selection. */
	private final CustomizerController context;

	//Stashed attributes for undo/redo.
	private Object savedState;

	/** Constructor.
	 * @param context2 Controller to act upon.
	 */
	public GenerateClusterAction(CustomizerController context2)
	{
		// Public entry for a first run: the command is not an undo and has no stashed cluster, so
		// run() takes the path that shows the delay dialog and builds clusters.
		this(context2, false, null);
	}

	/** Private constructor for inverse. */
	private GenerateClusterAction(CustomizerController context2, boolean undo, Object state)
	{
		// The undo flag goes to the superclass as its third argument, and getInverse reads the
		// direction back through isUseLongDescription(). The Guava checks throw
		// NullPointerException when there is no controller or no peak compound, so no command is
		// built without a compound to change.
		super(false, true, undo);
		Preconditions.checkNotNull(context2);
		Preconditions.checkNotNull(context2.getCompoundNavigator().getPeakCompound());
		getInt(Messages.generateClusterUndoMenuName$);
		getLong(Messages.generateClusterRedoMenuName$);

		//Required attributes.
		context = context2;

		//Stashed attributes for undo/redo.
		savedState = state;
	}

	/** Invoke the command, with possible interaction with the user. */
	@Override
	public void run()
	{
		super.run();
		// The check is false here because this method must run off the graphics thread. Compound
		// edits are posted back through runOnGraphicsThread.
		GraphicsThreads.checkGraphicsThread(false);

		final SelectionController selection = context.getCompoundNavigator();
		final String blocker = getClass().getName();
		// Starts as DelayDialog.NULL_DIALOG, so the finally block has a dialog to close even when
		// none was shown.
		DelayDialog dialog = DelayDialog.NULL_DIALOG;
		try
		{
			// The class name is the blocker key. The same key reaches endOperation in the finally
			// block, so the operation also ends when generation throws.
			selection.beginOperation(blocker);
			final PeakCompound peaks = selection.getPeakCompound();
			Preconditions.checkNotNull(peaks);

			// Sanity check
			if (!isUseLongDescription())
			{
				// A null savedState means a first run, so clusters are generated. A non-null
				// savedState means a redo after an undo: the stashed cluster is restored and the
				// builder does not run again.
				if (savedState == null)
				{
					// Without an overlay there is no spectrum to work from. The command only logs
					// and goes silent, so no dialog or message box appears.
					if (selection.getStack().size() == 0)
					{
						Log.log("Need an overlay to optimize with.");
						setSilent(true);
					}
					if (!isSilent())
					{
						dialog = DelayDialog.show(Messages.generateClusterDelayDialogText$, context.getCustomizerFrame(), DelayDialog.CancelOption.CANCEL, true);
						generateClusters(dialog);
						dialog.close();
					}
				}
				else
				{
					GraphicsThreads.runOnGraphicsThread(new Runnable()
					{
						@Override
						public void run()
						{
							assert savedState != null;
							// Index peaks.size() puts the cluster back at the end, which is the
							// slot undo took it from. Example: with clusters 0..2 plus generated
							// cluster 3, undo removes index 3 and leaves size 3, and redo calls
							// setCluster(3, savedState).
							peaks.setCluster(peaks.size(), savedState);
							selection.setModified(true);
						}
					});
				}
			}
			else
			{
				// The copy is taken before the removal is posted, so the stash holds the cluster
				// being removed. getInverse then hands it to the redo command.
				savedState = peaks.getClusterCopy(peaks.size() - 1);
				GraphicsThreads.runOnGraphicsThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Both selections are cleared before the removal, so no selection is left
						// that could name the removed cluster.
						selection.setSelectedClusters(null);
						selection.setSelectedPeaks(null);
						peaks.removeCluster(peaks.size() - 1);
						selection.setModified(true);
					}
				});
			}
		}
		finally
		{
			// Runs on every exit, including an exception from generateClusters. On the normal path
			// the dialog has already been closed once.
			dialog.close();
			selection.endOperation(blocker);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Command getInverse()
	{
		// When isUseLongDescription() is true, this command undid a cluster, and the inverse is a
		// redo that carries the stashed cluster. Otherwise the inverse is an undo with an empty
		// stash, and it takes its own copy when it runs.
		if (isUseLongDescription())
			return new GenerateClusterAction(context, false, savedState);
		return new GenerateClusterAction(context, true, null);
	}

	//===============================================================================================
	// Construct Fourier spectum peaks

	/** Construct Fourier spectum peaks.
	 * @param dialog Dialog to interact with user.
	 */
	private final void generateClusters(DelayDialog dialog)
	{
		// Grab objects
		final SelectionController selection = context.getCompoundNavigator();
		// The ppm range bounds the builder and the width check below. The point range decides
		// which existing peaks are subtracted.
		final Axis axis = context.getDataView();
		final PeakCompound peaks = selection.getPeakCompound();
		Preconditions.checkNotNull(peaks);

		// Get frequency spectrum from overlay
		final OverlayManager overlays = selection.getStack();
		assert (overlays.size() == 1) : "can't generate clusters with multiple overlays";
		final FourierSpectrum spectrum = overlays.specOf(overlays.sortedIds().first());
		assert (spectrum != null);

		// Get ppm range
		DoubleRange ppmRange = axis.toPixelRange(FrequencyUnit.PPM);
		DoubleRange ptsRange = axis.toPixelRange(FrequencyUnit.PTS);
		assert (ppmRange != null);

		// Copy the frequency data
		final double[] data = new double[spectrum.getNumPoints()];
		// The copy is edited, so subtracting existing peaks never changes the array the spectrum
		// returned.
		System.arraycopy(spectrum.getFrequencyData(), 0, data, 0, data.length);

		// If spectrum has some existing clusters, these will be used to construct a composite curve
		// which is then subtracted from the spectrum.
		final CompositeCurve residual;
		final int clusters;
		// remove existing clusters if existing peaks are present
		if (peaks.getTotalPeakCount() > 0)
		{
			List<Bump> bumps = Lists.newArrayList();
			clusters = peaks.size();
			for (int i = 0; i < clusters; ++i)
			{
				int npeaks = ((AbstractPeakCompound) peaks).getPeakCount(i);
				for (int j = 0; j < npeaks; ++j)
				{
					// Get values
					double center = peaks.valueAt(i, j);
					// Each existing peak becomes a bump in point units: the height is converted
					// from SI intensity, the center from ppm to points, and the width is ratioAt
					// times spanPoint.
					double height = spectrum.convertUnitInverse(IntensityUnit.SI, IntensityUnit.PTS, peaks.scaledAt(i, j));
					double pts = spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, center);
					double width = peaks.ratioAt(i, j) * spectrum.spanPoint();
					// A peak with both zero height and zero width is skipped. A peak is subtracted
					// only when its 0.9 profile range overlaps the view's point range, so peaks
					// far outside the view leave the residual untouched.
					if (height != 0 || width != 0)
					{
						if (PeakProfile.profileRange(pts, width, 0.9).overlaps((Range) ptsRange))
							bumps.add(Bump.create(height, pts, width));
					}
				}
			}

			// Use those values to create a composite curve
			residual = new CompositeCurve(bumps.toArray(new Bump[bumps.size()]));
		}
		else
			residual = null;

		// subtract the composite curve from the spectrum
		if (residual != null)
		{
			// Index i is the point position, in the same point units as each bump's center and
			// width.
			for (int i = 0; i < data.length; ++i)
				data[i] -= residual.evaluate(i);
		}

		// Determine if range is too wide
		double exchange = spectrum.convertScaleInverse(FrequencyUnit.PPM, FrequencyUnit.PTS, ppmRange.length());
		// exchange is the view's ppm span expressed in points. Above 32768 the builder is skipped
		// and silent is set, which also suppresses the later no-peaks message; convertPeaks then
		// gets an empty list, so nothing is appended.
		if (exchange > 32768)
		{
			dialog.close();
			LoggedOptionPane.message(context.getCustomizerFrame(), Messages.generateClusterTooWideText$, Messages.generateClusterTooWideTitle$, JOptionPane.WARNING_MESSAGE);
			setSilent(true);
		}

		// Generate the clusters
		List<Bump> bumps = Lists.newArrayList();
		if (!isSilent())
		{
			try
			{
				// The builder gets the residual, not the raw spectrum, and a null result counts as
				// no peaks. Afterwards silent mirrors whether the monitor tripped, which mutes the
				// later warnings after a cancel.
				bumps = ClusterBuilder.build(spectrum, data, ppmRange, dialog.getMonitor(), dialog.getProgress());
				if (bumps == null)
					bumps = Lists.newArrayList();
				setSilent(dialog.getMonitor().isTripped());
			}
			catch (RuntimeException e)
			{
				// A builder failure is logged and treated as an empty result, which leads to the
				// no-peaks message below.
				Log.logWithCause("Generate cluster failed!", e);
				bumps = Lists.newArrayList();
			}
		}

		// Determine if too many peaks were generated
		if (!isSilent() && bumps.size() > 0)
		{
			// If there are more than 100 bumps, all of them are discarded, not trimmed. Example:
			// 101 bumps give an empty list, one warning and no new cluster.
			if (bumps.size() > 100)
			{
				bumps = Lists.newArrayList();
				String msg = Messages.printf(Messages.generateClusterMaxPeaksText$, 100);
				dialog.close();
				LoggedOptionPane.message(context.getCustomizerFrame(), msg, Messages.generateClusterMaxPeaksTitle$, JOptionPane.WARNING_MESSAGE);
				setSilent(true);
			}
		}

		// Convert the bumps to desired units
		final List<double[]> convPeaks;
		// Returns null for an empty list or when any bump falls outside ParameterRanges, so both
		// cases end in the no-peaks branch.
		convPeaks = convertPeaks(spectrum, bumps);

		// Append clusters
		if (convPeaks != null && convPeaks.size() > 0)
		{
			GraphicsThreads.runOnGraphicsThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Read before appendCluster. The undo path later removes this same position as
					// peaks.size() - 1.
					final int newClusterIndex = peaks.size();
					peaks.appendCluster();
					for (double[] p : convPeaks)
					{
						double si = p[0];
						double ppm = p[1];
						double sw = p[2];
						// Each array is {si, ppm, sw} from convertPeaks. The center is stored as a
						// literal ppm expression, and SpectrumHelper builds the other two
						// expressions from si and sw.
						final Expression cf = Expression.parse(Double.toString(ppm));
						final Expression wf = SpectrumHelper.buildCombinedExpression(spectrum, si, sw);
						final Expression af = SpectrumHelper.buildRegenExpression(spectrum, sw);
						peaks.addPeak(newClusterIndex, wf, cf, af);
					}
					// The new cluster is selected on the graphics thread after all its peaks are
					// added.
					new SelectIndicesCommand(context, newClusterIndex).run();
					selection.setModified(true);
				}
			});
		}
		else
		{
			// Reached only when nothing was appended. If a warning or a cancel has already set
			// silent, no second message is shown.
			if (!isSilent())
			{
				setSilent(true);
				dialog.close();
				LoggedOptionPane.message(context.getCustomizerFrame(), Messages.generateClusterNoPeaksText$, Messages.generateClusterNoPeaksTitle$, JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	/** Convert peaks between native and desired units. */
	private List convertPeaks(FourierSpectrum spectrum, List bumps)
	{
		// Converts each bump out of point units: amplitude from PTS to SI intensity, center from
		// points to ppm, and width divided by spanPoint. It is all or nothing: one value outside
		// its ParameterRanges range logs that peak and returns null, so no partial cluster is
		// built.
		List<double[]> result;
		if (bumps == null || bumps.size() == 0)
			result = null;
		else
		{
			result = Lists.newLinkedList();
			for (Object object1 : bumps)
			{
				Bump bump = (Bump) object1;
				double si = spectrum.convertUnitInverse(IntensityUnit.PTS, IntensityUnit.SI, bump.amplitude);
				double ppm = spectrum.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, bump.center);
				double sw = bump.width / spectrum.spanPoint();

				if (!ParameterRanges.offsetRange.contains(ppm) || !ParameterRanges.widthRange.contains(si) || !ParameterRanges.scaleRange.contains(sw))
				{
					Log.log("Generated illegally sized peak: " + ppm + " ppm, " + si + " si, " + sw + " sw");
					result = null;
					break;
				}

				result.add(new double[] { si, ppm, sw });
			}
		}
		return result;
	}

	//===============================================================================================
	// Action wrapper

	public static class GenerateClusterCommand extends DelegatingAction
	{
		public GenerateClusterCommand(ActionListener delegate)
		{
			// Sets the menu text, action command key, accelerator from the message hot key and
			// icon path, then calls applyPending once all four are assigned.
			super(delegate);
			name = Messages.generateClusterActionName$;
			actionCommandKey = "gen-cluster-command";
			acceleratorKey = GuiUtils.getKeyStroke(Messages.generateClusterActionHotKey$);
			iconName = "/graphics/icons/customizer/24x24/generate.cluster.png";
			applyPending();

		}

	}
}
