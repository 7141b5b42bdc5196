/*
 * Holds the rows of the project tree and keeps them in step with the disk. Each root change,
 * expand or collapse starts a ProjectScanThread, which lists matching files and child directories
 * away from the graphics thread. It then posts the new root, the additions and removals, and the
 * updated expanded set back to the graphics thread. The expanded set, root, pending paths and
 * listeners are used on the graphics thread. The cancellation latch is guarded by the panel's
 * monitor, and scanLock lets only one scan body run at a time. Listeners hear about root changes,
 * scan start and stop, and every table change.
 */
package bratenia.ccma.a.c.projectfiles;

import bratenia.ccma.converter.filetype.FileType;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.NamedThread;
import bratenia.util.command.Sleeper;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;
import bratenia.util.ratio.Latch;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class ProjectTableModel extends ProjectFileTableModel implements TableModelListener{


    private final AbstractProjectPanel panel;
    /**
     * Changed only in the runnable a finished scan posts to the graphics thread; it becomes null
     * when the scan's path list is empty.
     */
    private Path rootDir = null;
    /**
     * Directories whose direct children are currently rows. A root replacement clears it, so the
     * root itself is never in it; in other scans the root goes first in the path list instead.
     */
    private final Set expandedPaths = Sets.newHashSet();
    /**
     * Held for the whole body of a scan thread, so a second scan waits until the first one has
     * finished.
     */
    private Object scanLock = new Object();
    /**
     * Non-null from construction and while a scan runs, null once a scan ends. start() uses null
     * to mean idle, and tripping it makes the running scan throw away what it found.
     */
    private Latch cancellation = new Latch();
    /**
     * Directories announced as being scanned; they are filled when a scan starts and cleared when
     * it reports its end.
     */
    private final Set pendingPaths = Sets.newHashSet();
    /**
     * A set, so adding the same listener twice registers it once.
     */
    private final Set listeners = Sets.newHashSet();
    
    ProjectTableModel(AbstractProjectPanel aPanel, Path aRootDir) {

        super();

        Preconditions.checkNotNull(aPanel);

        panel = aPanel;

        // The model listens to itself so that every table change, including those from addFiles,
        // removeFiles and cell updates, reaches the scan listeners as onChanged.
        addTableModelListener(this);

        // The root is made absolute and normalized now, but the first scan waits until the
        // workspace is shown; the runnable reads the field again when it runs.
        rootDir = aRootDir.toAbsolutePath().normalize();
        panel.getWorkspace().runWhenShown(new Runnable(){
            @Override
            public void run() {
                setRootDir(rootDir);
            }
        });

    }

    public void dispose(){

        removeTableModelListener(this);

        // Uses the panel's monitor, the same lock that start() and run() use around the
        // cancellation field.
        synchronized (panel){
            if (cancellation != null){
                // Tripping the latch makes the running findFiles stop; that scan then clears its
                // file set.
                cancellation.trip();
            }
        }
    }

    Path getRootDir() {
        return rootDir;
    }

    boolean isExpanded(Path aPath){
        GraphicsThreads.checkGraphicsThread(true);
        return expandedPaths.contains(aPath);
    }

    /**
     * Always starts a root-replacing scan, even for the same path; that scan cancels any running
     * one, and rootDir only changes when the scan's result is applied.
     */
    void setRootDir(Path aPath) {

        Preconditions.checkNotNull(aPath);

        GraphicsThreads.checkGraphicsThread(true);

        (new ProjectScanThread(true, aPath)).start();

    }

    void expand(Path aPath){

        GraphicsThreads.checkGraphicsThread(true);

        // A directory that is already expanded starts no scan.
        if (expandedPaths.contains(aPath)){
            return;
        }

        // Example: with root /p, expanded {/p/a} and a call to expand /p/b, the list is [/p, /p/a,
        // /p/b]. scan() skips index 0 and the paths already expanded, so only /p/b is listed from
        // disk.
        List pathList = Lists.newArrayList();
        pathList.add(rootDir);
        pathList.addAll(expandedPaths);
        pathList.add(aPath);
        (new ProjectScanThread(false, (Path[]) pathList.toArray(new Path[0]))).start();

    }

    void collapse(Path aPath){

        if (!expandedPaths.contains(aPath)){
            return;
        }

        // The list is the root plus every expanded path except aPath. scan() reports an expanded
        // path that is missing from the list as removed. Example: expanded {/p/a, /p/b} and a
        // collapse of /p/a give [/p, /p/b], with /p/a removed and nothing to scan.
        List pathList = Lists.newArrayList();
        pathList.add(rootDir);

        for (Object o : expandedPaths){
            Path expandedPath = (Path)o;
            if (!expandedPath.equals(aPath)){
                pathList.add(expandedPath);
            }
        }

        (new ProjectScanThread(false, (Path[]) pathList.toArray(new Path[0]))).start();

    }

    /**
     * A null listener is ignored.
     */
    void addListener(ProjectScanListener aListener){
        if (aListener != null){
            listeners.add(aListener);
        }
    }

    void removeListener(ProjectScanListener aListener){
        if (aListener != null){
            listeners.remove(aListener);
        }
    }

    private void fireRootChanged(Path aOldPath, Path aNewPath) {

        GraphicsThreads.checkGraphicsThread(true);

        for (Object o : listeners){
            ((ProjectScanListener)o).onRootChanged(aOldPath, aNewPath);
        }

    }

    private void fireScanChanged(boolean aToggle, Set aWorkingScanSet) {

        GraphicsThreads.checkGraphicsThread(true);

        for (Object o : listeners){
            ((ProjectScanListener)o).onScanStateChanged(aToggle, aWorkingScanSet);
        }

    }

    /**
     * Relays every table event to each ProjectScanListener as onChanged.
     */
    @Override
    public void tableChanged(TableModelEvent aEvent) {

        GraphicsThreads.checkGraphicsThread(true);

        for (Object o : listeners){
            ((ProjectScanListener)o).onChanged();
        }

    }

    /**
     * A scanner thread that utilizes path matcher results to announce filesystem events and updates to the
     * model. This thread manages ownership of scanning the root filesystem. The work done here is
     * read only and non-UI.
     */
    private class ProjectScanThread extends NamedThread{

        /**
         * Element 0 is always treated as the root, both in scan() and when the result sets
         * rootDir.
         */
        private final List paths;
        private final boolean replaceRoot;

        private ProjectScanThread(boolean aReplaceRoot, Path ... aPaths){

            super("ProjectPanelScannerThread");

            replaceRoot = aReplaceRoot;
            // A null array, or one whose first element is null, becomes an empty list, and
            // applying an empty list sets rootDir to null.
            paths = Lists.newArrayList((aPaths != null && (aPaths.length <= 0 || aPaths[0] != null)) ? aPaths : new Path[0]);

        }

        @Override
        public synchronized void start(){

            GraphicsThreads.checkGraphicsThread(true);
            synchronized (panel){
                // A root replacement always starts and trips the current scan. Any other scan
                // starts only when cancellation is null, that is when no scan is running;
                // otherwise the request is dropped and nothing is scanned.
                if (cancellation == null || replaceRoot){
                    if (replaceRoot && cancellation != null){
                        cancellation.trip();
                    }
                    super.start();
                }
            }

        }

        @Override
        public void run() {

            // Only one scanner can actually cull the file system at a time.
            synchronized(scanLock){

                // Create the cancellation latch for this scan job
                Throwable error = null;
                // A fresh latch for this job is published under the panel lock, so dispose or a
                // later root replacement can trip this scan.
                synchronized(panel){
                    cancellation = new Latch();
                }

                // Perform the Scanning
                try{
                    scan();
                }
                catch (Throwable aError){
                    // Catch the error and throw it back to the thread exception handler (outside of locking).
                    error = aError;
                }
                finally {
                    // On the graphics thread, update the cursor and spinner state of the panel based on
                    // any scanning state.
                    if (!pendingPaths.isEmpty()){
                        // If scan() threw after announcing its paths, this still reports the scan
                        // as ended so the spinner and wait cursor are cleared.
                        GraphicsThreads.runOnGraphicsThread(new Runnable(){
                            @Override
                            public void run() {
                                fireScanChanged(false, Sets.newHashSet(pendingPaths));
                                pendingPaths.clear();
                            }
                        });
                    }
                }
                synchronized(panel){
                    // Back to null, which lets the next expand or collapse request start.
                    cancellation = null;
                }

                // If an error occurred, do all logging and error handling outside of the panel lock.
                if (error != null){
                    Log.logWithCause("Error encountered scanning filesystem:", error);
                    // The error is logged and rethrown only after the scan lock's work is done,
                    // and it reaches the thread's uncaught-exception handling.
                    throw new RuntimeException(error);
                }
            }
        }

        private void scan(){

            // Run the scan process
            final Set toScan = Sets.newHashSet();
            final Set removed = Sets.newHashSet();

            // A root replacement scans every given path, the root included, and marks nothing as
            // removed.
            if (replaceRoot){
                // The new root selection scan. Applies the new root path and automatically expands it (the root-path)
                toScan.addAll(paths);
            }
            else{

                // Scan the explicitly requested path
                for (Object o : paths){
                    Path path = (Path)o;
                    // Skips the root at index 0 and directories that are already expanded, so only
                    // the newly requested directory is listed.
                    if (path.equals(paths.get(0)) || expandedPaths.contains(path)){
                        continue;
                    }
                    toScan.add(path);
                }

                // Discover the Paths Removed From the Expanded Set
                for (Object o : expandedPaths){
                    // Expanded directories that the caller left out of the list are the ones being
                    // collapsed.
                    if (!paths.contains(o)){
                        removed.add(o);
                    }
                }

            }

            // The model temporarily disabled on loading. Announce the scan operation.
            final long cycleStart = System.currentTimeMillis();
            // The scan is announced only when there is something to list, so a collapse shows no
            // spinner.
            if (!toScan.isEmpty()){
                GraphicsThreads.runOnGraphicsThread(new Runnable(){
                    @Override
                    public void run() {
                        // The previous scan must already have cleared its pending paths.
                        Preconditions.checkState(pendingPaths.isEmpty());
                        pendingPaths.addAll(toScan);
                        fireScanChanged(true, Sets.newHashSet(pendingPaths));
                    }
                });
            }

            // Scan the files.
            SortedSet files = PathUtil.findFiles(toScan, panel.getPathMatcher(), 1, cancellation, null);

            // If the scan was cancelled, wipe the found set of files.
            if (cancellation.isTripped()){
                // The result is emptied, but an update is still posted. A cancelled root scan
                // therefore still sets its root and empties the model.
                files.clear();
            }
            else{

                // findFiles, called with depth 1, returns only matching files. Child directories
                // are collected separately so a folder can show as a row even when it holds no
                // match.
                Set dirs = Sets.newHashSet();

                for (Object o : toScan){

                    Path scanPath = (Path)o;

                    // A scan path that is missing or hidden contributes no subdirectories.
                    if (Files.exists(scanPath) && !PathUtil.isHidden(scanPath)){

                        // Collect the non-hidden child directories of the scanned folder.
                        try (DirectoryStream<Path> childrenDirs = Files.newDirectoryStream(scanPath)){

                            for(Object p : childrenDirs){

                                Path childPath = (Path)p;

                                if (Files.isDirectory(childPath) && !PathUtil.isHidden(childPath)){
                                    dirs.add(childPath);
                                }

                            }

                        }
                        catch(IOException error){
                            // A listing failure is logged, and the files already found are kept.
                            Log.logWithCause("Unable to scan dir for project panel.", error);
                        }

                    }

                }
                files.addAll(dirs);

            }

            // Discover what children disappeared as part of the removed set. Need to uniquify.
            Set projectFilesToBePruned = Sets.newHashSet();
            // Gathers every row below each collapsed directory at any depth; the set removes
            // duplicates.
            for (Object o : removed){
                collectChildren(projectFilesToBePruned, (Path)o);
            }
            for (Object o : projectFilesToBePruned){
                ProjectFile newFile = (ProjectFile)o;
                // Nested directories that were expanded also leave the expanded set. Example:
                // collapsing /p/a while /p/a/x is expanded puts both in removed.
                if (newFile.isDirectory() && expandedPaths.contains(newFile.getAbsolutePath())){
                    removed.add(newFile.getAbsolutePath());
                }
            }

            // Smooth out the Spinner to the UI.
            if (!pendingPaths.isEmpty()){
                // Pads the scan to about 700 ms from cycleStart so the spinner does not just
                // flash; a 200 ms scan then sleeps 500 ms.
                Sleeper.sleep(700L - (System.currentTimeMillis() - cycleStart));
            }

            GraphicsThreads.runOnGraphicsThread(new Runnable(){
                @Override
                public void run() {

                    // This is the only place rootDir changes; listeners are told only when the old
                    // and new roots differ, and a null root on either side is allowed.
                    Path oldRootDir = rootDir;
                    rootDir = paths.isEmpty() ? null : (Path)paths.get(0);
                    if (!GuiUtils.safeEquals(oldRootDir, rootDir)){
                        fireRootChanged(oldRootDir, rootDir);
                    }

                    // Remember the Selection
                    ProjectFileTable table = panel.getTable();
                    // The selection is kept as a ProjectFile, converted from view to model index,
                    // before the rows change.
                    int selectedIndex = table.getSelectedRow();
                    ProjectFile selectedItem = null;
                    if (selectedIndex >= 0){
                        selectedItem = getProjectFile(table.convertRowIndexToModel(selectedIndex), 0);
                    }

                    // Update the Model for all expanded/record
                    if (replaceRoot){
                        // A new root empties the model and resets the expanded set.
                        clearFiles();
                        expandedPaths.clear();
                    }
                    else {
                        // Newly scanned directories become expanded and collapsed ones leave the
                        // set.
                        expandedPaths.addAll(toScan);
                        expandedPaths.removeAll(removed);
                    }

                    // Insert the new and remove the pruned objects
                    final Set currentItems = Sets.newHashSet();
                    // Add the Files we Found from Scanning
                    for (Object o : files){
                        // Rows are built against the root just set, so they belong to the new
                        // root.
                        ProjectFile f = new ProjectFile((Path)o, rootDir);
                        currentItems.add(f);
                    }
                    addFiles(currentItems);
                    // Rows are added first and pruned rows removed after; each of these calls
                    // reaches the listeners through tableChanged.
                    removeFiles(projectFilesToBePruned);

                    // Update the model cells of the changed paths.
                    if ((!replaceRoot && !toScan.isEmpty()) || !removed.isEmpty()){
                        Set changedPaths = Sets.newHashSet();
                        changedPaths.addAll(toScan);
                        changedPaths.addAll(removed);
                        for (Object o : changedPaths){
                            ProjectFile f = new ProjectFile((Path)o, rootDir);
                            int rowIndex = indexOf(f);
                            if (rowIndex >= 0){
                                fireTableCellUpdated(rowIndex, 0);
                            }
                        }
                    }

                    // Restore the Selection.
                    if (selectedItem != null){
                        // The row is found again by equality and mapped back to the view before it
                        // is reselected.
                        int selectedRow = indexOf(selectedItem);
                        if (selectedRow >= 0 && selectedRow < getRowCount()){
                            int convertedRow = table.convertRowIndexToView(selectedRow);
                            table.getSelectionModel().setSelectionInterval(convertedRow, convertedRow);
                        }
                    }


                    // The model is now enabled
                    if (!pendingPaths.isEmpty()){
                        // Reports the scan as ended so the panel drops its spinner and wait
                        // cursor.
                        fireScanChanged(false, Sets.newHashSet(pendingPaths));
                        pendingPaths.clear();
                    }
                }
            });

        }

        /**
         * Matches rows by parent path and recurses into child directories, so a whole subtree that
         * is present in the model is collected.
         */
        private void collectChildren(Set aRemovedItems, Path aCollapsedPath){

            Preconditions.checkNotNull(aRemovedItems);
            Preconditions.checkNotNull(aCollapsedPath);

            for (Object o : getFiles()){
                ProjectFile child = (ProjectFile)o;
                if (aCollapsedPath.equals(child.getAbsolutePath().getParent())){
                    aRemovedItems.add(child);
                    if (child.isDirectory()){
                        collectChildren(aRemovedItems, child.getAbsolutePath());
                    }
                }
            }

        }

    }

    /**
     * Tells whether a directory that is no document itself holds documents: a file of a type that
     * the converters recognise.
     *
     * @param dir the directory
     * @return true if a file directly in the directory has a known type
     */
    boolean isDocumentFolder(Path dir) {
        try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
            for (Path child : children) {
                // Looks only at direct children and returns at the first regular file whose
                // detected type is known.
                if (Files.isRegularFile(child) && FileType.detect(child) != FileType.UNKNOWN) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A directory that cannot be listed is logged and reported as holding no documents.
            Log.logWithCause("Couldn't list " + dir + ": ", e);
        }
        return false;
    }
}
