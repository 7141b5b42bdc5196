/*
 * Loads per-peak chemical-shift offsets from the archive's transform.xml into a LibraryTransforms
 * map during construction, keeping the loaded map as current and a copy as the default. The SAX
 * TransformHandler collects each peak element's four attributes and stores the offset under a
 * CpiWord key. applyTransforms copies the previous map to the defaults and then installs the
 * result. Any read or parse failure is rethrown as a SAXException without a throws clause.
 * getTransforms hands out a new LibraryTransforms built from the current map, and reset clears
 * both maps.
 */
package bratenia.ccma.analysis;

import bratenia.ccma.core.data.library.CpiWord;
import bratenia.util.log.Log;
import bratenia.util.output.SimpleXmlHandler;
import bratenia.util.output.ZipArchive;

import java.io.InputStream;
import java.util.zip.ZipEntry;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import lombok.SneakyThrows;

import org.xml.sax.SAXException;

/**
 * TransformInfo takes care of XML details for keeping Library Transforms
 * Shifts the currently used library compounds by the specified transformations.
 *
 */
final class TransformInfo implements AnalysisSource.SourceListener {
	private final AnalysisSource info;
	/**
	 * Current offsets, replaced by applyTransforms and cleared by reset.
	 */
	private final LibraryTransforms transforms = new LibraryTransforms();
	/**
	 * Holds the offsets as loaded, kept alongside the current map.
	 */
	private final LibraryTransforms defaultTransforms = new LibraryTransforms();
	
	// Constructor
	/**
	 * Constructor for XML based TransformInfo
	 *
	 * @param info file containing this info
	 */
	protected TransformInfo(AnalysisSource info) {
		if (info == null) {
			throw new IllegalArgumentException("TransformInfo constructor got null argument");
		}
		
		this.info = info;
		
		loadTransformFile(this.info.getArchive());
	}
	
	@Override
	public void reset() {
		this.transforms.clear();
		this.defaultTransforms.clear();
	}
	
	//	Accessor/Mutator Methods
	/**
	 * Returns the Transforms loaded.
	 *
	 * @return the transforms
	 */
	public LibraryTransforms getTransforms() {
		LibraryTransforms retVal;
		
		assert this.transforms!=null;
		assert this.defaultTransforms!=null;
		
		// Built from the current map, so callers get their own instance rather than the field.
		retVal=new LibraryTransforms(this.transforms);
		
		return retVal;
	}
	
	private void applyTransforms(LibraryTransforms newTransforms) {
		assert this.transforms!=null;
		assert this.defaultTransforms!=null;
		
		// Order matters: the current map is saved to the defaults before the new one overwrites
		// it.
		this.defaultTransforms.copyFrom(this.transforms);
		this.transforms.copyFrom(newTransforms);
	}
	
	
	
	/**
	 * Load the transform information from source file.
	 *
	 * @param analysisDistro source file to load from
	 */
	private void loadTransformFile(ZipArchive analysisDistro) {
		if (analysisDistro != null) {
			ZipEntry transEnt = analysisDistro.getEntry("transform.xml");
			if (transEnt != null) {
				parseTransformEntry(transEnt, analysisDistro);
			}
		}
		// Runs after applyTransforms, which copied the still-empty current map into the defaults.
		// This makes the defaults match what was loaded, or leaves both empty when there is no
		// entry.
		defaultTransforms.copyFrom(transforms);
	}
	
	/**
	 * Lombok lets the checked SAXException leave without a throws clause, so construction fails
	 * with it on any read or parse error.
	 */
	@SneakyThrows
	private void parseTransformEntry(ZipEntry transEnt, ZipArchive analysisDistro) {
		try {
			InputStream transin = analysisDistro.getInputStream(transEnt);
			
			//Create XMLreader object
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// keep external entities out of parsed files
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser sp = spf.newSAXParser();
			TransformHandler transformHandler=new TransformHandler();
			sp.parse(transin, transformHandler);
			transin.close();
			applyTransforms(transformHandler.getResult());
		} catch (Exception ex) {
			// Keeps a SAXException as it is and wraps anything else, such as an IOException.
			SAXException saxex = (ex instanceof SAXException) ? (SAXException) ex : new SAXException(ex);
			throw saxex;
		}
	}
	
	//	Helper Classes for various cnxfile windows
	//*****************************************************************************************************
	private static class TransformHandler extends SimpleXmlHandler {
		/**
		 * Attributes of the peak being read. They are reset to null when each peak closes, so one
		 * peak's values cannot carry into the next.
		 */
		private Long compoundId=null;
		private Integer clusterId=null;
		private Integer peakId=null;
		private Double centerDeltaPpm=null;
		private LibraryTransforms result=null;
		
		// constructor
		public TransformHandler() {
			super();
		}
		
		/**
		 * Get current result, the transforms at current parse point.
		 *
		 * @return see above
		 */
		public LibraryTransforms getResult() {
			return result;
		}
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			// A fresh result for each parsed document.
			result=new LibraryTransforms();
		}
		
		@Override
		public void onStartElement(String tagname) {
			// intentionally empty
		}
		
		@Override
		public void onAttribute(String tagname, String attname, String value) {
			// Only peak attributes are used; attributes of any other tag are logged and ignored.
			if ("peak".equals(tagname)) {
				if("compoundID".equals(attname)) {
					compoundId=new Long(value);
				} else if ("clusterID".equals(attname)) {
					clusterId=new Integer(value);
				} else if ("peakID".equals(attname)) {
					peakId=new Integer(value);
				} else if ("centerDeltaPPM".equals(attname)) {
					centerDeltaPpm=new Double(value);
				} else {
					Log.log("Ignoring unexpected attribute '"+attname+"' in Transforms.");
				}
			} else {
				Log.log("Ignoring unexpected tag '"+tagname+"' in Transforms.");
			}
		}
		
		@Override
		public void onEndElement(String tagname, String contents) {
			if ("peak".equals(tagname)) {
				// All four attributes are required; a peak missing any of them is logged and
				// skipped.
				boolean ok = ((compoundId!=null) && (clusterId!=null) && (peakId!=null) && (centerDeltaPpm!=null));
				if (ok) {
					CpiWord peakData = new CpiWord(compoundId, clusterId, peakId);

					// New-format words are stored unchanged. Old-format words are rebuilt from
					// compound and cluster IDs without the peak ID. Any other word is dropped with
					// a warning.
					if (peakData.isNewFormat()) {
						result.put(peakData, centerDeltaPpm);
					} else if (peakData.isOldFormat()) {
						// Translate old-format words into the new format.
						peakData = new CpiWord(peakData.getCompoundId(), peakData.getClusterId());
						result.put(peakData, centerDeltaPpm);
					} else {
						Log.log("Warning: ignoring old-style transform data");
					}
				} else {
					Log.log("Warning: ignoring incomplete transform tag");
				}
				
				compoundId=null;
				clusterId=null;
				peakId=null;
				centerDeltaPpm=null;
			}
		}
	}	// class TransformHandler
	//*****************************************************************************************************
}	// class TransformInfo
