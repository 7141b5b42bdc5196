package bratenia.ccma.profiler.export;

import bratenia.ccma.application.NumberFormats;
import bratenia.ccma.core.CoreMessages;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.core.model.library.LibraryEntry;
import bratenia.ccma.core.model.library.LibraryIndex;
import bratenia.ccma.core.model.metadata.CompoundMetadata;
import bratenia.ccma.core.model.metadata.IdentifierSource;
import bratenia.ccma.core.model.metadata.MetadataStore;
import bratenia.ccma.chemistry.MolecularWeight;
import bratenia.ccma.profiler.batchexport.data.columns.ExportColumns;
import bratenia.util.TextUtil;
import bratenia.util.threading.LockedCall;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.Format;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Caches display names and attribute texts for every compound UUID across a set of export rows, so
 * library and metadata are read once per UUID.
 */
final class CompoundInfoCache {

	private static final String unknownText = ExportRowData.unknownText;
	private final Map nameByCompound = Maps.newHashMap();
	private final Map attributesByCompound = Maps.newHashMap();

	public CompoundInfoCache( final Collection rows, Collection extraUuids ) {

		Set uuids = Sets.newHashSet();
		for ( ExportRowData r : (Collection<ExportRowData>) rows ) {
			uuids.addAll( r.compoundIds() );
		}
		// extraUuids may be null; the extras get library and metadata entries even if no row
		// contains them.
		if( extraUuids != null ) {
			uuids.addAll( extraUuids );
		}

		//first pull library names from source profile for compounds sourced there:
		for ( ExportRowData r : (Collection<ExportRowData>) rows ) {
			// Profile key names come first so compounds missing from the library still have a
			// name.
			for ( UUID uuid : (Set<UUID>) r.compoundIds() ) {
				CompoundKey key = r.compoundFor( uuid );
				if( key != null ) {
					String name = key.getName();
					if( ! TextUtil.isBlank( name ) ) {
						nameByCompound.put( uuid, name );
					}
				}
			}
		}

		//...then fill in the rest from library, if present, with library names
		// having precedence over source names:
		for ( final UUID uuid : (Set<UUID>) uuids ) {
			// Library names found here overwrite the profile names stored above.
			LibraryEntry compoundlet = new LockedCall< LibraryEntry>(){
				public LibraryEntry lookup(){
					LibraryIndex index = CompoundLibrary.getIndex();
					CompoundKey key = index.keyFor(uuid);
					return (key != null && index.contains(key)) ? index.get(key) : null;
				}

				@Override
				public LibraryEntry compute(){
					return lookup();
				}
			}.invoke();

			Map attributes = Maps.newHashMap();
			// Every UUID gets an attribute map, possibly empty, so attributeFor falls back per
			// attribute rather than per compound.
			attributesByCompound.put( uuid, attributes );

			CompoundMetadata meta = ( compoundlet == null ) ? CompoundMetadata.EMPTY
					: MetadataStore.forCcid( compoundlet.getCcid() );
			if( compoundlet != null ) {
				String name = compoundlet.getName();
				if( ! TextUtil.isBlank( name ) ) {
					nameByCompound.put( uuid, name );
				}

				final long ccid = compoundlet.getCcid();
				// A ccid of -1 is left out, so its cell shows the unknown text.
				if( ccid != -1 ) {
					attributes.put( ExportColumns.CompoundAttribute.CCID, Long.toString(ccid) );
				}

				String type =
						compoundlet.isPeak() ? CoreMessages.lrtablePeakTypeRenderString$
								: CoreMessages.lrtableRegionTypeRenderString$ ;
				attributes.put( ExportColumns.CompoundAttribute.TYPE, type );
			}

			// Metadata fields are read only when the compound is in the library; blank values are
			// skipped so they also show the unknown text.
			if( meta != CompoundMetadata.EMPTY  ) {
				String text;

				for ( ExportColumns.CompoundAttribute attr : ExportColumns.CompoundAttribute.values()) {
					text = null;

					switch ( attr ) {
						case FORMULA:
							text = meta.getFormula();
							text = ( TextUtil.isBlank( text ) ) ? null : text;
							break;
						case MOL_WEIGHT:
							MolecularWeight mw = meta.getMolecularWeight();
							Format format = NumberFormats.MOLECULAR_WEIGHT.getFormat();
							text = ( mw.isUnknown() ) ? null : format.format(mw.getValue());
							break;
						case CAS:
							text = meta.getCas();
							text = ( TextUtil.isBlank( text ) || text.equals("") ) ?
									null : text;
							break;
						case INCHI:
							text = meta.getInchi();
							text = ( TextUtil.isBlank( text ) || text.equals("") ) ? null : text;
							break;
						case SMILES:
							text = meta.getSmiles();
							text = ( TextUtil.isBlank( text ) || text.equals("") ) ? null : text;
							break;
						case CHEBI_ID:
							text = (String) meta.getIdentifiers().get( IdentifierSource.CHEBI );
							text = ( TextUtil.isBlank( text ) ) ? null : text;
							break;
						case HMDB_ID:
							text = (String) meta.getIdentifiers().get( IdentifierSource.HMDB );
							text = ( TextUtil.isBlank( text ) ) ? null : text;
							break;
						case KEGG_ID:
							text = (String) meta.getIdentifiers().get( IdentifierSource.KEGG );
							text = ( TextUtil.isBlank( text ) ) ? null : text;
							break;
						case PUBCHEM_ID:
							text = (String) meta.getIdentifiers().get( IdentifierSource.PUBCHEM );
							text = ( TextUtil.isBlank( text ) ) ? null : text;
							break;
					}
					if( text != null ) {
						attributes.put( attr, text );
					}
				}//end for
			}//end if

		}//end for
	}

	public String nameFor( UUID uuid ) {
		// Never returns null; unknown or blank names give the shared unknown text.
		String text = unknownText;
		if( uuid != null ) {
			String name = (String) nameByCompound.get( uuid );
			if( ! TextUtil.isBlank( name) ) {
				text = name;
			}
		}
		assert text != null: text;
		return text;
	}

	public String attributeFor( UUID uuid, ExportColumns.CompoundAttribute attr ) {
		String text = unknownText;
		if( uuid != null ) {
			Map attributes = (Map) attributesByCompound.get( uuid );
			if( attributes != null ) {
				String value;
				value = (String) attributes.get( attr );
				if( ! TextUtil.isBlank( value) ) {
					text = value;
				}
			}
		}
		return text;
	}

}
