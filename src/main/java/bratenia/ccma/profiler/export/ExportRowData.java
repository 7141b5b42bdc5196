/*
 * Computes, for one spectrum and its profile, the text of a single export column type for every
 * active compound, plus a fixed set of per-spectrum values. The constructor validates its
 * arguments and processes the spectrum when it lacks frequency data. It then calls populate, which
 * fills textByCompound and compoundByUuid from a profile whose duplicate UUIDs have been resolved,
 * and finally fills columnValues. The maps are filled only during construction. columnText,
 * compoundText and compoundFor read them and substitute placeholders for absent entries, and
 * CompoundInfoCache uses compoundIds and compoundFor to collect names across rows.
 */
package bratenia.ccma.profiler.export;

import bratenia.ccma.application.NumberFormats;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.desktop.SpectrumHelper;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.autophase.PeakSelector;
import bratenia.ccma.core.text.format.QuantityFormat;
import bratenia.ccma.chemistry.MolarityValue;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.ConcentrationUnit;
import bratenia.ccma.chemistry.MolecularWeight;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.h.c.c.batchexport.BatchExportSettings;
import bratenia.util.ColorUtils;
import bratenia.util.Strings;
import bratenia.util.baseline.BaselineMode;
import bratenia.util.file.PathUtil;
import bratenia.util.threading.LockedCall;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;

/**
 * Gathers in one place the exported column texts for one spectrum and its profile,
 * both per spectrum and per compound.
 */
public class ExportRowData {
	/**
	 * Read once, when the class loads. CompoundInfoCache also uses it.
	 */
	protected static final String unknownText = Prefs.getString("profiler.batchexport.unknownstring");

	private static final String concentrationPlaceholder = unknownText;
	private static final String areaPlaceholder = unknownText;
	/**
	 * Default colour text, taken from the selection-line colour preference and used when a
	 * compound has no colour of its own.
	 */
	private static final String defaultColor = ColorUtils.toText(Prefs.getColor("profiler.color.selectline"));

	private static final String pdataYesText  = ProfilerMessages.exportPDataYesValue$;
	private static final String pdataNoText   = ProfilerMessages.exportPDataNoValue$;
	private static final String notTransformedText  = ProfilerMessages.lrtableNotTransformedCellText$;

	/**
	 * A single shared instance whose unit is reset on every concentrationText call.
	 */
	private static final QuantityFormat mmolFormat = new QuantityFormat(ConcentrationUnit.MMOL_PER_LITRE);
	private static final QuantityFormat ratioFormat = new QuantityFormat( MolarityValue.class );

	private final Path sourcePath;
	private final BatchExportSettings.ExportType columnType;
	/**
	 * Maps SpectrumInfo to its text; filled at the end of the constructor.
	 */
	private final Map columnValues = Maps.newHashMap();
	/**
	 * Maps UUID to the column text of each active compound; its keys are what compoundIds exposes.
	 */
	private final Map textByCompound = Maps .newHashMap();
	/**
	 * Maps UUID to the key that survived duplicate resolution.
	 */
	private final Map compoundByUuid = Maps .newHashMap();

	/**
	 * Create ExportRowData with associated compound data for the given column. Compound data is
	 * computed from the specified target profile and spectrum.
	 *
	 * @param sourcePath  original source path of spectrum definition
	 * @param type target column for compound data
	 * @param spectrum spectrum
	 * @param profile target profile
	 */
	public ExportRowData( Path sourcePath, BatchExportSettings.ExportType type,
								 FourierSpectrum spectrum, MetaProfile profile ) {
		GraphicsThreads.checkGraphicsThread( false );
		// A source path whose base name is blank is rejected along with the null arguments.
		if( profile == null
				|| spectrum == null
				|| type == null
				|| sourcePath == null
				|| Strings.isBlank( PathUtil.getBaseName( sourcePath ).toString() ) ) {
			throw new IllegalArgumentException();
		}

		this.sourcePath = sourcePath;
		this.columnType = type;

		// Processing happens before populate because areaText rejects a spectrum whose frequency
		// data is null.
		if( spectrum.getFrequencyData() == null ) {
			spectrum.process( false, true );
		}

		populate(spectrum, profile);

		Object value;
		for ( BatchExportSettings.SpectrumInfo info : BatchExportSettings.SpectrumInfo.values()) {
			// Each entry starts as the placeholder, and constants without a case keep it.
			value = unknownText;
			switch ( info ) {
				case PH:
					value = spectrum.getPh().toFormattedString();
					break;
				case CSI:
					value = spectrum.getCalibPeak().getNucleus().getCompoundName();
					break;
				case MAGNET_FREQ:
					value = NumberFormats.MAGNET_FREQUENCY.getFormat().format(spectrum.getSpecFreq());
					break;
				case PULSE_SEQ:
					value = spectrum.getPulseSeq();
					break;
				case TRANSIENTS:
					int numTrans = spectrum.getNumTrans();
					// Only a count of exactly -5001 keeps the placeholder. Any other count, zero
					// included, is written as an integer.
					value = (numTrans == -5001) ? value : Integer.toString(numTrans);
					break;
			}
			columnValues.put(info, value);
		}

	} //end constructor

