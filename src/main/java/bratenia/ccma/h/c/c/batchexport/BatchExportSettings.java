/*
 * Holds the user's batch export choices and saves some of them to preferences: the export type,
 * the source, export and target paths, an optional compound set filter, extra compound and
 * spectrum columns, and a transpose flag. Each package-private setter passes a Runnable to
 * runOnUiThread. That Runnable swaps the field and fires a named notification only when the value
 * really differs. Getters return copies of arrays and lists. loadFromPreferences restores saved
 * values through the setters, and savePreferences writes them, using a marker string in place of
 * an empty value. Three nested enums give display labels and the stable ids under which choices
 * are saved.
 */
package bratenia.ccma.h.c.c.batchexport;

import static bratenia.ccma.dialogs.CommonMessages.*;
import static bratenia.ccma.profiler.ProfilerMessages.*;
import static bratenia.ccma.profiler.ProfilerMessages.printf;
import static bratenia.util.GuiUtils.safeEquals;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.metacompound.ExternalRef;
import bratenia.ccma.wizard.LabeledItem;
import bratenia.ccma.swing.LabelProvider;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.log.Log;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Mutable Store For The User's Batch Export Choices
 * 
 */
public final class BatchExportSettings extends LabeledItem {
	/**
	 * Default type, also used by loadFromPreferences when the saved key matches no constant.
	 */
	private ExportType exportType = ExportType.CONCENTRATIONS_MM;
	/**
	 * Never null: setSourceFiles turns null into an empty array, so getLabel can always read the
	 * length.
	 */
	private Path[] sourceFiles = new Path[0];
	private Path targetFile = null;
	private Path[] exportFiles = new Path[0]; 
	private UUID csetFilter = null; // null indicates no filter
	private boolean transpose = false;
	/**
	 * These lists are final and are cleared and refilled in place by their setters, so nothing
	 * outside ever holds them directly.
	 */
	private final List<CompoundInfo> extraCompInfo = Lists.newArrayList();
	private final List<SpectrumInfo> extraSpecInfo = Lists.newArrayList();
	
	public BatchExportSettings() {}
	
	@Override
	public void dispose() { super.dispose(); }
	@Override
	public String getLabel() {
		UUID csetId = getCsetFilter();
		
		// A set filter is shown by name, looked up in the compound library through a
		// GraphicsResultTask computed on the graphics thread; no filter shows as "none".
		String filterName = csetId == null ? "none" : new GraphicsResultTask<CompoundSet>() // null indicates no filter
		{
			public CompoundSet fetchCompoundSet() { 
				return CompoundLibrary.getInstance().getCompoundSet(csetId);
			}
			@Override public CompoundSet compute() { return fetchCompoundSet(); }
		}.computeOnGraphicsThread().getName();
		
		// One field per line; the two info lists print through List.toString, so they show
		// constant names such as [CCID, CAS].
		return new StringBuilder()
		.append("   Export Type:            ").append(getExportType().getLabel()).append('\n')
		.append("   Source Files:           ").append(getSourceFiles().length).append('\n')
		.append("   Export Files:           ").append(getExportFiles().length).append('\n')
		.append("   Target File:            ").append(getTargetFile()).append('\n')
		.append("   Filter Compound Set:    ").append(filterName).append('\n')
		.append("   Extra Spec Info:        ").append(extraSpecInfo).append('\n')
		.append("   Extra Comp Info:        ").append(extraCompInfo).append('\n')
		.append("   Transpose Output:       ").append(isTranspose())
		.toString();
	}
	
	void setExportType(final ExportType type) {
		// Null is rejected before queueing, so the caller gets the exception instead of the queued
		// task.
		if (type == null) throw new IllegalArgumentException();
		
		runOnUiThread(new Runnable() { @Override public void run() {				
			// The comparison runs inside the task, against the value current when it runs, so a
			// repeat of the same type fires no "ed.exporttype" event.
			if (type != exportType) {
				exportType = type;
				notifyListeners("ed.exporttype");
			}
		}});
	}
	public ExportType getExportType() { return exportType; }
	
