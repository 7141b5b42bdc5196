package bratenia.ccma.csi.ui;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.spectrum.CalibrationPeak;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.ui.handles.KeyNudge;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.LabelStyle;
import bratenia.ccma.a.b.panel.LegendAction;
import bratenia.ccma.a.b.panel.LegendPanel;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorLegendPanel;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.g.commands.csi.ChangeCsiCommand;
import bratenia.ccma.modulet.Modulet;
import bratenia.ccma.modulet.ModuletControls;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.text.NumberFormat;
import java.util.Set;

import javax.swing.KeyStroke;

public class CsiModule extends Modulet
{
	/** Convenience for formatting numbers for the panel */
	private final NumberFormat numberFormat = ParameterRanges.ppmReferenceSpinnerLow.createFormat();
	/** Panel of the tool */
	private final CsiCalibrationPanel labelProvider;
	/** Provider for the Calibration Plot */
	private CsiDragTool dragTool;
	/** Provider for the line plots */
	private CursorLineTool csiGraphics;
	/** Highlighted line layer */
	private CsiHighlightLayer lineTool;
	/** Range layer */
	private RangeLayer rangeTool;
	/** Index in the list of entries for the line */
	private int legendLineIndex = -1;
	/** Saved state */
	private CalibrationPeak savedPeak;

	/**
	 * Create a new tool
	 */
	public CsiModule(Processor interaction)
	{
		// The target is set twice from the spectrum's current calibration peak. savedPeak holds
		// that same value so that cancel or accept can put it back.
		super(interaction, interaction.getProcessorState().getSpectrum().getCalibPeak(),
				ProcessorMessages.moduletCSIModelName$);

		savedPeak = interaction.getProcessorState().getSpectrum().getCalibPeak();

		setTarget(savedPeak);

		labelProvider = new CsiCalibrationPanel(this);
		dragTool = new CsiDragTool(this);
		csiGraphics = new CursorLineTool(this);
		lineTool = new CsiHighlightLayer(this);
		rangeTool = new RangeLayer(this);

		// The return value is ignored here, because right after construction the target equals the
		// saved state.
		isTargetChanged();
	}

	/**
	 * Clean up the panel and layers before resetting the state
	 */
	@Override
	protected void resetState()
	{
		labelProvider.release();

		// lineTool only releases its listeners, while the other layers are disposed.
		dragTool.dispose();
		csiGraphics.dispose();
		lineTool.release();
		rangeTool.dispose();

		super.resetState();
	}

	/**
	 * Hook to create all layers that the tool needs
	 */
	@Override
	protected Set createLayers()
	{
		Set retval = Sets.newHashSet();

		retval.add(dragTool);
		retval.add(csiGraphics);
		retval.add(lineTool);
		retval.add(rangeTool);

		return retval;
	}

	/**
	 * Hook to create a panel associated w/ the tool
	 */
	@Override
	protected ModuletControls createPanel()
	{
		return labelProvider;
	}

	/**
	 * Allow the data changes to propagate to the command
	 */
	@Override
	protected void onAccept(String reason)
	{
		// clearSavedState writes the saved peak back to the spectrum and drops it. Because
		// savedPeak is then null, isTargetChanged returns true for any non-null target, so the
		// command is queued.
		clearSavedState();
		CalibrationPeak calib_data = (CalibrationPeak) getTarget();

		super.onAccept(calib_data.describe());
		if (isTargetChanged())
		{
			// The accepted peak is applied through ChangeCsiCommand instead of the direct edit of
			// the spectrum.
			setPendingAction(new ChangeCsiCommand(getHost(), calib_data));
		}
	}

	/**
	 * Revert the data changes
	 */
	@Override
	protected void onCancel()
	{
		clearSavedState();
		super.onCancel();
	}