	public Path getSourcePath(){
		return sourcePath;
	}

	/**
	 * Cannot be null. If the cell belongs in the underlying
	 * table or other grid structure, a table cell editor should display "n/a"
	 * or something similar
	 */
	public String columnText( BatchExportSettings.SpectrumInfo info ) {
		// A value a getter returned as null reads back as the placeholder.
		String value = (String) columnValues.get(info);
		return (value == null) ? unknownText : value;
	}

	/**
	 * A read-only view. Its contents do not change after construction.
	 */
	public Set compoundIds() {
		return Collections.unmodifiableSet( textByCompound.keySet() );
	}


	/** Cannot be null. If the cell does not belong in the underlying
	 * table or other grid structure, a table cell editor can display "n/a" or something similar
	 */
	public String compoundText( UUID uuid ) {
		// A UUID missing from this row, for example one active only in another spectrum's profile,
		// gets a neutral value for the column type: the placeholder for areas and concentrations,
		// "No" for pinned and starred, the default colour, "not transformed" and "0" matched
		// clusters.
		String text = (String) textByCompound.get( uuid );
		if( text == null ) {
			switch ( columnType ) {
				case AREAS:
					text = areaPlaceholder;
					break;
				case PINNED_STATUS:
				case STARRED_STATUS:
					text = pdataNoText;
					break;
				case COLORS:
					text = defaultColor;
					break;
				case CONCENTRATIONS_MM:
				case CONCENTRATIONS_UM:
				case CONCENTRATIONS_MGDL:
					text = concentrationPlaceholder;
					break;
				case TRANSFORM_STATUS:
					text = notTransformedText;
					break;
				case MATCHED_CLUSTERS:
					text = "0";
					break;


			}
		}

		assert text != null: text;
		return text;
	}

	/**
	 * Preconditions: textByCompound is empty; compoundByUuid is empty; columnType is set
	 * @param spectrum the spectrum
	 * @param profile the profile
	 */
	private void populate ( FourierSpectrum spectrum, MetaProfile profile ) {
		assert textByCompound.isEmpty()
				&& compoundByUuid.isEmpty()
				&& ( columnType != null );
		if ( spectrum == null || profile == null ) {
			throw new IllegalArgumentException();
		}

		// A target unit is set only for the three concentration column types. For the others it
		// stays null and is unused.
		ConcentrationUnit fixed = null;
		switch ( columnType ) {
			case AREAS:
				break;
			case PINNED_STATUS:
				break;
			case STARRED_STATUS:
				break;
			case COLORS:
				break;
			case MATCHED_CLUSTERS:
				break;
			case TRANSFORM_STATUS:
				break;
			case CONCENTRATIONS_MM:
				fixed = ConcentrationUnit.MMOL_PER_LITRE;
				break;
			case CONCENTRATIONS_UM:
				fixed = ConcentrationUnit.MICROMOL_PER_LITRE;
				break;
			case CONCENTRATIONS_MGDL:
				fixed = ConcentrationUnit.MG_PER_DLITRE;
				break;
		}


		// The derived spectrum is computed lazily, at most once per row and only for AREAS, from
		// the original profile rather than the deduplicated one.
		double[] derivedSpectrum = null;
		// Iterating the deduplicated profile gives one key per UUID, which the assertion below
		// relies on.
		MetaProfile deduped = withoutDuplicateCompounds(profile);
		for ( CompoundKey k : (SortedSet<CompoundKey>) deduped.getActiveSet()) {
			UUID uuid = k.getId();
			assert( ! textByCompound.containsKey( uuid ) );

			String text = null;

			switch ( columnType ) {
				case AREAS:
					if ( derivedSpectrum == null ) {
						derivedSpectrum = SpectrumHelper.computeDerivedSpectrum( profile, spectrum );
					}
					text = areaText( k, profile, spectrum, derivedSpectrum);
					break;
				case PINNED_STATUS:
					text = pinnedText( k, profile );
					break;
				case STARRED_STATUS:
					text = starredText( k, profile );
					break;
				case COLORS:
					text = colorText( k, profile );
					break;
				case MATCHED_CLUSTERS:
					text = matchedClusterText( k, profile, spectrum );
					break;
				case TRANSFORM_STATUS:
					text = transformStatusText( k, profile, spectrum );
					break;
				case CONCENTRATIONS_MM:
				case CONCENTRATIONS_UM:
				case CONCENTRATIONS_MGDL:
					text = concentrationText( k, profile, fixed);
					break;
			}

			// A column type with no case above leaves text null and fails here with
			// IllegalStateException.
			Preconditions.checkState(text != null);
			textByCompound.put( uuid, text );
			compoundByUuid.put(k.getId(), k);
		}
	}