	void setSourceFiles(Path[] files) {
		// The array is copied before queueing, so later edits to the caller's array cannot change
		// the stored paths.
		final Path[] copy = files == null ? new Path[0] : files.clone();
	
		runOnUiThread(new Runnable() { @Override public void run() {
				
			// Arrays.equals compares in order, so the same paths in a new order still count as a
			// change and notify.
			if (!Arrays.equals(copy, sourceFiles)) {
				sourceFiles = copy; 
				notifyListeners("ed.source");
			}
		}});
	}
	/**
	 * A clone is returned so callers cannot edit the stored array.
	 */
	public Path[] getSourceFiles() { assert sourceFiles != null; return sourceFiles.clone(); }
	
	void setExportFiles(Path[] files) {
		final Path[] copy = files == null ? new Path[0] : files.clone();

		runOnUiThread(new Runnable() { @Override public void run() {

			if (!Arrays.equals(copy, exportFiles)) {
				exportFiles = copy; 
				notifyListeners("ed.export");
			}
		}});
	}	
	public Path[] getExportFiles() { assert exportFiles != null; return exportFiles.clone(); }
	
	void setTargetFile(final Path file) {
		runOnUiThread(new Runnable() { @Override public void run() {
				
			// safeEquals is used because the old and new targets may each be null.
			if (!safeEquals(file, targetFile)) {
				targetFile = file; 
				notifyListeners("ed.target");
			}
		}});
	}
	public Path getTargetFile() { return targetFile; }
	
	void setCsetFilter(final UUID uuid) {
		runOnUiThread(new Runnable() { @Override public void run() {

			if (!safeEquals(uuid, csetFilter)) {
				csetFilter = uuid;
				notifyListeners("ed.csetfilter");
			}
		}});
	}
	public UUID getCsetFilter() { return csetFilter; }
	
	void setExtraCompInfo(final List<CompoundInfo> infos) {		
		runOnUiThread(new Runnable() { @Override public void run() {

			// On a change the held list is cleared and refilled, so a null argument leaves it
			// empty while still notifying.
			if (!safeEquals(infos, extraCompInfo)) {
				
				extraCompInfo.clear();
				if (infos != null) 
					extraCompInfo.addAll(infos);
				
				notifyListeners("ed.extracompinfo");
			}
		}});
	}
	/**
	 * Returns a fresh ArrayList, so changes by the caller never reach the settings.
	 */
	public List<CompoundInfo> getExtraCompInfo() { return Lists.newArrayList(extraCompInfo); }

	void setExtraSpecInfo(final List<SpectrumInfo> infos) {		
		runOnUiThread(new Runnable() { @Override public void run() {

			if (!safeEquals(infos, extraSpecInfo)) {

				extraSpecInfo.clear();
				if (infos != null) 
					extraSpecInfo.addAll(infos);

				notifyListeners("ed.extraspecinfo");
			}
		}});
	}
	public List<SpectrumInfo> getExtraSpecInfo() { return Lists.newArrayList(extraSpecInfo); }

	void setTranspose(final boolean enabled) {
		runOnUiThread(new Runnable() { @Override public void run() {
				
			if (enabled != transpose) {
				transpose = enabled;
				notifyListeners("ed.transpose");
			}
		}});
	}
	public boolean isTranspose() { return transpose; }
	
