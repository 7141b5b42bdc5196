/*
 * Reads and writes the spectrum entries of a .cnx zip archive. readSpectrum builds a SpectrumInfo
 * over this source, registers it as a listener and returns its spectrum. close resets and forgets
 * every registered listener, so whatever a read holds lives only as long as the source.
 * writeSpectrum is static and needs no source: it writes spectrum.stat as XML (scalar settings,
 * calibration peak, then each effect of the history) and then the FID data to fid.dat.
 */
package bratenia.ccma.analysis;

import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.desktop.FidTransforms;
import bratenia.ccma.effects.BaselineCorrection;
import bratenia.ccma.effects.Effect;
import bratenia.ccma.effects.LineBroadening;
import bratenia.ccma.effects.Phasing;
import bratenia.ccma.effects.RegionDeletion;
import bratenia.ccma.effects.ReverseSpectrum;
import bratenia.ccma.effects.SatelliteCorrectionTerm;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.ccma.spectrum.CalibrationPeak;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.util.output.XmlWriter;
import bratenia.util.output.ZipArchive;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The spectrum part of an open .cnx archive: the acquisition settings, calibration and effect
 * history in "spectrum.stat", the FID in "fid.dat". Reading goes through {@link SpectrumInfo};
 * {@link #writeSpectrum} writes the same entries. Closing the source drops the temporary data of
 * what was read from it.
 */
public final class AnalysisSource implements AutoCloseable {
	/** Something read from a source that holds data until the source is closed. */
	interface SourceListener {
		/**
		 * Drops whatever the listener holds from its read; close calls it once for each
		 * registration.
		 */
		void reset();
	}

	/**
	 * Package-visible entry names; writeSpectrum writes the stats entry under this name first and
	 * the FID entry second.
	 */
	static final String STATS_ENTRY = "spectrum.stat";
	static final String FID_ENTRY = "fid.dat";

	private final ZipArchive archive;
	/**
	 * Every SpectrumInfo made by readSpectrum, in call order; close empties it.
	 */
	private final List<SourceListener> listeners = new ArrayList<>();

	public AnalysisSource(ZipArchive archive) {
		// A null archive fails here with NullPointerException, not at the first read.
		Preconditions.checkNotNull(archive);
		this.archive = archive;
	}

	ZipArchive getArchive() {
		return archive;
	}

	/**
	 * Reads the spectrum; must not run on the graphics thread.
	 *
	 * @return the spectrum with its FID, or null if the FID could not be read
	 * @throws IOException if the archive holds no readable spectrum.stat
	 */
	public FourierSpectrum readSpectrum() throws IOException {
		SpectrumInfo info = new SpectrumInfo(this);
		// Registered before getSpectrum runs, so close still resets it if getSpectrum throws; if
		// the SpectrumInfo constructor throws, nothing is registered.
		listeners.add(info);
		return info.getSpectrum();
	}

	@Override
	public void close() {
		for (SourceListener l : listeners) {
			l.reset();
		}
		// Clearing after the resets means a second close resets nothing, and a readSpectrum after
		// close starts a fresh registration.
		listeners.clear();
	}

	/**
	 * Writes the spectrum.stat and fid.dat entries of the given spectrum to the archive.
	 */
	public static void writeSpectrum(ZipOutputStream zip, FourierSpectrum spectrum) throws IOException {
		Preconditions.checkNotNull(zip);
		Preconditions.checkNotNull(spectrum);
		// The stats entry comes first; out.finish runs while the entry is still open, so what it
		// emits belongs to spectrum.stat and not to fid.dat.
		zip.putNextEntry(new ZipEntry(STATS_ENTRY));
		XmlWriter out = XmlWriter.create(zip);
		writeStats(out, spectrum);
		out.finish();
		zip.closeEntry();

		zip.putNextEntry(new ZipEntry(FID_ENTRY));
		// The entry is closed even when writeFid reports failure; the IOException is thrown only
		// after that, so the archive ends with a closed fid.dat entry.
		boolean written = FidTransforms.writeFid(zip, spectrum.getReadoutFid().copySamples());
		zip.closeEntry();
		if (!written) {
			throw new IOException("can't write FID data");
		}
	}

	/** Writes the elements that SpectrumInfo's stat handler reads. */
	private static void writeStats(XmlWriter out, AcquisitionSettings s) {
		// A FourierSpectrum is passed here as its AcquisitionSettings; elements follow a fixed
		// order: scalar settings, calibration, then effect history.
		out.startTag("spectrumStats");
		out.writeElement("comment", null, s.getComment());
		out.writeElement("numberOfPoints", null, Integer.toString(s.getNumPoints()));
		out.writeElement("pulseSequence", null, s.getPulseSeq());
		out.writeElement("numberOfTransients", null, Integer.toString(s.getNumTrans()));
		out.writeElement("temperatureKelvin", null, Double.toString(s.getTemp()));
		out.writeElement("firstDelay", null, Double.toString(s.getFirstDelay()));
		out.writeElement("spectralWidth", null, Double.toString(s.getSpecWidth()));
		out.writeElement("spectrometerFrequency", null, Double.toString(s.getSpecFreq()));
		// Written only for a positive time; 0 or below leaves the element out. For example,
		// 86400000 ms is written as 1970-01-02T00:00:00Z.
		if (s.getAcqDate() > 0) {
			out.writeElement("productionDate", null, Instant.ofEpochMilli(s.getAcqDate()).toString());
		}
		out.writeElement("ph", null, Double.toString(s.getPhase().getValue()));

		// The calibration peak's nucleus goes into a nested referenceCSI marked with format
		// version 1, with its expressions as infix text; the peak's own numbers follow it.
		CalibrationPeak peak = s.getCalibPeak();
		CsiExpression csi = peak.getNucleus();
		out.startTag("chemicalShiftIndicator");
		out.startTag("referenceCSI");
		out.writeElement("refVersion", null, "1");
		out.writeElement("refName", null, csi.getName());
		out.writeElement("definingConcMM", null, Double.toString(csi.getUnit().getValue()));
		out.writeElement("mainLocationPpm", null, csi.getPhExpression().getInfix());
		out.writeElement("mainHeightSi", null, csi.getFreqCorrectionExpression().getInfix());
		out.writeElement("mainWidthSw", null, csi.getPhFreqExpression().getInfix());
		out.endTag("referenceCSI");
		out.writeElement("pixelLocation", null, Double.toString(peak.getPosition()));
		out.writeElement("height", null, Double.toString(peak.getTolerance()));
		out.writeElement("width", null, Double.toString(peak.getLinewidth()));
		out.writeElement("concentrationMMol", null, Double.toString(peak.getConcentration().getValue()));
		out.endTag("chemicalShiftIndicator");

		out.startTag("effectHistory");
		// Effects go out in history order. If writeEffect has no form for one, its exception
		// leaves writeSpectrum before out.finish and closeEntry run.
		for (Object o : s.getEffHist().getEffects()) {
			writeEffect(out, (Effect) o);
		}
		out.endTag("effectHistory");
		out.endTag("spectrumStats");
	}

	private static void writeEffect(XmlWriter out, Effect effect) {
		// A LinkedHashMap keeps attributes in insertion order; one map serves each call and is
		// reused across knots, where each pass overwrites the same two keys.
		Map<String, String> attrs = Maps.newLinkedHashMap();
		if (effect instanceof Phasing) {
			Phasing p = (Phasing) effect;
			out.startTag("phasing");
			out.writeElement("zeroPhase", null, Double.toString(p.getZeroOrderPhase()));
			out.writeElement("firstPhase", null, Double.toString(p.getFirstOrderPhase()));
			out.endTag("phasing");
		} else if (effect instanceof LineBroadening) {
			// Broadening and region deletion carry their values only in attributes.
			attrs.put("broadeningHz", Double.toString(((LineBroadening) effect).getLineWidth()));
			out.writeElement("exponential", attrs, null);
		} else if (effect instanceof RegionDeletion) {
			RegionDeletion r = (RegionDeletion) effect;
			// Bounds are written as doubles; for example, a range from 100 to 200 becomes
			// fromPoint 100.0 and toPoint 200.0.
			attrs.put("fromPoint", Double.toString(r.getRegion().getLower()));
			attrs.put("toPoint", Double.toString(r.getRegion().getUpper()));
			out.writeElement("waterDeletion", attrs, null);
		} else if (effect instanceof BaselineCorrection) {
			BaselineCorrection b = (BaselineCorrection) effect;
			out.startTag("baselineCorrection");
			// Writes one knot element per point, from index 0 to pointCount minus 1; a correction
			// with no points gives an empty baselineCorrection.
			for (int i = 0; i < b.pointCount(); i++) {
				Point2D pt = b.getPoint(i);
				attrs.put("xPts", Double.toString(pt.getX()));
				attrs.put("yPts", Double.toString(pt.getY()));
				out.writeElement("knot", attrs, null);
			}
			out.endTag("baselineCorrection");
		} else if (effect instanceof SatelliteCorrectionTerm) {
			SatelliteCorrectionTerm t = (SatelliteCorrectionTerm) effect;
			// use is written as true, since only effects present in the history reach this point.
			attrs.put("use", "true");
			attrs.put("centerPts", Double.toString(t.getPosition()));
			attrs.put("widthPts", Double.toString(t.getWidth()));
			attrs.put("heightPts", Double.toString(t.getHeight()));
			attrs.put("regionOffsetPts", Double.toString(t.getWindow()));
			attrs.put("useSatellites", Boolean.toString(t.isSidebands()));
			attrs.put("satelliteOffsetPts", Double.toString(t.getSidebandOffset()));
			out.writeElement("refDeconvolution", attrs, null);
		} else if (effect instanceof ReverseSpectrum) {
			// Reverse spectrum carries no values.
			out.writeElement("reverseSpectrum", null, null);
		} else {
			// Any other effect type is refused, and describe names it in the message.
			throw new IllegalArgumentException("no cnx form for " + effect.describe());
		}
	}
}
