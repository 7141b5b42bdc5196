/*
 * Refits the selected peaks against the part of the first overlay's spectrum that the other peaks
 * do not explain, and undoes or redoes the fit by swapping stored peak values. A first run
 * snapshots the selected peaks and subtracts nearby unselected peaks to get the data to fit. It
 * then gives each selected peak a point range, merges overlapping ranges into groups, and fits
 * each group with ClusterBuilder.fit under its share of the dialog's progress. The fitted bumps
 * are written back only if no group failed, the user did not cancel, and the integral over the
 * fitted bumps does not exceed the integral over the original bumps. savedPeaks maps PeakIndex to
 * peak values; each undo or redo restores that map and replaces it with the values it overwrote.
 */
package bratenia.ccma.b.b.sensitivity;

import bratenia.ccma.overlay2.OverlayManager;
import bratenia.ccma.workload.curve.Bump;
import bratenia.ccma.workload.curve.CompositeCurve;
import bratenia.ccma.workload.curve.SampledFunction;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.desktop.PeakProfile;
import bratenia.ccma.desktop.SpectrumHelper;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound2.SelectionController;
import bratenia.ccma.customizer.fitting.ClusterBuilder;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.expression.Expression;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.Range;
import bratenia.util.ratio.Latch;
import bratenia.util.ratio.ScaledRatio;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.JOptionPane;

/**
 * Action to optimize all parameters (position, size, height) of selected peaks
 * to fit residual (not yet explained) intensity.
 */
public final class OptimizePeaksAction extends SimpleCommand
{
	//Required attributes.
	/** Context - source of data and selection. */
	private final CustomizerController context;

	//Stashed attributes for undo/redo.
	/** Saved values to restore upon undo. */
	private Map savedPeaks;

	/**
	 * A fresh command has no stash and its undo flag is false, so run() optimizes instead of
	 * restoring.
	 */
	public OptimizePeaksAction(CustomizerController context2)
	{
		this(context2, null, false);
	}

	/** Private constructor for inverse command. */
	private OptimizePeaksAction(CustomizerController context2, Map peaks, boolean undo)
	{
		// The third superclass argument is the direction flag that getInverse flips through
		// isUseLongDescription(). The map, when given, holds the peak values run() will restore.
		super(false, true, undo);
		Preconditions.checkNotNull(context2);
		Preconditions.checkNotNull(context2.getCompoundNavigator().getPeakCompound());
		getInt(Messages.optimizePeaksUndoMenuName$);
		getLong(Messages.optimizePeaksRedoMenuName$);

		//Required attributes.
		context = context2;

		//Stashed attributes for undo/redo.
		savedPeaks = peaks;
	}