	void loadFromPreferences() {
		// A blank or unknown key makes fromPersistKey return null, which falls back to millimolar
		// concentrations.
		ExportType type = ExportType.fromPersistKey(Prefs.getString("profiler.batchexp.type"));
		setExportType(type == null ? ExportType.CONCENTRATIONS_MM : type);
		
		UUID uuid = null;
		// Any parse failure, including a missing value or the marker string that savePreferences
		// writes for "no filter", leaves uuid null, which means no filter.
		try { uuid = UUID.fromString(Prefs.getString("profiler.batchexp.cset")); } catch (Throwable t) { } 
		setCsetFilter(uuid);
	
		List<CompoundInfo> compList = Lists.newLinkedList();
		String compInfoText = Prefs.getString("profiler.batchexp.cmpinfo");
		// The marker means no columns were saved, so the list stays empty; otherwise ids such as
		// "1,15" become CCID and CAS.
		if (!"** use hardcoded default **".equals(compInfoText))
			compList.addAll(CompoundInfo.parseList(compInfoText));
		setExtraCompInfo(compList);
		
		List<SpectrumInfo> specList = Lists.newLinkedList();
		String specInfoText = Prefs.getString("profiler.batchexp.specinfo");
		if (!"** use hardcoded default **".equals(specInfoText))
			specList.addAll(SpectrumInfo.parseList(specInfoText));
		setExtraSpecInfo(specList);
		
		setTranspose(Prefs.getBoolean("profiler.batchexp.transpose"));
	}
	/**
	 * Only the type, filter, info columns and transpose flag are saved; none of the file paths
	 * are.
	 */
	void savePreferences() {
		Prefs.setValue("profiler.batchexp.type", getExportType().getPersistKey());
		Prefs.setValue("profiler.batchexp.cset", 
				getCsetFilter() == null ? "** use hardcoded default **" : getCsetFilter().toString());
		
		// Each column is saved as its numeric id, joined by commas: FORMULA and SMILES give
		// "5,25". An empty selection joins to "" and is saved as the marker.
		String compInfoText = Joiner.on(',').join(Collections2.transform(getExtraCompInfo(), new Function<CompoundInfo, String>() {
			@Override
			public String apply(CompoundInfo input) {
				 return Integer.toString(input.getId());
			}}));
		
		Prefs.setValue("profiler.batchexp.cmpinfo", 
				Strings.isBlank(compInfoText) ? "** use hardcoded default **" : compInfoText);
		
		
		String specInfoText = Joiner.on(',').join(Collections2.transform(getExtraSpecInfo(), new Function<SpectrumInfo, String>() {
			@Override
			public String apply(SpectrumInfo input) {
				 return Integer.toString(input.getId());
			}}));
		
		Prefs.setValue("profiler.batchexp.specinfo", 
				Strings.isBlank(specInfoText) ? "** use hardcoded default **" : specInfoText);
		
		Prefs.setBoolean("profiler.batchexp.transpose", isTranspose());
	}
	/**
	 * Extra per-compound columns. The ids, not names or order, are what preferences hold, so
	 * changing an id would misread saved selections.
	 */
	public enum CompoundInfo implements LabelProvider {
		CCID(lrtableCCIDHeaderText$, 1), 
		FORMULA(lrtableMolFormulaHeaderText$, 5),
		MOL_WEIGHT(lrtableMolWeightHeaderText$, 10),
		CAS(refPanelCasCategoryText$, 15),
		INCHI(refPanelInchiCategoryText$, 20), 
		SMILES(refPanelSmilesCategoryText$, 25),
		CHEBI_ID(printf(exportPDataCompInfoChebiIDName$, ExternalRef.CHEBI.getDbName()), 30), 
		HMDB_ID(printf(exportPDataCompInfoHmdbIDName$, ExternalRef.HMDB.getDbName()), 35), 
		KEGG_ID(printf(exportPDataCompInfoKeggIDName$, ExternalRef.KEGG.getDbName()), 40), 
		PUBCHEM_ID(printf(exportPDataCompInfoPubchemIDName$, ExternalRef.PUBCHEM.getDbName()), 45), 
		TYPE(lrtableTypeHeaderText$, 50);
		; 
		
		private final String label;
		private final int id;
		
		private CompoundInfo(String label, int id) {
			checkNotNull(label);
			this.label = label;
			this.id = id;
		}

		@Override
		public String getLabel() { return label; }
		int getId() { return id; }
		
		/**
		 * Linear scan over the constants; returns null when no constant has the id.
		 */
		static CompoundInfo fromId(int id) {
			for (CompoundInfo info : CompoundInfo.values())
				if (info.getId() == id)
					return info;
			return null;
		}
		
