package bratenia.ccma.a.c.projectfiles;

import bratenia.util.Strings;
import bratenia.util.file.PathUtil;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

/**
 * JavaBean representation to be used in the ProjectFile table in the ProjectPanel.  Immutable.
 */
class ProjectFile implements Comparable {

    // represents an illegal path
    private static final Path INVALID_PATH = Paths.get("adfsad");

    /**
     * Normalized and absolute; equals and hashCode depend only on this field.
     */
    private final Path absolutePath;
    private final Path projectRelativePath;
    /**
     * Read once at construction, so it does not follow later changes on disk.
     */
    private final boolean directory;

    /**
     * The project directory is used only to derive the relative path and is not kept.
     */
    ProjectFile(Path absolute, Path projectDir) {
        // test inputs
        Preconditions.checkNotNull(absolute);
        Preconditions.checkNotNull(projectDir);

        // set the absolute path for this file
        absolutePath = absolute.toAbsolutePath().normalize();

        // determine the relative project path for this file, if applicable
        if (isUnder(projectDir, absolute)) {
            projectRelativePath = relativize(projectDir, absolute);
        } else {
            // This sentinel is compared by identity, never by equals, so a real relative path with
            // the same text still counts as inside the project.
            projectRelativePath = INVALID_PATH;
        }

        // flag whether this File represents a directory
        directory = Files.isDirectory(absolute);
    }

    /** Returns the absolute path to this file. */
    public Path getAbsolutePath() {
        return absolutePath;
    }

    /**
     * Returns the project-relative path to this file.
     *
     * @return the project-relative path
     * @throws IllegalStateException if this File is NOT a sub-file of the project
     */
    public Path getProjectRelativePath() {
        // Files outside the project hold the sentinel, and asking them for a relative path fails
        // here.
        Preconditions.checkState(
                                 projectRelativePath != INVALID_PATH, "cannot use project path for an invalid project file: "
                                 + absolutePath);
        return projectRelativePath;
    }

    /** Tests whether this ProjectFile represents a directory or a file. */
    public boolean isDirectory() {
        return directory;
    }

    /**
     * Compares two ProjectFiles by the following order of precedence: 1.) ProjectFiles inside the project dir come
     * before those outside of it; 2.) inside the project dir, the directory parts of the paths are compared one by one
     * using a version-friendly compare; 3.) if those match, paths with fewer directory levels come first; 4.) at equal
     * depth directories come before files, then base names are compared version-friendly; 5.) ProjectFiles outside of
     * the project dir are ordered by their absolute paths.
     *
     * @return A negative number, 0, or a positive number as this File is less than, equal to, or greater than the
     * specified file.
     */
    public int compareProjects(ProjectFile pf) {
        Preconditions.checkNotNull(pf);

        // first see if we're testing the project file against itself
        if (equals(pf)) {
            return 0;
        }

        // determine if this ProjectFile is under the project
        boolean thisIsProjectFile = projectRelativePath != INVALID_PATH;
        boolean thatIsProjectFile = pf.projectRelativePath != INVALID_PATH;

        // compare based on location, storing the result of the comparison in the compare variable below
        int compare;

        if (!thisIsProjectFile && thatIsProjectFile) {
            // this is outside the project dir, pf is inside - put pf first in the list
            compare = 1;
        } else if (thisIsProjectFile && !thatIsProjectFile) {
            // this is inside the project dir, pf is outside - put pf second in the list
            compare = -1;
        } else if (!thisIsProjectFile && !thatIsProjectFile) {
            // both are outside the project dir - order by absolute paths instead
            compare = Strings.compareVersions(absolutePath.toString(), pf.absolutePath.toString());
        } else {
            // both are inside the project dir
            // iterate over the relative project paths one part at a time.  If at any point a project-friendly
            // compare is non-zero, stop and use the result.  If they are identical, proceed.
            Iterator iterator = projectRelativePath.iterator();
            Iterator other = pf.projectRelativePath.iterator();

            // determine count of directories (excluding actual file entries)
            int thisLength = directory ? projectRelativePath.getNameCount() : projectRelativePath.getNameCount() - 1;
            int thatLength = pf.directory ? pf.projectRelativePath.getNameCount() : pf.projectRelativePath.getNameCount()
                    - 1;

            // compare the directory paths part for part, using the shorter of the two for the number of loops
            compare = 0;
            // Only the shared leading directories are compared; any deeper levels are handled by
            // the length check below.
            int loops = Math.min(thisLength, thatLength);
            for (int index = 0; index < loops; index++) {
                Path o1 = (Path) iterator.next();
                Path o2 = (Path) other.next();
                compare = Strings.compareVersions(o1.toString(), o2.toString());
                if (compare != 0) {
                    break;
                }
            }

            // we've gotten this far only because the directory paths are the match
            if (compare == 0) {
                // first, check for number of directories
                if (thisLength == thatLength) {
                    // directories match so organize by directories first, files second
                    if (directory && !pf.directory) {
                        compare = -1;
                    } else if (!directory && pf.directory) {
                        compare = 1;
                    } else {
                        // directories only match or files only match
                        // order using project-friendly file sort
                        String o1 =
                                  PathUtil.getBaseName(projectRelativePath).
                                toString();
                        String o2 = PathUtil.getBaseName(pf.projectRelativePath).toString();
                        // Directories are compared by base name too, so the directory a/b and a
                        // file at the same level are both ordered by their last name.
                        return Strings.compareVersions(o1, o2);
                    }
                } else {
                    // one of the paths has more directories - the one with fewer comes first
                    compare = thisLength - thatLength;
                }
            }
        }
        return compare;
    }