	@Override
	protected void onInstall()
	{
		super.onInstall();

		KeyNudge.install(getHost(), getHost().getProcessorPipeline(), new KeyNudge.Factory()
		{
			@Override
			public KeyNudge create(GraphViewBase view, KeyStroke nudgeKey)
			{
				return new NudgeTool(CsiModule.this, nudgeKey);
			}
		});

		ProcessorLegendPanel legend = getHost().getProcessorLegendPanel();
		LabelStyle lineText = new LabelStyle(ProcessorMessages.legendCSILineLabelText$, "", true, true, false,
				"processor.color.csi");

		legendLineIndex = legend.addEntry(lineText, ProcessorLegendPanel.legendSeries);
		legend.addEntryActions(legendLineIndex, new LegendAction[] { new LegendPanel.ColorAction(legend,
				legendLineIndex) });

		dragTool.bind(legend, legendLineIndex);

		getHost().getProcessorState().setSubtrahendIndex(legendLineIndex);

		updateLegend();
	}

	/**
	 * Tool has been uninstalled. Restore the Legend.
	 */
	@Override
	protected void onUninstall()
	{
		clearSavedState();
		dragTool.stop();

		// -99999 is passed so that no line stays selected once the tool is uninstalled.
		getHost().getProcessorState().setSubtrahendIndex(-99999);
		getHost().getProcessorLegendPanel().removeEntry(legendLineIndex);
		// Passing a null factory to install removes the nudge handler installed in onInstall.
		KeyNudge.install(getHost(), getHost().getProcessorPipeline(), null);

		super.onUninstall();
	}

	@Override
	protected Iterable getZoomTargets()
	{
		CalibrationPeak calib_data = (CalibrationPeak) getTarget();
		// When the nucleus is enabled the calibration position is not a zoom target
		Iterable answer = calib_data.getNucleus().isEnabled() ? null : ImmutableList.of(calib_data.getPosition());

		return answer;
	}

	/**
	 * Whether the current target differs from the saved calibration peak state
	 */
	protected boolean isTargetChanged()
	{
		return !((CalibrationPeak) getTarget()).equals(savedPeak);
	}

	/** Internal routine to restore and clear the saved calibration peak state */
	private void clearSavedState()
	{
		// A null state means it was already restored, so repeated accept, cancel or uninstall
		// calls write the spectrum only once.
		if (savedPeak != null)
		{
			FourierSpectrum fs = getHost().getProcessorState().getSpectrum();
			if (fs != null)
			{
				fs.setCalibPeak(savedPeak);
			}
			savedPeak = null;
		}
	}

	/** Ensure the legend is up to date */
	private void updateLegend()
	{
		ProcessorLegendPanel legend = getHost().getProcessorLegendPanel();
		EntryRegistry legendState = legend.getLegendState();

		// The legend is only updated after onInstall has added the entry.
		if (legendState.containsEntry(legendLineIndex))
		{
			final String lineEntryTemplate = ProcessorMessages.legendCSILineDescText$;

			String concentration = numberFormat.format(((CalibrationPeak) getTarget()).getConcentration().getValue());
			String locX = ((CalibrationPeak) getTarget()).getNucleus().getLabel();
			String tmp = ProcessorMessages.printf(lineEntryTemplate, concentration, locX);

			legendState.setEntryDescription(legendLineIndex, tmp);

			// If enabled don't show this data
			boolean enabled = ((CalibrationPeak) getTarget()).getNucleus().isEnabled();
			// The CSI line entry and the spectrum entry are both disabled while the nucleus is
			// enabled, which matches the drag layer hiding itself in the same state.
			legendState.setEntryEnabled(legendLineIndex, !enabled);
			legendState.setEntryEnabled(legend.getSpectrumSeriesId(), !enabled);
		}
	}

	/**
	 * Hook for when panel changes its internal target
	 */
	@Override
	protected void onTargetChanged()
	{
		labelProvider.initControls();
		dragTool.flushModel();
		csiGraphics.repaintLine();

		lineTool.rebuildShapes();
		rangeTool.addListeners();

		updateLegend();
		// Every target change is written straight to the live spectrum; clearSavedState later
		// overwrites it with the saved peak.
		getHost().getProcessorState().getSpectrum().setCalibPeak((CalibrationPeak) getTarget());

		autoZoomToSelection();
	}
}