	/** Invoke the command, with possible interaction with the user. */
	@Override
	final public void run()
	{
		super.run();
		// The check is false here because run() must be called off the graphics thread. Restores
		// and edits are posted to the graphics thread.
		GraphicsThreads.checkGraphicsThread(false);

		final SelectionController selection = context.getCompoundNavigator();
		final String blocker = getClass().getName();
		DelayDialog optimizeDialog = DelayDialog.NULL_DIALOG;
		try
		{
			// The class name is the blocker key. The finally block ends the operation with the
			// same key on every exit.
			selection.beginOperation(blocker);
			if (savedPeaks != null)
			{
				// The current values of the same peak indices are captured before the restore, so
				// this map holds what the restore is about to overwrite.
				Map peaks = snapshotPeaks(savedPeaks.keySet());
				GraphicsThreads.runOnGraphicsThread(new Runnable()
				{
					@Override
					public void run()
					{
						restorePeaks(savedPeaks);
						context.getCompoundNavigator().setModified(true);
					}
				});
				// With the overwritten values swapped in as the stash, the next inverse restores
				// them, so undo and redo alternate between the two maps.
				savedPeaks = peaks;
			}
			else
			{
				final PeakCompound peaks = selection.getPeakCompound();
				final OverlayManager overlays = selection.getStack();

				// Sanity check
				if (peaks == null)
				{
					// A missing compound or overlay only logs and marks the command silent. The
					// isSilent() checks below then skip the size limit message and the dialog.
					Log.log("Must have a compound to fit.");
					setSilent(true);
				}
				else if (overlays.size() == 0)
				{
					Log.log("Need an overlay to optimize with.");
					setSilent(true);
				}

				Set selectedPeaks = selection.getSelectedPeaks();
				assert (!selectedPeaks.isEmpty());
				// More than 100 selected peaks are refused with a message before any work.
				// Example: 101 selected peaks show the limit and nothing is fitted.
				if (!isSilent() && selectedPeaks.size() > 100)
				{
					String msg = Messages.printf(Messages.optimizePeaksMaxPeaksText$, 100);
					LoggedOptionPane.message(context.getCustomizerFrame(), msg, Messages.optimizePeaksMaxPeaksTitle$, JOptionPane.INFORMATION_MESSAGE);
					setSilent(true);
				}
				if (!isSilent())
				{
					// optimizePeaks runs while this dialog is open and reads its monitor and
					// progress.
					optimizeDialog = DelayDialog.show(Messages.optimizePeaksDelayDialogText$, context.getCustomizerFrame(), DelayDialog.CancelOption.CANCEL, true);
					optimizePeaks(optimizeDialog);
					optimizeDialog.close();
				}
			}
		}
		finally
		{
			// Closes the dialog on every exit, including exceptions, even if optimizePeaks already
			// closed it.
			optimizeDialog.close();
			selection.endOperation(blocker);
		}
	}

	//Construct new command with reversed undo/redo semantics.
	@Override
	public Command getInverse()
	{
		// Flips the direction flag and passes the current stash. After an optimize the stash is
		// the snapshot taken before fitting; after an undo or redo it is the set of values that
		// step replaced.
		return new OptimizePeaksAction(context, savedPeaks, !isUseLongDescription());
	}

	/** Snapshot the selected peaks. */
	private final Map snapshotPeaks(Collection selectedPeaks)
	{
		// Maps each PeakIndex to its getPeakValues result. A peak listed twice collapses into one
		// entry, and an empty collection gives an empty map.
		if (selectedPeaks == null)
			throw new IllegalArgumentException();
		Map saved = Maps.newHashMap();
		final PeakCompound peaks = context.getCompoundNavigator().getPeakCompound();
		Preconditions.checkNotNull(peaks);
		for (Object object : selectedPeaks)
		{
			PeakIndex selectedPeak = (PeakIndex) object;
			saved.put(selectedPeak, peaks.getPeakValues(selectedPeak.getClusterIndex(), selectedPeak.getPeakIndex()));
		}
		return saved;
	}

	/** Restore known values of specified selected peaks. */
	private final void restorePeaks(Map peaksOfInterest)
	{
		// Must run on the graphics thread because it edits the compound. Each stored peak is
		// removed, and its saved values are then set at the same cluster and peak index.
		Preconditions.checkNotNull(peaksOfInterest);
		GraphicsThreads.checkGraphicsThread(true);
		final SelectionController selection = context.getCompoundNavigator();
		final PeakCompound peaks = selection.getPeakCompound();
		Preconditions.checkNotNull(peaks);
		// Captured before the edits so it can be put back after the loop.
		SortedSet priorSelection = selection.getSelectedPeaks();
		Set<PeakIndex> selectedPeaks = peaksOfInterest.keySet();
		for (PeakIndex selectedPeak : selectedPeaks)
		{
			peaks.removePeak(selectedPeak);
			peaks.setPeakValues(selectedPeak.getClusterIndex(), selectedPeak.getPeakIndex(), peaksOfInterest.get(selectedPeak));
		}
		// The earlier peak selection is restored.
		selection.setSelectedPeaks(priorSelection);
	}