	private static String concentrationText( CompoundKey key, MetaProfile profile, ConcentrationUnit destUnit ) {

		Compoundlet compoundlet = new LockedCall< Compoundlet>(){
			public Compoundlet findCompound(){
				CompoundIndex index = CompoundLibrary.getIndex();
				return (index.containsKey(key)) ? index.getCompound(key) : null;
			}

			@Override
			public Compoundlet compute(){
				return findCompound();
			}
		}.invoke();

		// The weight stays unknown when the compound is not in the library.
		MolecularWeight molWeight = MolecularWeight.UNKNOWN;
		if (compoundlet != null) {
			molWeight = MetaCompoundRegistry.get(compoundlet.getRevision()).getClassification();
		}

		Concentration conc = profile.getConcentration(key);
		// Mass units need a molecular weight. For example, with an unknown weight an mg/dL request
		// returns the placeholder even when the concentration is known, while mmol/L still
		// formats.
		if ( molWeight.isUnknown() && destUnit == ConcentrationUnit.MG_PER_DLITRE) {
			//molwt not known - cannot produce mass units.
			return unknownText;
		}
		if( conc.isUnknown() ) {
			return unknownText;
		}
		// mmolFormat is a shared static whose unit is changed per call, so setting the unit and
		// formatting are done together under its lock.
		synchronized ( mmolFormat ) {
			mmolFormat.setUnit( destUnit);
			return mmolFormat.format(conc.getValueInUnit(destUnit, molWeight));
		}
	}

	private static String areaText( CompoundKey key, MetaProfile profile,
														FourierSpectrum spectrum, double[] derivedSpectrum)  {

		Preconditions.checkNotNull( key );
		Preconditions.checkNotNull(spectrum);
		Preconditions.checkNotNull(spectrum.getFrequencyData());
		Preconditions.checkNotNull( profile );
		Preconditions.checkNotNull(derivedSpectrum);
		// The derived spectrum must have exactly one value per spectrum point.
		Preconditions.checkArgument( spectrum.getPointCount() == derivedSpectrum.length );

		MolarityValue area = MolarityValue.UNKNOWN;

		if( profile != null && profile.isActive( key ) && spectrum != null ) {
			CompoundLibrary compoundLibrary = CompoundLibrary.getInstance();
			Compound compound = null;
			if( compoundLibrary.containsCompound( key ) ) {
				compound = compoundLibrary.loadCompound( key );
			}
			if( compound != null ) {
				// A region's area comes from its own computation over the spectrum and the derived
				// spectrum. A peak compound first loads its state from the profile and then
				// aggregates over the spectrum.
				if( compound.isRegion() ) {
					RegionCompound region = (RegionCompound)compound;
					region.setSpectrum( spectrum );
					area = region.computeArea(spectrum, derivedSpectrum);
				} else {
					PeakCompound matched = (PeakCompound)compound;
					matched.setSpectrum(spectrum);
					matched.loadFrom(profile);
					area = matched.aggregate(null, spectrum);
				}
			}
		}

		// An unknown area, or a compound missing from the library, gives the placeholder.
		// Otherwise ratioFormat formats the value.
		return ( area.isUnknown() ) ? unknownText : ratioFormat.format( area.getValue() );
	}

	private static String matchedClusterText( CompoundKey key,
																MetaProfile profile, FourierSpectrum spectrum ) {
		String text = unknownText;
		CompoundLibrary compoundLibrary = CompoundLibrary.getInstance();
		Compound compound = null;
		if( compoundLibrary.containsCompound( key ) ) {
			compound = compoundLibrary.loadCompound( key );
		}
		if( compound != null) {
			// A peak compound reports how many peaks PeakSelector picks for it, and a region
			// reports "0". A compound missing from the library keeps the placeholder.
			if (compound.isPeak() ) {
				PeakCompound matched = (PeakCompound)compound;
				matched.setSpectrum(spectrum);
				matched.loadFrom(profile);
				int size = PeakSelector.selectPeaks(matched, spectrum).size();
				text = Integer.toString(size);
			} else {
				text = Integer.toString(0);
			}
		}
		assert text != null: text;
		return text;
	}