    //-----------------------------------------------------------------------*\
    // java.lang.Object Methods
    //-----------------------------------------------------------------------*/

    @Override
    public String toString() {
        // Prints the sentinel's text for files outside the project.
        return "[ " + projectRelativePath + " ]";
    }

    @Override
    public boolean equals(Object other) {
        boolean isEqual = false;

        // two entries are equal when their absolute paths are
        if (other instanceof ProjectFile) {
            ProjectFile pf = (ProjectFile) other;
            isEqual = absolutePath.equals(pf.absolutePath);
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        return absolutePath.hashCode();
    }

    //-----------------------------------------------------------------------*\
    // Private Utility Methods
    //-----------------------------------------------------------------------*/

    /**
     * Determines the path relative to the project directory for the given file.  Will cause an exception to be
     * thrown if the file does not lie under the project directory.
     *
     * @param projectDir The project directory to which the given file must be related.
     * @param file The file for which the relative project path needs to be determined.
     * @return The relative path for the given file.
     * @throws IllegalStateException If the given file did not fall under the project directory.
     */
    private static Path relativize(Path projectDir, Path file) {
        Preconditions.checkNotNull(projectDir, "cannot use this method when the project dir is null!");
        Path absoluteFile = file.toAbsolutePath();
        Preconditions.checkState(isUnder(projectDir, absoluteFile), absoluteFile
                                                                    + " cannot be made relative to project dir: " + projectDir);
        // The file path is made absolute but not normalized, so ".." segments in it can remain in
        // the result.
        return projectDir.normalize().relativize(absoluteFile);
    }

    /**
     * Determines whether the given path is properly located under the given root directory.
     *
     * @param root The folder the the path must be under.
     * @param path The path to be tested.
     * @return true If the path is under the given root directory.
     */
    private static boolean isUnder(Path root, Path path) {
        Preconditions.checkNotNull(root);
        Preconditions.checkNotNull(path);

        // create the absolute paths of both input paths
        boolean underDir = false;
        Path rootDir = root.toAbsolutePath().normalize();
        // The walk starts at the parent, so a path equal to the root is not counted as under it.
        Path parent = path.toAbsolutePath().normalize().getParent();

        // walk up the directory structure until either the root directory is found or no parent is left
        while (parent != null) {
            if (parent.equals(rootDir)) {
                underDir = true;
                break;
            }
            parent = parent.getParent();
        }
        return underDir;
    }

    @Override
    public int compareTo(Object o) {
        // compare against project files
        return compareProjects((ProjectFile) o);
    }
}
