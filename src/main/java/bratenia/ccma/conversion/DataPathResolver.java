package bratenia.ccma.conversion;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.ui.FileType;
import bratenia.util.file.PathUtil;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Helper class for resolving file paths for imported data.
 */
public final class DataPathResolver {

    /** Default leaf name used when no better name can be derived from the input path. */
    protected static final Path defaultPath =
        Paths.get(CommonMessages.moduleStateDefaultUnbackedFilename$ + FileType.CNX.getExtension());

    /**
     * Determines suggested directory and file name for new file based on input data file path.
     * Path elements are:
     * <ol>
     * <li>Path&Filename</li>
     * <li>Directory</li>
     * </ol>
     * 
     * @param input the path to the input data file
     * @return Path&Filename and Directory
     */
    public static Path[] resolvePaths(Path input) {
        Preconditions.checkNotNull(input);
        Path pathName;
        Path dirName = null;

        input = input.toAbsolutePath();
        Path name = input.getParent();
        // A path with no parent (a filesystem root after toAbsolutePath) is used as its own
        // directory, so the fallback directory is never null here.
        dirName = name == null ? input : name;

        pathName = defaultPath;
        // Fallback pair when the format is unknown or has no case below: the default name placed
        // beside the input.
        Path[] paths = new Path[] { pathName, dirName };

        // A null result means the format was not recognised, and the fallback pair is returned
        // unchanged.
        bratenia.ccma.converter.filetype.FileType ft = bratenia.ccma.converter.filetype.FileType.detect(input);

        // Use file type to determine how much of remaining path needs to be investigated.
        if (ft != null) {
            switch (ft) {
            // No extra analysis needed
            case JCAMP:
            case JCAMP_FID:
                paths = resolveJcampPaths(input);
                break;
            case NMRPIPE_FID:
                paths = resolveNmrPipeFidPaths(input);
                break;
            case NMRPIPE_FT2:
                paths = resolveNmrPipeFt2Paths(input);
                break;
            case MNOVA:
                paths = resolveMnovaPaths(input);
                break;
            case JEOL_FID:
            case JEOL_PROC:
                paths = resolveJeolPaths(input);
                break;

            // Need to find parent file path
            case AGILENT_FID:
                paths = resolveAgilentFidPaths(input);
                break;
            case BRUKER_FID:
                paths = resolveBrukerFidPaths(input);
                break;

            // Expno analysis
            case BRUKER_1R:
                paths = resolveBruker1rPaths(input);
                break;

            case AGILENT_PHASEFILE:
                paths = resolveAgilentPhasefilePaths(input);
                break;
            // Formats without a resolver keep the fallback pair, so adding a SourceFormat value
            // needs no change here unless it needs its own name.
            default:
                break;
            }
        }

        return paths;
    }

    /**
     * Returns the first element of {@link #resolvePaths(Path)}, the suggested file name for the
     * new file based on input data file path.
     * 
     * @param input the path to the input data file
     * @return the suggested file name
     */
    public static Path resolveDirectory(Path input) {
        // Index 0 is the suggested file name, not the directory; index 1 holds the directory.
        return resolvePaths(input)[0];
    }

    /**
     * Generates a filename for conversions from Agilent FIDs. Checks to see if the FID file is
     * contained within a {@code <something>.fid} file bundle and uses the bundle file name if it
     * is. Otherwise the default name is used.
     * 
     * @param input the path to the FID data file being converted
     * @return the suggested file name and directory for the new CNX model file
     */
    protected static Path[] resolveAgilentFidPaths(Path input) {
        Preconditions.checkNotNull(input);
        // Default if filetype differs
        Path pathName = defaultPath;
        // Directory used when the parent is not a .fid bundle; null only if the input has no
        // parent.
        Path dirName = input.getParent();

        Path parentDir = input.getParent();

        // The extension is compared with its dot and is case-sensitive, so "X.FID" is not treated
        // as a bundle.
        if (parentDir != null && PathUtil.getExtension(parentDir).equals(".fid")) {
            // Input file is *.fid/fid. Extract the base name of the
            // containing directory
            Path newBase = PathUtil.changeExtension(parentDir, FileType.CNX.getExtension(), ".fid");
            pathName = PathUtil.getBaseName(newBase);
            // The new file goes beside the bundle rather than inside it; this is null if the
            // bundle sits at a root.
            dirName = parentDir.getParent();
        }

        return new Path[] { pathName, dirName };
    }