	private static String transformStatusText( CompoundKey key,
																	 MetaProfile profile, FourierSpectrum spectrum ) {

		String text = unknownText;
		CompoundLibrary compoundLibrary = CompoundLibrary.getInstance();
		Compound compound = null;
		if( compoundLibrary.containsCompound( key ) ) {
			compound = compoundLibrary.loadCompound( key );
		}
		if( compound != null ) {
			if( compound.isPeak() ) {
				PeakCompound matched = (PeakCompound)compound;
				matched.setSpectrum(spectrum);
				matched.loadFrom(profile);
				// A sign of zero maps to "not transformed", a positive sign to "transformed in
				// bounds" and a negative sign to "transformed out of bounds". Unlike the
				// compoundText fallback, a compound missing from the library gives the placeholder
				// here.
				int transformedState = matched.sign();
				if( transformedState == 0 ) {
					text = ProfilerMessages.lrtableNotTransformedCellText$;
				} else if( transformedState > 0 ) {
					text = ProfilerMessages.lrtableTransformedInBoundsCellText$;
				} else if( transformedState < 0 ) {
					text = ProfilerMessages.lrtableTransformedOutBoundsCellText$;
				}
			} else {
				text = ProfilerMessages.lrtableNotTransformedCellText$;
			}
		}

		assert text != null: text;
		return text;
	}

	private static String starredText( CompoundKey key, MetaProfile profile ) {
		String text = pdataNoText;
		// Yes or No, taken from the compound's annotations in the profile; pinnedText below works
		// the same way.
		if( profile.getAnnotations(key).isStarred() ) {
			text = pdataYesText;
		}
		return text;
	}

	private static String pinnedText( CompoundKey key, MetaProfile profile ) {
		String text = pdataNoText;
		if( profile.getAnnotations(key).isPinned() ) {
			text = pdataYesText;
		}
		return text;
	}

	private static String colorText( CompoundKey key, MetaProfile profile ) {
		String text = defaultColor;
		// A null annotation colour falls back to the default colour text.
		Color color = profile.getAnnotations( key ).getColor();
		if( color != null ) {
			text = ColorUtils.toText( color );
		}
		return text;
	}

	/**
	 * Keeps one key per UUID among active keys. For example, keys A with 2.0 and B with unknown
	 * concentration share a UUID: B counts as -1.0, so A wins and B is marked for removal. If both
	 * are unknown, both count as -1.0 and the larger getTime wins.
	 */
	protected static MetaProfile withoutDuplicateCompounds( MetaProfile profile ) {
		Map byUuid = Maps.newHashMap();
		Set toRemove = Sets.newHashSet();
		for ( CompoundKey key : (SortedSet<CompoundKey>) profile.getActiveSet() ) {
			final UUID uuid = key.getId();

			if( byUuid.containsKey( uuid ) ) {
				//resolve overlapping duplicates; most concentrated wins;
				// if they both lack concentrations, the most recent wins.
				// if all else fails, throw, because
				// this should never happen in legit profiles anyway.
				final CompoundKey other = (CompoundKey) byUuid.get( uuid );
				Concentration rc = profile.getConcentration( key );
				// An unknown concentration counts as -1.0, so any known non-negative concentration
				// beats it.
				double ro = -1.0;
				if( ! rc.isUnknown() ) {
					ro = rc.getValue();
				}
				Concentration oc = profile.getConcentration( other );
				double ov = -1.0;
				if( ! oc.isUnknown() ) {
					ov = oc.getValue();
				}
				if( ro > ov ) {
					toRemove.add( other );
					byUuid.put( uuid, key );
				} else if( ov > ro ) {
					toRemove.add( key );
				} else {
					long kt = key.getTime();
					long ot = other.getTime();
					if( kt > ot ) {
						toRemove.add( other );
						byUuid.put( uuid, key );
					}  else if( ot > kt ) {
						toRemove.add(key);
					} else {
						// Equal concentrations and equal times leave no winner, so the whole
						// export of this row fails.
						throw new RuntimeException( "duplicate compoundkeys in mp??" );
					}
				}
			} else {
				byUuid.put( uuid, key );
			}

		}

		// Losing keys are passed to snapshot on a new MetaProfile built from the argument, never
		// on the argument itself.
		MetaProfile result = new MetaProfile( profile );
		for ( CompoundKey key : (Set<CompoundKey>) toRemove ) {
			result.snapshot( key );
		}
		return result;
	}

	/**
	 * Returns null for a null UUID or a UUID with no active compound in this row.
	 */
	public CompoundKey compoundFor( UUID uuid ) {
		CompoundKey key = null;
		if( uuid != null && compoundByUuid.containsKey( uuid)  ) {
			key = (CompoundKey) compoundByUuid.get( uuid );
		}
		return key;
	}

}
