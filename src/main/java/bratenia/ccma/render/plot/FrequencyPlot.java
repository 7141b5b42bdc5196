/*
 * Plots the spectrum's frequency data. A single SampledFunction serves as the sampler for every
 * path rebuild. Its samples are reloaded from the chart settings' spectrum whenever the chart
 * reports a "spctrum" change or the listener registry reports "freqdata". Each reload marks the
 * inherited cached path stale through refreshData, and the listener that caused it then repaints
 * the canvas. The plot counts as visible only while a spectrum is set.
 */
package bratenia.ccma.render.plot;

import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.ListenerRegistry;
import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.workload.curve.SampledFunction;
import bratenia.util.range.DoubleRange;

public class FrequencyPlot extends AbstractSpectrumPlot {

	//--------------------------------- FIELDS -------------------------------------------

	private final GraphViewBase model;
	/**
	 * The sampler is created empty and filled by updateSamples. createSampler returns this same
	 * instance for any range, so the range argument has no effect here.
	 */
	private final SampledFunction sampler = new SampledFunction(null);
	private StateListener spectrumListener;
	private AcquisitionSettings.Listener freqListener;

	//--------------------------------- CONSTRUCTORS -------------------------------------

	public FrequencyPlot(final GraphViewBase model) {
		super(model);
		this.model = model;
		// Listeners are registered before the first load so that later changes are picked up.
		// updateSamples then loads the current spectrum's data, or null when there is no spectrum.
		registerListeners();
		updateSamples();
	}//end FrequencyPlot()

	//--------------------------------- INHERITED METHODS --------------------------------

	@Override
	public void dispose() {
		unregisterListeners();
		super.dispose();
	}//end dispose()

	@Override
	public boolean isVisible() {
		// With no spectrum there is nothing to draw, so the plot reports itself as not visible
		// even while it is shown.
		return super.isVisible() && (model.getChartSettings().getSpectrum() != null);
	}//end isVisible()

	@Override
	public Curve createSampler(final DoubleRange range) {
		assert(sampler != null);
		return sampler;
	}//end createSampler()

	//--------------------------------- PRIVATE/PACKAGE METHODS --------------------------

	private void registerListeners() {
		// Removing first means a repeated registration cannot leave an older pair of listeners
		// attached next to the new ones.
		unregisterListeners();
		final GraphSettings chart = model.getChartSettings();
		final ListenerRegistry registry = chart.getListenerRegistry();
		spectrumListener = new StateListener() {
			@Override
			public void onStateChanged(final ObservableState state, final String property) {
				if (property.equals("spctrum")) {
					updateSamples();
					getCanvas().repaint();
				}//end if
			}//end onStateChanged()
		};//end new StateListener()
		chart.addPropertyListener(spectrumListener, "spctrum");
		freqListener = new AcquisitionSettings.Listener() {
			@Override
			public void onSettingChanged(final AcquisitionSettings settings, final String property) {
				if ("freqdata".equals(property)) {
					updateSamples();
					getCanvas().repaint();
				}//end if
			}//end onSettingChanged()
		};//end new Listener()
		registry.addListener(freqListener, "freqdata");
	}//end registerListeners()

	private void unregisterListeners() {
		final GraphSettings chart = model.getChartSettings();
		final ListenerRegistry registry = chart.getListenerRegistry();
		chart.removeListener(spectrumListener);
		registry.removeListener(freqListener, null);
	}//end unregisterListeners()

	/**
	 * When there is no spectrum the sampler is given null samples. refreshData then sets the
	 * inherited range, so the next createPath rebuilds the path from whatever samples are now
	 * held.
	 */
	private void updateSamples() {
		final FourierSpectrum spectrum = model.getChartSettings().getSpectrum();
		double[] samples = null;
		if (spectrum != null) {
			samples = spectrum.getFrequencyData();
		}//end if
		sampler.setSamples(samples);
		refreshData();
	}//end updateSamples()

}//end FrequencyPlot
