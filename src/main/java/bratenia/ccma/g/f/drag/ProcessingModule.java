/*
 * Coordinates the editing of one satellite correction term: it chooses the starting term, builds
 * the overlays and the parameter panel on the graphics thread, and gives them to the
 * PreviewModulet base as layers and controls. An index of zero or more edits the existing effect
 * at that position in the spectrum's effect list, and a negative index starts from a term created
 * from the spectrum. Each target change runs onTargetChanged, which refreshes the panel and all
 * four overlays. Accepting queues a command that adds the term at the stored index, and install
 * and uninstall attach and detach key nudging and a legend entry.
 */
package bratenia.ccma.g.f.drag;

import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.ui.handles.KeyNudge;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.shimcorrection.ShimCorrectionFactory;
import bratenia.ccma.effects.SatelliteCorrectionTerm;
import bratenia.ccma.canvas.interaction.ItemFilter;
import bratenia.ccma.a.b.panel.LabelStyle;
import bratenia.ccma.a.b.panel.LegendAction;
import bratenia.ccma.a.b.panel.LegendPanel.ColorAction;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorLegendPanel;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.g.commands.effect.AddRdEffectCommand;
import bratenia.ccma.modulet.ModuletControls;
import bratenia.ccma.modulet.PreviewModulet;
import bratenia.util.command.GraphicsResultTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import javax.swing.KeyStroke;

/** Interacts with a SatelliteCorrectionTerm by modifying it and updating the UI **/
public final class ProcessingModule extends PreviewModulet {
	private final Processor host;
	private int index;

	private final RangeOverlay handler;
	private final MarkerOverlay markers;
	private final ToolOverlay toolOverlay;
	private final ProcessingToolsHighlight satelliteTool;
	private final ConfigPanel panel;

	/**
	 * Legend entry id, assigned in onInstall and removed in onUninstall; it stays -1 until the
	 * module is installed.
	 */
	private int lineId = -1;

	/**
	 * Creates and initializes the drawing objects.
	 *
	 * @param host Parent processing tab
	 */
	public ProcessingModule(Processor host,
							int indx) {
		super(host, new SatelliteCorrectionTerm(), ProcessorMessages.moduletShimCorModelName$, indx);
		Preconditions.checkNotNull(host);
		final FourierSpectrum spectrum = host.getProcessorState().getSpectrum();
		Preconditions.checkNotNull(spectrum);
		this.host = host;
		this.index = indx;
		SatelliteCorrectionTerm model;
		if (index >= 0) {
			model = (SatelliteCorrectionTerm) spectrum.getEffects().get(indx);
		} else {
			// Initialize target values
			model = ShimCorrectionFactory.create(spectrum, false);
		}
		// Swing components are built on the graphics thread and returned in an array whose order
		// the casts below rely on. They are built while the target is still the default term given
		// to the base constructor, and setTarget then installs the chosen term.
		Object[] components = (Object[]) new GraphicsResultTask() {
			public Object[] createComponents() {
				return new Object[]{
				new ToolOverlay(ProcessingModule.this),
				new ConfigPanel(ProcessingModule.this, spectrum),
				new RangeOverlay(ProcessingModule.this),
				new ProcessingToolsHighlight(ProcessingModule.this),
				new MarkerOverlay(ProcessingModule.this)
				};
			}
			@Override
			public Object compute() {
				return createComponents();
			}
		}.computeOnGraphicsThread();
		this.toolOverlay = (ToolOverlay) components[0];
		this.panel = (ConfigPanel) components[1];
		this.handler = (RangeOverlay) components[2];
		this.satelliteTool = (ProcessingToolsHighlight) components[3];
		this.markers = (MarkerOverlay) components[4];
		setTarget(model);
	}
	/**
	 * Releases the drawing objects and the panel.
	 */
	@Override
	protected void resetState() {
		toolOverlay.dispose();
		panel.release();
		handler.release();
		satelliteTool.dispose();
		markers.dispose();
		// The panel and each overlay remove their own listeners before the base state is reset.
		super.resetState();
	}

	@Override
	protected Set createLayers() {
		HashSet result = Sets.newHashSet();
		result.add(toolOverlay);
		result.add(handler);
		result.add(satelliteTool);
		result.add(markers);
		return result;
	}

	@Override
	protected ModuletControls createPanel() {
		return panel;
	}

	@Override
	protected ItemFilter createOverlay() {
		return null;
	}

	/**
	 * Called when the module is accepted.
	 *
	 * @param commandName {@inheritDoc}.
	 */
	@Override
	protected void onAccept(String commandName) {
		SatelliteCorrectionTerm model = (SatelliteCorrectionTerm) getTarget();
		// The model's own description replaces the command name passed in.
		super.onAccept(model.describe());
		setPendingAction(new AddRdEffectCommand(host, model, index));
	}

	@Override
	protected void onInstall() {
		super.onInstall();
		// Key nudges on the pipeline view are routed to KeyNudgeAction for this module.
		KeyNudge.install(host, host.getProcessorPipeline(), new KeyNudge.Factory() {
			@Override
			public KeyNudge create(GraphViewBase view, KeyStroke stroke) {
				return new KeyNudgeAction(ProcessingModule.this, stroke);
			}
		});

		ProcessorLegendPanel handler = getHost().getProcessorLegendPanel();
		lineId = handler.addEntry(new LabelStyle(
				ProcessorMessages.legendSCLineLabelText$,
				ProcessorMessages.legendSCLineDescText$,
				true, true, false, "processor.color.processingtools"),
				ProcessorLegendPanel.legendSeries);
		handler.addEntryActions(lineId, new LegendAction[]{ new ColorAction(handler, lineId) });

		// The tool overlay and the processor state are both tied to the new legend entry id.
		toolOverlay.bind(handler, lineId);
		getHost().getProcessorState().setSubtrahendIndex(lineId);
	}

	@Override
	protected void onUninstall() {
		// Reverses onInstall: it stops the tool overlay, resets the subtrahend index, removes the
		// legend entry and installs a null nudge factory.
		toolOverlay.stop();
		getHost().getProcessorState().setSubtrahendIndex(-99999);
		getHost().getProcessorLegendPanel().removeEntry(lineId);
		KeyNudge.install(host, host.getProcessorPipeline(), null);
		super.onUninstall();
	}

	@Override
	protected Iterable getZoomTargets() {
		// Zoom centers on the term's position alone.
		return ImmutableList.of(((SatelliteCorrectionTerm) getTarget()).getPosition());
	}

	@Override
	protected void onTargetChanged() {
		// Refreshes the panel and all four overlays in one place, so they always follow the same
		// model.
		panel.updateFromTarget();
		toolOverlay.markDirty();
		handler.markDirty();
		satelliteTool.rebuildShapes();
		markers.onModelChanged();
		host.getProcessorPipeline().setEnabled(false);
	}
}