	/** Construct data and bumps for optimization, optimize deterministically,
	 * and apply results.
	 * @param optimizeDialog Dialog to interact with user.
	 */
	private final void optimizePeaks(DelayDialog optimizeDialog)
	{
		// Grab some objects
		final Latch monitor = optimizeDialog.getMonitor();
		// The monitor is checked at the start of each group and passed to the builder. A trip ends
		// the group loop and, after it, the whole run without a message.
		final SelectionController selection = context.getCompoundNavigator();
		final PeakCompound peaks = selection.getPeakCompound();
		Preconditions.checkNotNull(peaks);
		final OverlayManager overlays = selection.getStack();
		assert (overlays.size() == 1) : "can't optimize peaks with multiple overlays";
		final FourierSpectrum spectrum = overlays.specOf(overlays.sortedIds().first());
		assert (spectrum != null);
		final Set selectedPeaks = selection.getSelectedPeaks();
		List<PeakIndex> orderedPeaks = new ArrayList(selectedPeaks);

		// Snapshot original peaks
		savedPeaks = snapshotPeaks(orderedPeaks);

		// Generate the data in question
		double[] data = computeBaseline(selectedPeaks, monitor);
		// data is the spectrum with nearby unselected peaks subtracted. residual wraps it so it
		// can be evaluated at each peak's point position.
		SampledFunction residual = new SampledFunction(data);

		// Sort peaks
		final SortedSet<PeakRange> ranges = buildRanges(peaks, spectrum, residual, selectedPeaks);

		// Group overlapping ranges
		final List<List<PeakIndex>> bumpGroups = Lists.newArrayList();
		final List<DoubleRange> rangeGroups = Lists.newArrayList();
		// Fills two parallel lists: entry g of bumpGroups holds a group's peaks, and entry g of
		// rangeGroups holds their merged point range.
		groupOverlapping(ranges, bumpGroups, rangeGroups);
		assert (bumpGroups.size() == rangeGroups.size());

		// Set up initial bumps
		List<Bump> sourceBumps = Lists.newArrayList();
		// For each fitted group, these add up the integral over [start, stop] of the original
		// bumps and of the fitted bumps. Their comparison after the loop decides whether the fit
		// is kept.
		double sourceIntegral = 0;
		double optimizeIntegral = 0;
		boolean optimizeFailed = false;

		// Partition the peaks into groups based on overlapping ranges
		final List<Bump> bestBumps = Lists.newArrayList();
		for (int g = 0; g < rangeGroups.size(); ++g)
		{
			// Stops at the first failed group or at a cancel, so later groups are never fitted.
			if (optimizeFailed || monitor.isTripped())
				break;

			DoubleRange range = rangeGroups.get(g);
			List<PeakIndex> bumpIndices = bumpGroups.get(g);
			List<Bump> groupBumps = Lists.newArrayList();
			for (PeakIndex bumpIndex : bumpIndices)
			{
				// The fit starts from the stored center (getPeakMagnitude, converted from ppm to
				// points) and width (getPeakOffset times spanPoint). The starting amplitude is the
				// residual at the center, clipped at zero.
				double center = peaks.getPeakMagnitude(bumpIndex);
				double pts = spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, center);
				double width = peaks.getPeakOffset(bumpIndex) * spectrum.spanPoint();
				double amp = Math.max(0.0, residual.evaluate(pts));
				groupBumps.add(Bump.create(amp, pts, width));

				// The original amplitude used for the integral comparison is the stored scale
				// times widthPoint, not the residual.
				double sw = peaks.getPeakScale(bumpIndex);
				// sourceBumps is never cleared between groups. Each later group's integral
				// includes bumps from earlier groups too.
				amp = spectrum.widthPoint() * sw;
				sourceBumps.add(Bump.create(amp, pts, width));
			}

			// Which part of this region does the spectrum live in? (Truncate range)
			DoubleRange available = new DoubleRange(0, data.length - 1);
			// Groups whose range touches the valid indices 0..length-1 are clamped to them and
			// fitted. Groups wholly outside take the else branch.
			if (range.overlaps((Range) available))
			{
				double begPts = available.clamp(range.getLower());
				double endPts = available.clamp(range.getUpper());
				double begPpm = spectrum.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, endPts); // end points are swapped on purpose
				double endPpm = spectrum.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, begPts); // end points are swapped on purpose
				DoubleRange ppmRange = new DoubleRange(begPpm, endPpm);
				// Example: a clamped range 10.4..25.6 gives start 10 and stop 26, so the integrals
				// cover every point the range touches.
				int start = (int) Math.floor(begPts);
				int stop = (int) Math.ceil(endPts);
				assert (start <= stop);

