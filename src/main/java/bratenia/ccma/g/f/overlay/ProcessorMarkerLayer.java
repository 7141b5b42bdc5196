/*
 * A plot layer that draws markers for three pH indicators. For each indicator it draws a vertical
 * line at every absorbance position predicted for the model's current pH, plus a faint band
 * covering the positions at pH minus and plus the tolerance. The indicators and their colours are
 * kept in two parallel lists, and a map gives each colour a 15% opacity version used for the
 * bands. Listeners repaint the view when the graph closes or changes range, and when the "ph" or
 * "ph_uncertain" setting changes; dispose removes them. Each ppm position is converted to a point
 * index through the spectrum, then to a screen x.
 */
package bratenia.ccma.g.f.overlay;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.PHIndicator;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.effect.EffectTab;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.ListenerRegistry;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.render.base.PlotComponentBase;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.util.ImageUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.List;
import java.util.Map;

final class ProcessorMarkerLayer extends PlotComponentBase {

	private static final Stroke STROKE = new BasicStroke(1.2f);

	private final PhModel model;

	/**
	 * Parallel to colors: the entry at index i in each list belongs to the same series.
	 */
	private final List peaks = Lists.newLinkedList();
	private final List colors = Lists.newLinkedList();

	/**
	 * Keyed by base series colour; the value is the translucent colour for that series' band.
	 */
	private final Map lighterColors = Maps.newHashMap();

	private GraphViewListener modelListener;
	private AcquisitionSettings.Listener propertyListener;

	public ProcessorMarkerLayer(PhModel model) {
		super(model.getHost());
		this.model = model;
		setLayer(40);

		Color imidazoleColor = Prefs.getColor("processor.color.imidazole");
		addSeries(PHIndicator.FIRST, imidazoleColor);

		Color creatinineColor = Prefs.getColor("processor.color.creatinine");
		addSeries(PHIndicator.SECOND, creatinineColor);

		Color dftmpColor = Prefs.getColor("processor.color.dftmp");
		addSeries(PHIndicator.SIMPLE, dftmpColor);

		installListeners();
	}

	private void installListeners() {
		ListenerRegistry reg = model.getHost().getProcessorState().getSettingsRegistry();
		modelListener = new EmptyGraphListener() {

			@Override
			public void onClose() {
				getDataSet().repaint();
			}

			@Override
			public void onRangeChanged(ViewBox vb) {
				getDataSet().repaint();
			}
		};
		getDataSet().addListener(modelListener);
		propertyListener = new AcquisitionSettings.Listener() {
			@Override
			public void onSettingChanged(AcquisitionSettings src, String key) {
				// Both keys trigger the same repaint, because paint reads the pH and tolerance on
				// every pass.
				if (key.equals("ph")) {
					getDataSet().repaint();
				} else if (key.equals("ph_uncertain")) {
					getDataSet().repaint();
				}
			}
		};
		reg.addListener(propertyListener, "ph");
		reg.addListener(propertyListener, "ph_uncertain");
	}

	private void uninstallListeners() {
		ListenerRegistry reg = model.getHost().getProcessorState().getSettingsRegistry();
		getDataSet().removeListener(modelListener);
		reg.removeListener(propertyListener, null);
	}

	public void dispose() {
		uninstallListeners();
	}

	void repaintLayer() {
		getDataSet().repaint();
	}

	Collection<PHIndicator> getSeries() {
		// A copy, so callers cannot change the list that paint walks.
		return ImmutableList.copyOf(peaks);
	}

	@Override
	public Shape getShape() {
		return EMPTY_BOUNDS;
	}

	@Override
	public void paint(final Graphics2D graphics) {
		int size = peaks.size();
		assert colors.size() == size;
		SpectrumView dataSet = getDataSet();
		Rectangle rect = dataSet.getPlotBounds();
		FourierSpectrum proc = model.getHost().getProcessorState().getSpectrum();

		final double tolerance = ((PhModel.PhSetting) model.getTarget()).getTolerance();
		final PHValue ph = ((PhModel.PhSetting) model.getTarget()).getPh();
		// For example, pH 7.0 with tolerance 0.2 gives 6.8 and 7.2, and each is turned into its
		// own absorbance positions.
		final PHValue min = new PHValue(ph.getValue() - tolerance);
		final PHValue max = new PHValue(ph.getValue() + tolerance);

		graphics.setStroke(STROKE);
		for (int i = 0; i < size; i++) {
			final PHIndicator peak = (PHIndicator) peaks.get(i);
			final double[] pos = peak.toAbsorbances(ph);
			final double[] minPos = peak.toAbsorbances(min);
			final double[] maxPos = peak.toAbsorbances(max);
			// An indicator may yield no positions for this pH, and then nothing is drawn for it;
			// minPos and maxPos are indexed by the same j as pos.
			if (pos != null) {
				for (int j = 0; j < pos.length; j++) {
					final double x = toScreenX(dataSet, proc, pos[j]);
					final double xMinError = toScreenX(dataSet, proc, minPos[j]);
					final double xMaxError = toScreenX(dataSet, proc, maxPos[j]);

					// draw center line
					graphics.setColor((Color) colors.get(i));
					// The centre line runs the full height of the plot area.
					graphics.draw(new Line2D.Double(x, rect.y, x, rect.y +
						rect.height));

					// draw error bars here
					graphics.setColor((Color) lighterColors.get(colors.get(i)));
					// The band is filled between the screen x of the lower-pH and upper-pH
					// positions, whichever is leftmost, across the full plot height.
					graphics.fill(new Rectangle2D.Double(Math.min(xMinError, xMaxError), rect.y,
						Math.abs(xMaxError - xMinError), rect.height));
				}
			}
		}
	}

	@Override
	public boolean isVisible() {
		// Visible only while the processor state holds a spectrum
		EffectTab tab = model.getHost().getProcessorState();
		return super.isVisible() && (tab.getSpectrum() != null);
	}

	private void addSeries(PHIndicator indicator, Color color) {
		// Duplicate indicators or colours are rejected, so each colour maps to exactly one series
		// and one lighterColors entry.
		if (indicator == null || color == null ||
			peaks.contains(indicator) || colors.contains(color))
			throw new IllegalArgumentException();

		assert peaks.size() == colors.size();

		peaks.add(indicator);
		colors.add(color);

		if (((Color) lighterColors.get(color)) == null) {
			// Bands are drawn at 15% opacity so the centre line stays visible through them.
			Color muted = ImageUtils.withOpacity(color, 0.15f);
			lighterColors.put(color, muted);
		}
	}

	private double toScreenX(SpectrumView dataSet, FourierSpectrum proc, double ppm) {
		// The ppm value is first turned into a point index on the spectrum's scale, and the
		// variable is reused for that index before it is mapped to a screen x.
		ppm = proc.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, ppm);
		return dataSet.dataToScreenValue(ppm, true);
	}
}
