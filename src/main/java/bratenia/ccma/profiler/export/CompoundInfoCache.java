/*
 * Builds, once at construction, per-compound name and attribute lookups for export. The UUIDs come
 * from every row's compound set plus any extra UUIDs. Names are first taken from each row's
 * compound keys and then overwritten by non-blank names from the compound library. Attributes are
 * read from the library entry and its registered meta-compound. After construction the two maps
 * are only read, by nameFor and attributeFor, which fall back to the shared placeholder text.
 */
package bratenia.ccma.profiler.export;

import bratenia.ccma.application.NumberFormats;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.metacompound.ExternalRef;
import bratenia.ccma.metacompound.MetaCompound;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.chemistry.MolecularWeight;
import bratenia.ccma.h.c.c.batchexport.BatchExportSettings;
import bratenia.util.Strings;
import bratenia.util.threading.LockedCall;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.Format;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class CompoundInfoCache {

	/**
	 * Shares the placeholder with ExportRowData, so missing names and attributes look the same as
	 * missing row values.
	 */
	private static final String unknownText = ExportRowData.unknownText;
	/**
	 * Maps UUID to display name; only non-blank names are stored.
	 */
	private final Map nameByCompound = Maps.newHashMap();
	/**
	 * Maps UUID to a map from CompoundInfo to text. Every UUID gathered by the constructor gets a
	 * map, which stays empty when the library has no entry for it.
	 */
	private final Map attributesByCompound = Maps.newHashMap();

	public CompoundInfoCache( final Collection rows, Collection extraUuids ) {

		// Collecting into a set merges UUIDs shared by several rows, so each is looked up in the
		// library once.
		Set uuids = Sets.newHashSet();
		for ( ExportRowData r : (Collection<ExportRowData>) rows ) {
			uuids.addAll( r.compoundIds() );
		}
		if( extraUuids != null ) {
			uuids.addAll( extraUuids );
		}

		//first pull library names from source profile for compounds sourced there:
		for ( ExportRowData r : (Collection<ExportRowData>) rows ) {
			// When several rows hold the same UUID, a later row's non-blank key name replaces an
			// earlier one.
			for ( UUID uuid : (Set<UUID>) r.compoundIds() ) {
				CompoundKey key = r.compoundFor( uuid );
				if( key != null ) {
					String name = key.getName();
					if( ! Strings.isBlank( name ) ) {
						nameByCompound.put( uuid, name );
					}
				}
			}
		}

		//...then fill in the rest from library, if present, with library names
		// having precedence over source names:
		for ( final UUID uuid : (Set<UUID>) uuids ) {
			// The index maps the UUID to a key, and a compoundlet is returned only when that key
			// is also in the index. Otherwise the result is null, and a UUID known only from a
			// source profile keeps its source name.
			Compoundlet compoundlet = new LockedCall< Compoundlet>(){
				public Compoundlet lookup(){
					CompoundIndex index = CompoundLibrary.getIndex();
					CompoundKey key = index.getKeyForUuid(uuid);
					return (key != null && index.containsKey(key)) ? index.getCompound(key) : null;
				}

				@Override
				public Compoundlet compute(){
					return lookup();
				}
			}.invoke();

			Map attributes = Maps.newHashMap();
			attributesByCompound.put( uuid, attributes );

			// Without a compoundlet the meta compound is UNKNOWN, the attribute loop below is
			// skipped, and attributeFor gives the placeholder for every attribute.
			MetaCompound meta = ( compoundlet == null ) ? MetaCompound.UNKNOWN
					: MetaCompoundRegistry.get( compoundlet.getRevision() );
			if( compoundlet != null ) {
				String name = compoundlet.getName();
				if( ! Strings.isBlank( name ) ) {
					nameByCompound.put( uuid, name );
				}

				final long ccid = compoundlet.getRevision();
				// A revision of -1 leaves CCID absent, so it exports as the placeholder.
				if( ccid != -1 ) {
					attributes.put( BatchExportSettings.CompoundInfo.CCID, Long.toString(ccid) );
				}

				String type =
						compoundlet.isPeak() ? CommonMessages.lrtablePeakTypeRenderString$
								: CommonMessages.lrtableRegionTypeRenderString$ ;
				attributes.put( BatchExportSettings.CompoundInfo.TYPE, type );
			}

			if( meta != MetaCompound.UNKNOWN  ) {
				String text;

				// Each case keeps only non-blank text. Constants without a case leave text null
				// and are never stored.
				for ( BatchExportSettings.CompoundInfo attr : BatchExportSettings.CompoundInfo.values()) {
					text = null;

					switch ( attr ) {
						case FORMULA:
							text = meta.getFormula();
							text = ( Strings.isBlank( text ) ) ? null : text;
							break;
						case MOL_WEIGHT:
							MolecularWeight mw = meta.getClassification();
							Format format = NumberFormats.MOLECULAR_WEIGHT.getFormat();
							text = ( mw.isUnknown() ) ? null : format.format(mw.getValue());
							break;
						case CAS:
							text = meta.getIupacName();
							text = ( Strings.isBlank( text ) || text.equals("") ) ?
									null : text;
							break;
						case INCHI:
							text = meta.getNote();
							text = ( Strings.isBlank( text ) || text.equals("") ) ? null : text;
							break;
						case SMILES:
							text = meta.getKeywords();
							text = ( Strings.isBlank( text ) || text.equals("") ) ? null : text;
							break;
						case CHEBI_ID:
							text = (String) meta.getExternalIds().get( ExternalRef.CHEBI );
							text = ( Strings.isBlank( text ) ) ? null : text;
							break;
						case HMDB_ID:
							text = (String) meta.getExternalIds().get( ExternalRef.HMDB );
							text = ( Strings.isBlank( text ) ) ? null : text;
							break;
						case KEGG_ID:
							text = (String) meta.getExternalIds().get( ExternalRef.KEGG );
							text = ( Strings.isBlank( text ) ) ? null : text;
							break;
						case PUBCHEM_ID:
							text = (String) meta.getExternalIds().get( ExternalRef.PUBCHEM );
							text = ( Strings.isBlank( text ) ) ? null : text;
							break;
					}
					if( text != null ) {
						attributes.put( attr, text );
					}
				}//end for
			}//end if

		}//end for
	}

	/**
	 * Returns the placeholder for a null UUID, an unknown UUID or a blank stored name.
	 */
	public String nameFor( UUID uuid ) {
		String text = unknownText;
		if( uuid != null ) {
			String name = (String) nameByCompound.get( uuid );
			if( ! Strings.isBlank( name) ) {
				text = name;
			}
		}
		assert text != null: text;
		return text;
	}

	/**
	 * Returns the placeholder for a null or unknown UUID and for an attribute with no stored text.
	 */
	public String attributeFor( UUID uuid, BatchExportSettings.CompoundInfo attr ) {
		String text = unknownText;
		if( uuid != null ) {
			Map attributes = (Map) attributesByCompound.get( uuid );
			if( attributes != null ) {
				String value;
				value = (String) attributes.get( attr );
				if( ! Strings.isBlank( value) ) {
					text = value;
				}
			}
		}
		return text;
	}

}