				// Optimize the group
				ClusterBuilder builder = null;
				sourceIntegral += ClusterBuilder.integrate(data, sourceBumps, start, stop);
				List<Bump> optBumps = null;

				// give this group a proportional segment of the progress
				double segment = (double) bumpIndices.size() / (double) selectedPeaks.size();
				ScaledRatio progress = new ScaledRatio(optimizeDialog.getProgress(), segment);

				optBumps = ClusterBuilder.fit(spectrum, data, ppmRange, groupBumps, monitor, progress);

				// If optimization failed, bail!
				if (optBumps == null)
				{
					// A null result without a cancel is a failure and stops all fitting. After a
					// cancel the group adds nothing, and the loop stops at its next check.
					if (!monitor.isTripped())
					{
						optimizeFailed = true;
						break;
					}
				}
				else
				{
					// Otherwise just add the optimized bumps
					bestBumps.addAll(optBumps);

					// Save the strength of the fit in this range.
					optimizeIntegral += ClusterBuilder.integrate(data, optBumps, start, stop);
				}
			}
			else
			{
				// Zero-amplitude copies keep one bump per peak in bestBumps for groups outside the
				// data. applyPeaks consumes bestBumps through one running index.
				for (Bump original : groupBumps)
				{
					Bump best = Bump.create(0.0, original.center, original.width);
					bestBumps.add(best);
				}
			}
		}
		// Closed here, before any result message is shown. run() closes it again in its finally
		// block.
		optimizeDialog.close();

		// Report catastrophic failure
		boolean improved = !(sourceIntegral < optimizeIntegral);
		// improved is true when the fitted integral does not exceed the original. Example:
		// original 5.0 and fitted 3.2 keep the fit, while original 2.0 and fitted 3.0 reject it; a
		// NaN on either side also counts as improved. A cancel is checked first and ends the run
		// without a message.
		if (monitor.isTripped())
			setSilent(true);
		else if (optimizeFailed || !improved)
		{
			setSilent(true);
			LoggedOptionPane.message(context.getCustomizerFrame(), Messages.optimizePeaksBadOptimizationText$, Messages.optimizePeaksBadOptimizationTitle$, JOptionPane.INFORMATION_MESSAGE);
		}
		else
		{
			// applyPeaks is posted with invokeLater and uses the groups, bumps, compound and
			// spectrum captured here.
			GraphicsThreads.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					applyPeaks(bumpGroups, bestBumps, peaks, spectrum);
					selection.setModified(true);
				}

			});
		}
	}

	/** Group bumps into overlapping groups. */
	private final void groupOverlapping(SortedSet<PeakRange> ranges, List<List<PeakIndex>> bumpGroups, List<DoubleRange> rangeGroups)
	{
		// Group all the bumps by overlapping ranges
		DoubleRange union = null;
		// Walks ranges in the sorted set's order and grows union while each next range overlaps
		// it; the first range that does not overlap starts a new group. Example, visited in this
		// order: [0,10], [8,15], [20,25] give groups {first, second} over [0,15] and {third} over
		// [20,25].
		List<PeakIndex> bumpIndices = Lists.newArrayList();
		for (PeakRange peakRange : ranges)
		{
			DoubleRange range = peakRange.range;
			PeakIndex bumpIndex = peakRange.peak;

			if (union == null)
			{
				union = range;
				bumpIndices.add(bumpIndex);
			}
			else if (union.overlaps((Range) range))
			{
				union = union.unionWith(range);
				bumpIndices.add(bumpIndex);
			}
			else
			{
				rangeGroups.add(union);
				bumpGroups.add(bumpIndices);

				union = range;
				bumpIndices = Lists.newArrayList();
				bumpIndices.add(bumpIndex);
			}
		}
		// Flushes the last open group. union is null only when ranges was empty, in which case
		// both lists stay empty.
		if (union != null)
		{
			rangeGroups.add(union);
			bumpGroups.add(bumpIndices);
		}
	}

	/** Construct data suitable for optimization. */
	private final double[] computeBaseline(Set selectedPeaks, Latch monitor)
	{
		// Must run off the graphics thread. An unselected peak is subtracted only when its profile
		// comes near a selected peak, so each selected peak's surroundings keep only what the
		// other peaks leave unexplained.
		Preconditions.checkNotNull(selectedPeaks);
		GraphicsThreads.checkGraphicsThread(false);

		final SelectionController selection = context.getCompoundNavigator();
		final PeakCompound peaks = selection.getPeakCompound();
		Preconditions.checkNotNull(peaks);
		final OverlayManager overlays = selection.getStack();
		assert (overlays.size() > 0);
		final FourierSpectrum spectrum = overlays.specOf(overlays.sortedIds().first());
		assert (spectrum != null);
		final double[] data = spectrum.getFrequencyData();
		assert (data != null);

		// Is there anything else useful?
		int others = peaks.getTotalPeakCount();
		// others counts the unselected peaks. When it is zero, no subtraction is done.
		others -= selectedPeaks.size();

		// Find the maximum width of all bumps
		double extraWidth = 0;
		// extraWidth becomes the largest selected width in points. Example: widths of 12 and 30
		// points give 30, and that value widens every selected peak's window.
		for (Object object : selectedPeaks)
		{
			PeakIndex index = (PeakIndex) object;
			double width = peaks.getPeakOffset(index);
			extraWidth = Math.max(extraWidth, width * spectrum.spanPoint());
		}
		// defaultLimit is 0.03 ppm expressed in points. Each selected peak's window is the union
		// of the 0.9 profile ranges at floor(pts - defaultLimit) and ceil(pts + defaultLimit),
		// both using extraWidth.
		double defaultLimit = spectrum.convertScaleInverse(FrequencyUnit.PPM, FrequencyUnit.PTS, 0.03);
		Set<DoubleRange> limits = Sets.newHashSet();
		for (Object object1 : selectedPeaks)
		{
			PeakIndex index = (PeakIndex) object1;
			double ppm = peaks.getPeakMagnitude(index);
			double pts = spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, ppm);
			int ptsMin = (int) Math.floor(pts - defaultLimit);
			int ptsMax = (int) Math.ceil(pts + defaultLimit);
			DoubleRange limit = PeakProfile.profileRange(ptsMin, extraWidth, 0.9).unionWith(PeakProfile.profileRange(ptsMax, extraWidth, 0.9));
			limits.add(limit);
		}

		// Construct an adjusted spectrum where "other" bumps are subtracted
		double[] adjusted;
		// With no other peaks, the array from getFrequencyData is returned and no copy is made
		// here. Otherwise a copy is edited, so the returned array is left unchanged.
		if (others == 0)
			adjusted = data;
		else
		{
			adjusted = new double[data.length];
			System.arraycopy(data, 0, adjusted, 0, adjusted.length);
			List<Bump> bumps = Lists.newArrayList();

			final int clusters = peaks.size();
			for (int i = 0; i < clusters; ++i)
			{
				final int npeaks = ((AbstractPeakCompound) peaks).getPeakCount(i);
				for (int j = 0; j < npeaks; ++j)
				{
					// A selected peak is recognised by looking up a new PeakIndex(i, j) in the
					// selection.
					PeakIndex index = new PeakIndex(i, j);

					// skip peaks to be optimized
					if (selectedPeaks.contains(index))
						continue;

					double lambda = peaks.getPeakScale(index);
					double center = peaks.getPeakMagnitude(index);
					double offset = peaks.getPeakOffset(index);
					// Uses the same conversion as elsewhere: amplitude is scale times widthPoint,
					// the center goes from ppm to points, and width is offset times spanPoint. A
					// peak with zero amplitude or zero width adds nothing and is skipped.
					double amp = lambda * spectrum.widthPoint();
					double mu = spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, center);
					double width = offset * spectrum.spanPoint();

					if (amp == 0 || width == 0)
						continue;
					DoubleRange baseRange = PeakProfile.profileRange(mu, width, 0.9);

					// if this profile range touches any bump then add it.
					boolean peakIsNear = false;
					for (Iterator iter = limits.iterator(); iter.hasNext();)
					{
						DoubleRange limit = (DoubleRange) iter.next();
						if (baseRange.overlaps((Range) limit))
						{
							peakIsNear = true;
							break;
						}
					}
					if (peakIsNear)
						bumps.add(Bump.create(amp, mu, width));
				}
			}
			CompositeCurve baseline = new CompositeCurve(bumps.toArray(new Bump[bumps.size()]));
			// On a cancel the subtraction stops partway and leaves the rest unadjusted.
			// optimizePeaks then leaves its group loop at the first check, before any fit.
			for (int k = 0; k < adjusted.length && !monitor.isTripped(); ++k)
				adjusted[k] -= baseline.evaluate(k);
		}
		return adjusted;
	}

	/** Build peak ranges. */
	private final SortedSet<PeakRange> buildRanges(PeakCompound peaks, FourierSpectrum spectrum, SampledFunction residual, Set selectedPeaks)
	{
		// Recomputes extraWidth as computeBaseline does: the largest selected width in points.
		double extraWidth = 0;
		for (Object object : selectedPeaks)
		{
			PeakIndex index = (PeakIndex) object;
			double width = peaks.getPeakOffset(index);
			extraWidth = Math.max(extraWidth, width * spectrum.spanPoint());
		}
		final SortedSet<PeakRange> ranges = Sets.newTreeSet();
		for (Object peak : selectedPeaks)
		{
			PeakIndex index = (PeakIndex) peak;
			double center = peaks.getPeakMagnitude(index);
			double pts = spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, center);
			double value = residual.evaluate(pts);
			// Each peak gets at least a 4-point range around its center. If the residual there is
			// positive and the 0.9 profile using extraWidth is longer, the profile is used.
			// Example: center 500 with residual 0 gives [498, 502]; with a positive residual and
			// profile [480, 520], the profile is used.
			DoubleRange pointRange = (new DoubleRange(pts - 2, pts + 2));
			if (value > 0)
			{
				DoubleRange profileRange = PeakProfile.profileRange(pts, extraWidth, 0.9);
				if (profileRange.length() > pointRange.length())
					pointRange = profileRange;
			}
			PeakRange r = new PeakRange(pointRange, index);
			ranges.add(r);
		}

		// This holds because PeakRange breaks ties by cluster and peak index, so two different
		// peaks never compare equal in the TreeSet.
		assert (ranges.size() == selectedPeaks.size()) : "Less ranges than peaks?";
		return ranges;
	}

	/** Update the actual compound with the optimized bumps. */
	private final void applyPeaks(List bumpGroups, List optimizedBumps, PeakCompound peaks, FourierSpectrum spectrum)
	{
		// Runs on the graphics thread. originalIndex pairs each peak, taken group by group and
		// member by member, with the next bump in optimizedBumps.
		GraphicsThreads.checkGraphicsThread(true);
		int originalIndex = 0;
		SortedSet<Integer> expandClusters = Sets.newTreeSet();
		for (int g = 0; g < bumpGroups.size(); ++g)
		{
			List bumpIndices = (List) bumpGroups.get(g);
			for (int p = 0; p < bumpIndices.size(); ++p)
			{
				PeakIndex bumpIndex = (PeakIndex) bumpIndices.get(p);
				expandClusters.add(bumpIndex.getClusterIndex());

				Bump optimizedBump = (Bump) optimizedBumps.get(originalIndex);
				++originalIndex;

				// fix us up
				double lambda = optimizedBump.amplitude / spectrum.widthPoint();
				double ppm = spectrum.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, optimizedBump.center);
				double offset = optimizedBump.width / spectrum.spanPoint();
				final Expression cf = Expression.parse(Double.toString(ppm));
				final Expression wf = SpectrumHelper.buildCombinedExpression(spectrum, lambda, offset);
				final Expression af = SpectrumHelper.buildRegenExpression(spectrum, offset);
				peaks.setPeakPosition(bumpIndex, wf);
				peaks.setPeakHeight(bumpIndex, cf);
				peaks.setPeakWidth(bumpIndex, af);
			}
		}
		assert (originalIndex == optimizedBumps.size());

		// Expand clusters if necessary
		for (Object expandCluster : expandClusters)
		{
			// When a touched cluster's midpoint lies outside rangeAt, the floor or ceiling moves
			// to the midpoint. Example: range 2.0..3.0 with midpoint 3.4 sets the ceiling to 3.4;
			// a midpoint inside the range changes nothing.
			int i = (Integer) expandCluster;
			DoubleRange range = peaks.rangeAt(i);
			double cmid = peaks.midpoint(i);
			if (cmid < range.getLower())
			{
				final Expression ce = Expression.parse(Double.toString(cmid));
				peaks.setClusterFloor(i, ce);
			}
			if (cmid > range.getUpper())
			{
				final Expression cf = Expression.parse(Double.toString(cmid));
				peaks.setClusterCeiling(i, cf);
			}
		}
	}

	//Helper pairing a range with the identifier of its peak.
	private static class PeakRange implements Comparable
	{
		//Required attributes.
		final DoubleRange range;
		final PeakIndex peak;

		/**
		 * Both parts are required, and a null range or a null peak throws
		 * IllegalArgumentException.
		 */
		PeakRange(DoubleRange range2, PeakIndex peak2)
		{
			if (range2 == null || peak2 == null)
				throw new IllegalArgumentException();
			//Required attributes.
			range = range2;
			peak = peak2;
		}

		public int compareWith(PeakRange r)
		{
			// Orders by range first. Ties fall back to descending cluster index, then descending
			// peak index, because the other object's index comes first in each subtraction.
			int result = range.compareRange(r.range);
			if (result == 0)
				result = r.peak.getClusterIndex() - peak.getClusterIndex();
			if (result == 0)
				result = r.peak.getPeakIndex() - peak.getPeakIndex();
			return result;
		}

		@Override
		public int compareTo(Object obj)
		{
			// The cast throws ClassCastException for anything other than a PeakRange; the TreeSet
			// in buildRanges holds only PeakRange objects.
			return compareWith((PeakRange) obj);
		}
	}

	public static class OptimizePeaksCommand extends DelegatingAction
	{
		/** Constructor.
		 * @param delegate Listener that performs the action.
		 */
		public OptimizePeaksCommand(ActionListener delegate)
		{
			// Sets the menu text, action command key, accelerator from the message hot key and
			// icon path, then calls applyPending once all four are assigned.
			super(delegate);
			name = Messages.optimizePeaksActionName$;
			actionCommandKey = "optimize-peaks-command";
			acceleratorKey = GuiUtils.getKeyStroke(Messages.optimizePeaksActionHotKey$);
			iconName = "/graphics/icons/customizer/24x24/optimize.peaks.png";
			applyPending();
		}
	}
}