    /**
     * Generates a filename for conversions from Agilent phasefiles. Checks to see if the phasefile
     * is contained within a {@code <something>.fid} file bundle and uses the bundle file name if it
     * is. Otherwise the default name is used.
     * 
     * @param input the path to the phasefile data file being converted
     * @return the suggested file name and directory for the new CNX model file
     */
    protected static Path[] resolveAgilentPhasefilePaths(Path input) {
        Preconditions.checkNotNull(input);
        // Default if filetype differs
        Path pathName = defaultPath;
        Path dirName = input.getParent();

        // First check to see if file is contained in an Agilent "fid" file bundle
        Path parentDir = input.getParent();
        // Level one: the phasefile sits directly inside the .fid bundle.
        boolean isFidFile = parentDir != null && PathUtil.getExtension(parentDir).equals(".fid");

        // If the "fid" file bundle is not immediately adjacent, maybe one directory up?
        if (!isFidFile && parentDir != null) {
            // Level two: the phasefile sits one directory deeper, e.g. "a.fid/datdir/phasefile";
            // no further levels are searched.
            parentDir = parentDir.getParent();
            isFidFile = parentDir != null && PathUtil.getExtension(parentDir).equals(".fid");
        }

        if (isFidFile) {
            // Use the original fid file name to generate the cnx file name
            Path newBase = PathUtil.changeExtension(parentDir, FileType.CNX.getExtension(), ".fid");
            pathName = PathUtil.getBaseName(newBase);
            // parentDir now points at whichever level matched, so the output directory is the
            // bundle's own parent.
            dirName = parentDir.getParent();
        }

        return new Path[] { pathName, dirName };
    }

    /**
     * Generates a filename for conversions from Bruker 1r files. Checks to see if file is contained
     * in a directory under a {@code pdata} directory and if so uses the surrounding directory names
     * for the new file name. Otherwise the default name is used.
     * 
     * @param input the path to the 1r file being converted
     * @return the suggested file name and directory for the new CNX model file
     */
    protected static Path[] resolveBruker1rPaths(Path input) {
        Preconditions.checkNotNull(input);
        // Default if filetype differs
        Path pathName = defaultPath;
        Path dirName = input.getParent();

        Path parentDir = input.getParent();
        Path grandParentDir = parentDir == null ? null : parentDir.getParent();

        boolean isConverted = false;
        // Matches ".../<name>/pdata/<procno>/1r" with a case-insensitive "pdata", and requires a
        // directory above pdata to name the file from.
        if (grandParentDir != null && PathUtil.getBaseName(grandParentDir).toString().toLowerCase().equals("pdata")
                && grandParentDir.getParent() != null) {
            isConverted = true;
        }

        if (isConverted) {
            // Found the pdata directory
            // Try to create a meaningful file name from the surrounding
            // (one) directory names
            return resolveRelatedPaths(grandParentDir,
                    (ConverterMessages.conversionResultsProcessedPrefix$
                       + PathUtil.getBaseName(parentDir).toString() + FileType.CNX.getExtension()));
        }
        return new Path[] { pathName, dirName };
    }

    /**
     * Generates a filename for conversions from Bruker FIDs. The names are taken from the
     * surrounding directories of the {@code pdata} directory beside the FID. The first source
     * examined is the spectrum directory containing the FID and if that is numeric, the data
     * directory above that is added.
     * 
     * @param input the path to the FID data file being converted
     * @return the suggested file name and directory for the new CNX model file
     */
    protected static Path[] resolveBrukerFidPaths(Path input) {
        Preconditions.checkNotNull(input);
        // Default if filetype differs
        Path pathName = defaultPath;
        Path dirName = input.getParent();

        Path parentDir = input.getParent();
        // pdata is built by resolve only and need not exist, so any FID with a parent goes through
        // resolveRelatedPaths.
        Path pdata = parentDir == null ? null : parentDir.resolve("pdata");

        if (pdata != null) {
            // Passing pdata makes the FID's own directory the first one checked for a numeric
            // name, the same level a 1r reaches through its pdata.
            return resolveRelatedPaths(pdata, FileType.CNX.getExtension());
        }

        return new Path[] { pathName, dirName };
    }