		/**
		 * Splits on commas and trims each part. An id that matches no constant is skipped, while a
		 * non-numeric part logs and empties the whole list: "1, 99, 5" gives CCID, FORMULA, but
		 * "1,x" gives an empty list. Blank text also gives an empty list.
		 */
		static List<CompoundInfo> parseList(String text) {
			List<CompoundInfo> list = Lists.newLinkedList();
			if (!Strings.isBlank(text)) {
				String[] parts = text.split(",");
				
				try {
					for (String part : parts) {
						CompoundInfo info = fromId(Integer.parseInt(part.trim()));
						if (info != null)
							list.add(info);
					}
				} catch (NumberFormatException e) {
					Log.log("Couldn't parse CompoundInfo persist string: " + text);
					list.clear();
				}
			}
			
			// The result is immutable, so callers must copy it before changing it, as
			// setExtraCompInfo does.
			return ImmutableList.copyOf(list);
		}
	}
	/**
	 * Extra per-spectrum columns, saved by numeric id in the same way as CompoundInfo.
	 */
	public enum SpectrumInfo implements LabelProvider {
		PH(spectrumDetailsDialogPHLabelText$, 1),
		MAGNET_FREQ(spectrumDetailsDialogSpecFreqLabelText$, 5),
		CSI(spectrumDetailsDialogShapeIndLabelText$, 10),
		TRANSIENTS(spectrumDetailsDialogTransientsLabelText$, 15),
		PULSE_SEQ(spectrumDetailsDialogPulseSeqLabelText$, 20),
		;
		
		private final String label;
		private final int id;
		
		private SpectrumInfo(String labelText, int id) {
			checkNotNull(labelText);
			this.label = labelText;
			this.id = id;
		}

		@Override
		public String getLabel() { return label; }		
		int getId() { return id; }

		/**
		 * Returns the constant with this id, or null if none matches.
		 */
		static SpectrumInfo fromId(int id) {
			for (SpectrumInfo info : SpectrumInfo.values())
				if (info.getId() == id)
					return info;
			return null;
		}
		
		/**
		 * Same parsing rules as CompoundInfo.parseList: "10,20" gives CSI, PULSE_SEQ, an unknown
		 * id is dropped, and one bad number empties the list.
		 */
		static List<SpectrumInfo> parseList(String text) {
			List<SpectrumInfo> list = Lists.newLinkedList();
			if (!Strings.isBlank(text)) {
				String[] parts = text.split(",");
				
				try {
					for (String part : parts) {
						SpectrumInfo info = fromId(Integer.parseInt(part.trim()));
						if (info != null)
							list.add(info);
					}
				} catch (NumberFormatException e) {
					Log.log("Couldn't parse SpectrumInfo persist string: " + text);
					list.clear();
				}
			}
			
			return ImmutableList.copyOf(list);
		}
	}
	/**
	 * The kind of value exported; each constant has a short key used to save the choice to
	 * preferences.
	 */
	public enum ExportType implements LabelProvider {
		CONCENTRATIONS_MM(exportPDataConcsMMExportType$, "cncmm"), 
		CONCENTRATIONS_UM(exportPDataConcsUMExportType$, "cncum"), 
		CONCENTRATIONS_MGDL(exportPDataConcsMGDLExportType$, "cncdl"), 
		AREAS(exportPDataAreasExportType$, "area"), 
		MATCHED_CLUSTERS(exportPDataMatchedExportType$, "match"),
		TRANSFORM_STATUS(exportPDataTransformsExportType$, "xform"),
		STARRED_STATUS(exportPDataStarredExportType$, "star"),
		PINNED_STATUS(exportPDataPinnedExportType$, "pin"),
		COLORS(exportPDataColorsExportType$, "color"),
		;
		
		private final String label;
		
		// For preference persistence 
		private final String persistKey;
		
		private ExportType(String label, String persistKey) {
			checkNotNull(label);
			// Keys must be non-blank, and the assertion below rejects single quotes in them.
			checkArgument(!Strings.isBlank(persistKey));
			this.label = label;
			this.persistKey = persistKey;
			assert !this.persistKey.contains("'");
		}

		@Override
		public String getLabel() { return label; }
		String getPersistKey() { return persistKey; }
		
		/**
		 * The key must match exactly, case included; a blank or unknown key returns null, which
		 * loadFromPreferences turns into the default.
		 */
		static ExportType fromPersistKey(String key) {
			if (!Strings.isBlank(key)) 
				for (ExportType type : ExportType.values())
					if (type.getPersistKey().equals(key))
						return type;
			return null;
		}
	}
	
}
