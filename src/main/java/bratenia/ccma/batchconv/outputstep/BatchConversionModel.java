/*
 * Holds the state that the batch conversion wizard pages share: the chosen paths, the scanned
 * spectra grouped by file type, the chosen file type, the conversion settings and the panel that
 * edits them, and the output location. Each setter passes a runnable to runOnUiThread. That
 * runnable compares the new value with the current one and, only when they differ, stores it and
 * calls notifyListeners with a "bc." property name. Changes cascade: new chosen files clear the
 * spectra map, and a new spectra map resets the file type, the max-file-name flag and the
 * overwrite state. Pages subscribe to these property names to rebuild themselves.
 */
package bratenia.ccma.batchconv.outputstep;

import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.converter.filetype.FileType;
import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;
import bratenia.ccma.wizard.LabeledItem;
import bratenia.util.GuiUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * BatchConversionModel provides shared state between wizard pages.
 * 
 */
public final class BatchConversionModel extends LabeledItem
{
    /**
     * Never null: setChosenFiles turns a null argument into an empty array, and getChosenFiles
     * hands out clones.
     */
    private Path[] chosenFiles = new Path[0];
    /**
     * Maps a converter FileType to the list of paths of that type. setSourceSpectra replaces the
     * whole map rather than editing it.
     */
    private Map sourceSpectra = Maps.newHashMap();
    /**
     * Stays null until a settings panel reports settings through setConversion.
     */
    private ConversionConditions conversion = null;
    private ProcessingOptionsPanel conversionView = null;
    /**
     * Reset to false whenever a different spectra map is stored.
     */
    private boolean maxFileNameFound = false;
    /**
     * Starts as UNKNOWN and returns to UNKNOWN whenever a different spectra map is stored, so the
     * user must pick a type again.
     */
    private FileType fileType = FileType.UNKNOWN;
    private boolean outputNextToSrc = false;
    private Path outputDir = null;
    /**
     * Null means no overwrite decision; a new spectra map resets it to null.
     */
    private OverwriteState overwriteState = null;

    /**
     * Package-private, so only classes in this package create the model; BatchConversionWizard
     * does so and hands it to its pages as the wizard result.
     */
    BatchConversionModel()
    {
    }
    @Override
    public void dispose()
    {
        super.dispose();
    }
    
    /**
     * Builds a multi-line summary. For example, with 3 chosen files and no list for the current
     * type, it reports 3 chosen files and 0 source spectra. The last line shows either the
     * output-next-to-source flag or the output directory, never both.
     */
    @Override
    public String getLabel()
    {
        // The map may have no list for the current fileType, which counts as zero spectra.
        final List spectra = (List) sourceSpectra.get(fileType);
        final int sz = spectra == null ? 0 : spectra.size();
        return "   Chosen Files:                  " + getChosenFiles().length + "\n" + 
                "   FileType:                      " + fileType.getDescription() + "\n" +
                "   Source Spectra:                " + sz + "\n" +
                "   Conversion:                    " + conversion + "\n" +
                (outputNextToSrc ? "   Output Next to Src:            " + outputNextToSrc : "   Output Dir:                    " + outputDir);
    }
    
    
    // ------------------------------------------------------------------------
    // Accessors & Mutators
    // ------------------------------------------------------------------------
    
    /** @return a copy of the list of files that have been selected by the user. */
    Path[] getChosenFiles()
    {
        assert chosenFiles != null;
        // Cloning means callers cannot change the model's array through the returned one.
        return chosenFiles.clone();
    }
    
    /**
     * Copies or replaces the argument before scheduling, so later edits to the caller's array do
     * not reach the runnable.
     */
    void setChosenFiles(final Path[] files)
    {
        final Path[] fs;
        if (files == null) {
            fs = new Path[0];
        }
        else {
            fs = files.clone();
        }
        runOnUiThread(new Runnable() {
            @Override
			public void run() {
                // Compares element by element. Passing the same paths in the same order changes
                // nothing and fires no event, so the spectra are not cleared.
                if (!Arrays.equals(fs, chosenFiles)) {
                    chosenFiles = fs;
                    // New files make the old scan result stale. Storing an empty map here also
                    // triggers setSourceSpectra's resets of the file type, the flag and the
                    // overwrite state.
                    setSourceSpectra(new HashMap());
                    notifyListeners("bc.chosenfiles");
                }
            }});
    }
    
    /**
     * @return A Map<FileType,List<Path>> whose lists are unmodifiable
     */
    public Map getSourceSpectra()
    {
        // Returns the stored map itself rather than a copy. The lists inside it are the
        // unmodifiable copies made by setSourceSpectra.
        return sourceSpectra;
    }
    