    /**
     * Generates a filename for conversions based on related directory names. This is intended to be
     * used with Bruker 1r and fid files. Those file naming conventions naturally contain a numeric
     * directory which contains processed and raw data, but attempts should also be made to include
     * data from other directories.
     * <p>
     * In the first level directory, the data directory is compared to a number. If the directory is
     * also numeric, one additional level of directories is searched for data directory name.
     * Data directories (leaves) are examined before higher organizational directors (trunks).
     * </p>
     * 
     * @param dataDir the directory closest to the data file of interest
     * @param extension the suffix appended to the file name; nothing is appended if this is null
     * 
     * @return the suggested file name and directory for the new CNX model file
     */
    private static Path[] resolveRelatedPaths(Path dataDir, String extension) {
        Preconditions.checkNotNull(dataDir);
        
        Path trunk = null;
        Path branch = null;
        Path leaf = null;
        Path parentDir = dataDir.getParent();

        if (parentDir != null) {
            boolean isNumericalDir = false;
            try {
                String s = PathUtil.getBaseName(parentDir).toString();
                // Only canonical integers count: "10" passes, while "010" and "+10" fail the
                // round-trip comparison, and values beyond int range throw and count as
                // non-numeric.
                isNumericalDir = (new Integer(s)).toString().equals(s);
            } catch (NumberFormatException ex) {
                isNumericalDir = false;
            }

            Path parentsParent = parentDir.getParent();

            // If the pdata directory parent isn't numeric, use it. Otherwise
            // append grandparent name to create meaningful name
            if (!isNumericalDir) {
                // A non-numeric directory is itself the name, and the output goes one level up
                // from it.
                trunk = parentDir;
                leaf = parentsParent;
            } else {
                // For Bruker data shaped like ".../sample/10/pdata", trunk is "sample" and branch
                // is "10", giving "sample" + exp prefix + "10" + extension, saved in the directory
                // above "sample".
                branch = parentDir;
                if (parentsParent != null) {
                    trunk = parentsParent;
                    leaf = trunk.getParent();
                }
            }
        }

        Path pathName;
        if (trunk == null) {
            pathName = defaultPath;
            // Only reached when dataDir has no parent, so this is null whenever dataDir itself has
            // no parent.
            leaf = dataDir.getParent();
        } else {
            pathName = Paths.get(PathUtil.getBaseName(trunk).toString()
                + (branch == null ? ""
                        : ConverterMessages.conversionResultsExpPrefix$ + PathUtil.getBaseName(branch).toString())
                + (extension == null ? "" : extension));
        }
        // leaf can be null when trunk sits at a filesystem root.
        return new Path[] { pathName, leaf };
    }

    /**
     * Generates a filename for conversions from JCAMP files. All JDX extensions associated with
     * JCAMP files are replaced with {@code .cnx}.
     * 
     * @param input the path to the JCAMP file being converted
     * @return the suggested file name and directory for the new CNX model file
     */
    protected static Path[] resolveJcampPaths(Path input) {
        Preconditions.checkNotNull(input);
        // Need to convert type to new conversion extension
        Path pathName = PathUtil.changeExtension(input, FileType.CNX.getExtension(), ".jdx", ".jcm", ".dx",
                ".dx1");
        // Only the leaf name is returned, so the directory is always the input's parent.
        return new Path[] { PathUtil.getBaseName(pathName), input.getParent() };
    }

    /**
     * Generates a filename for conversions from JEOL files (JDF). All JDF extensions are replaced
     * with {@code .cnx}.
     * 
     * @param input the path to the JEOL file being converted
     * @return the suggested file name and directory for the new CNX model file
     */
    protected static Path[] resolveJeolPaths(Path input) {
        Preconditions.checkNotNull(input);
        // Need to convert type to new conversion extension
        Path pathName = PathUtil.changeExtension(input, FileType.CNX.getExtension(), ".jdf");
        return new Path[] { PathUtil.getBaseName(pathName), input.getParent() };
    }

    /**
     * Generates a filename for conversions from NMRPipe FIDs. The {@code .fid} extension is
     * replaced with {@code .cnx}.
     * 
     * @param input the path to the NMRPipe file being converted
     * @return the suggested file name and directory for the new CNX model file
     */
    protected static Path[] resolveNmrPipeFidPaths(Path input) {
        Preconditions.checkNotNull(input);
        // Need to convert type to new conversion extension
        Path pathName = PathUtil.changeExtension(input, FileType.CNX.getExtension(), ".fid");
        return new Path[] { PathUtil.getBaseName(pathName), input.getParent() };
    }

    /**
     * Generates a filename for conversions from NMRPipe files. The {@code .ft2} extension is
     * replaced with {@code .cnx}.
     * 
     * @param input the path to the NMRPipe file being converted
     * @return the suggested file name and directory for the new CNX model file
     */
    protected static Path[] resolveNmrPipeFt2Paths(Path input) {
        Preconditions.checkNotNull(input);
        // Need to convert type to new conversion extension
        Path pathName = PathUtil.changeExtension(input, FileType.CNX.getExtension(), ".ft2");
        return new Path[] { PathUtil.getBaseName(pathName), input.getParent() };
    }

    /**
     * Generates a filename for conversions from Mnova files. The {@code .mnova} extension is
     * replaced with {@code .cnx}.
     * 
     * @param input the path to the Mnova file being converted
     * @return the suggested file name and directory for the new CNX model file
     */
    protected static Path[] resolveMnovaPaths(Path input) {
        Preconditions.checkNotNull(input);
        // Need to convert type to new conversion extension
        Path pathName = PathUtil.changeExtension(input, FileType.CNX.getExtension(), ".mnova");
        return new Path[] { PathUtil.getBaseName(pathName), input.getParent() };
    }

}