    /**
     * A null argument yields an empty map. Each key's collection is copied into a new ArrayList
     * and wrapped as unmodifiable, so the caller's collections can change later without affecting
     * the model.
     */
    void setSourceSpectra(final Map ss)
    {
        final Map tmp = Maps.newHashMap();
        
        if (ss != null) {
            for (final Iterator it = ss.keySet().iterator(); it.hasNext(); ) {
                final FileType key = (FileType) it.next();
                tmp.put(key, Collections.unmodifiableList(new ArrayList((Collection) ss.get(key))));
            }
        }
        
        Collections.unmodifiableMap(tmp);
        runOnUiThread(new Runnable() {
            @Override
			public void run() {
                // Map equality compares keys and list contents. Rescanning to an identical result
                // therefore keeps the chosen file type and settings and fires nothing.
                if (!tmp.equals(sourceSpectra)) {
                    // Choices that depended on the previous spectra are requested to reset before
                    // the new map is stored and announced.
                    setFileType(FileType.UNKNOWN);
                    setMaxFileNameFound(false);
                    setOverwriteState(null);
                    sourceSpectra = tmp;
                    notifyListeners("bc.sourcespectramap");
                }
            }});
    }
    
    public ConversionConditions getConversion()
    {
        return conversion;
    }
    
    void setConversion(final ConversionConditions conv)
    {
        // A null conversion fails with NullPointerException on the calling thread, before anything
        // is scheduled.
        Preconditions.checkNotNull(conv);
        runOnUiThread(new Runnable() {
            @Override
			public void run() {
                if (!conv.equals(conversion)) {
                    conversion = conv;
                    notifyListeners("bc.conversion");
                }
            }});
    }
    
    ProcessingOptionsPanel getConversionView()
    {
        return conversionView;
    }
    
    void setConversionView(final ProcessingOptionsPanel cv)
    {
        runOnUiThread(new Runnable() {
            @Override
			public void run() {
                // The new value may be null: ChooseCalibSettingsStep clears the view with null for
                // an UNKNOWN type and when the page is released.
                if (!GuiUtils.safeEquals(cv, conversionView)) {
                    conversionView = cv;
                    notifyListeners("bc.conversionview");
                }
            }});
    }
    
    boolean isMaxFileNameFound()
    {
        return maxFileNameFound;
    }
    
    void setMaxFileNameFound(final boolean mfzf)
    {
        runOnUiThread(new Runnable() {
            @Override
			public void run() {
                if (mfzf != maxFileNameFound) {
                    maxFileNameFound = mfzf;
                    notifyListeners("bc.maxfilenamefound");
                }
            }});
    }
    
    public FileType getFileType()
    {
        return fileType;
    }
    
    void setFileType(final FileType ft)
    {
        // Unlike setConversion, a null type fails with IllegalArgumentException; UNKNOWN is the
        // value that means no type is chosen.
        if (ft == null) {
            throw new IllegalArgumentException("bad filetype!");
        }
        
        runOnUiThread(new Runnable() {
            @Override
			public void run() {
                if (ft != fileType) {
                    fileType = ft;
                    notifyListeners("bc.filetype");
                }
            }});
    }
    
    public boolean isOutputNextToSrc()
    {
        return outputNextToSrc;
    }
    
    void setOutputNextToSrc(final boolean onts)
    {
        runOnUiThread(new Runnable() {
            @Override
			public void run() {
                if (onts != outputNextToSrc) {
                    outputNextToSrc = onts;
                    notifyListeners("bc.outputnexttosrc");
                }
            }});
    }
    
    public Path getOutputDir()
    {
        return outputDir;
    }
    
    void setOutputDir(final Path o)
    {
        runOnUiThread(new Runnable() {
            @Override
			public void run() {
                if (!GuiUtils.safeEquals(o, outputDir)) {
                    outputDir = o;
                    notifyListeners("bc.outputdir");
                }
            }});
    }
    
    OverwriteState getOverwriteState()
    {
        return overwriteState;
    }
    
    void setOverwriteState(final OverwriteState os)
    {
        runOnUiThread(new Runnable() {
            @Override
			public void run() {
                // Compares by identity, so passing a distinct OverwriteState with the same flags
                // still replaces the stored one and notifies listeners.
                if (os != overwriteState) {
                    overwriteState = os;
                    notifyListeners("bc.overwritestate");
                }
            }});
    }
    
    // ------------------------------------------------------------------------
    // Nested Types
    // ------------------------------------------------------------------------
    
    public static class OverwriteState
    {
        /**
         * Both flags are fixed at construction; the type is immutable, which is why it can be
         * shared through the model.
         */
        private final boolean outputFlag;
        private final boolean overwriteFlag;
        
        OverwriteState(final boolean o, final boolean ow)
        {
            outputFlag = o;
            overwriteFlag = ow;
        }
        
        public boolean isOutputFlag()
        {
            return outputFlag;
        }
        
        public boolean isOverwriteFlag()
        {
            return overwriteFlag;
        }
        
        @Override
		public boolean equals(final Object other)
        {
            boolean result = false;
            
            if (other instanceof OverwriteState) {
                final OverwriteState os = (OverwriteState) other;
                // Two states are equal only when both flags match.
                result = outputFlag == os.outputFlag && overwriteFlag == os.overwriteFlag;
            }
            return result;
        }
        
        @Override
		public int hashCode()
        {
            // Sums Boolean.hashCode values, which are 1231 for true and 1237 for false. For
            // example, (true, false) and (false, true) both give 2468, a shared hash that stays
            // consistent with equals.
            return ((Boolean) outputFlag).hashCode() + ((Boolean) overwriteFlag).hashCode();
        }
    }
}
