/*
 * Lets callers read and set a JFileChooser's selection, current directory, filters and icons as
 * java.nio Path values, converting between Path and File on each call. The getters read the
 * superclass selection directly and branch on multi-selection mode. In single mode, the array
 * getters give a one-element or empty array. In multi mode, the single getters give the first
 * entry. Returned File values are rebuilt from absolute paths, and Path values are also
 * normalized. Most setters call GraphicsThreads.checkGraphicsThread(true) before delegating.
 */
package bratenia.ccma.swing.chooser;

import bratenia.util.command.GraphicsThreads;

import java.io.File;
import java.nio.file.Path;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * Extends basic JFileChooser functionality. The main difference is that this
 * expects java.nio.file.Path variables instead of File variables.
 *
 */
public class PathFileChooser extends JFileChooser {

    public PathFileChooser(FileSystemView view) {
        super(view);
    }

    @Override
    public File getSelectedFile() {
        File f = null;
        
        // In multi-selection mode the answer comes from the selected-files array, taking its first
        // entry; a null or empty array yields null.
        if (isMultiSelectionEnabled()) {
            File[] files = super.getSelectedFiles();
            
            if (files == null || files.length == 0) {
                f = null;
            } else {
                // Return the first selected file.
                f = files[0];
            }
            
        } else {
            f = super.getSelectedFile();
        }
        
        // Null passes through; otherwise a relative file such as "docs/a.txt" comes back resolved
        // against the working directory, as File.getAbsolutePath does.
        return f == null ? f : new File(f.getAbsolutePath());
    }

    @Override
    public File[] getSelectedFiles() {
        File[] files;
        
        if (isMultiSelectionEnabled()) {
            files = super.getSelectedFiles();
        } else {
        	// Single-selection mode wraps the one selected file in an array, or gives an empty
        	// array when nothing is selected.
        	File file = super.getSelectedFile();
        	
            if (file == null) {
                files = new File[0];
            } else {
                files = new File[]{ file };
            }
            
        }
        
        // Each non-null entry is replaced in place by its absolute form; null entries stay null.
        for (int k = 0; k < files.length; k++) {
        	File file = files[k];
        	
            if (file != null) {
            	files[k] = new File(file.getAbsolutePath());
            }
        }
        
        return files;
    }

    @Override
    public void setSelectedFile(File file) {
        GraphicsThreads.checkGraphicsThread(true);
        
        super.setSelectedFile(file);
    }

    @Override
    public void setSelectedFiles(File[] files) {
        GraphicsThreads.checkGraphicsThread(true);
        
        super.setSelectedFiles(files);
    }

    public Path getSelectedPath() {
        Path p = null;
        
        if (isMultiSelectionEnabled()) {
        	File[] files = super.getSelectedFiles();
        	
            if (files == null || files.length == 0) {
                p = null;
            } else {
                // Return the first selected file.
            	File file = files[0];
                if (file != null) {
                	// Normalizing after toAbsolutePath drops "." and ".." segments, so "a/../b"
                	// under working directory /w becomes /w/b.
                	p = file.toPath().toAbsolutePath().normalize();
                }
            }
            
        } else {
            File file = super.getSelectedFile();
            if (file != null) {
            	p = file.toPath().toAbsolutePath().normalize();
            }
        }
        
        return p;
    }

    public Path[] getSelectedPaths() {
        File[] files;
        
        if (isMultiSelectionEnabled()) {
            files = super.getSelectedFiles();
            
            // A null array is treated as empty, which gives a zero-length Path array.
            if (files == null) {
                files = new File[0];
            }
            
        } else {
        	File file = super.getSelectedFile();
        	
            if (file == null) {
                files = new File[0];
            } else {
                files = new File[]{ file };
            }
        }
        
        // Converts a FILE into a PATH. Be sure to normalize it!
        
        Path[] paths = new Path[files.length];
        // The Path array has the same length as the File array, so a null File leaves a null slot
        // at the same index.
        for (int k = 0; k < paths.length; k++) {
        	File file = files[k];
        	
            if (file != null) {
            	paths[k] = file.toPath().toAbsolutePath().normalize();
            }
        }
        
        return paths;
    }

    public void setSelectedPath(Path path) {
        GraphicsThreads.checkGraphicsThread(true);
        
        // A null path clears the selection by passing a null File.
        super.setSelectedFile((path == null) ? null : path.toFile());
    }

    public void setSelectedPaths(Path[] paths) {
        GraphicsThreads.checkGraphicsThread(true);
        
        // A null array stays null and is passed on as such; otherwise each element converts
        // one-for-one, keeping null elements null.
        File[] files = (paths == null)
        		? null
        		: new File[paths.length];
        
        if (files != null) {
            for (int k = 0; k < files.length; k++) {
            	files[k] = (paths[k] == null) ? null : paths[k].toFile();
            }
        }
        
        super.setSelectedFiles(files);
    }

    /**
     * Only this PatternFileFilter entry point checks the thread; the FileFilter override below
     * delegates directly.
     */
    public void addChoosableFilter(PatternFileFilter filter) {
        GraphicsThreads.checkGraphicsThread(true);
        
        super.addChoosableFileFilter(filter);
    }

    @Override
    public void addChoosableFileFilter(FileFilter filter) {
        super.addChoosableFileFilter(filter);
    }

    @Override
    public boolean removeChoosableFileFilter(FileFilter filter) {
        return super.removeChoosableFileFilter(filter);
    }

    public void setCurrentPath(Path path) {
        super.setCurrentDirectory((path == null) ? null : path.toFile());
    }

    @Override
    public void setCurrentDirectory(File file) {
        super.setCurrentDirectory(file);
    }

    public Path getCurrentPath() {
        Path result;
        File file = super.getCurrentDirectory();
        
        if (file == null) {
            result = null;
        } else {
        	// Unlike the selection getters, the current directory is returned as stored, neither
        	// made absolute nor normalized.
        	result = file.toPath();
        }
        
        return result;
    }

    @Override
    public File getCurrentDirectory() {
        return super.getCurrentDirectory();
    }
    
    public Icon getPathIcon(Path path) {
        // A null path asks the superclass for the icon of a null File.
        return super.getIcon((path == null) ? null : path.toFile());
    }

    @Override
    public void setApproveButtonText(String string) {
        GraphicsThreads.checkGraphicsThread(true);
        
        super.setApproveButtonText(string);
    }

    @Override
    public void setDialogTitle(String string) {
        GraphicsThreads.checkGraphicsThread(true);
        
        super.setDialogTitle(string);
    }

    @Override
    public void setDialogType(int i) {
        GraphicsThreads.checkGraphicsThread(true);
        
        super.setDialogType(i);
    }

    public void setFilter(PatternFileFilter filter) {
        GraphicsThreads.checkGraphicsThread(true);
        
        super.setFileFilter(filter);
    }

    @Override
    public void setFileFilter(FileFilter filter) {
        super.setFileFilter(filter);
    }

    public PatternFileFilter getFilter() {
        FileFilter filter = getFileFilter();
        
        // Any current filter that is not a PatternFileFilter is reported as null rather than cast.
        return (filter instanceof PatternFileFilter) ? (PatternFileFilter) filter : null;
    }

    @Override
    public void setFileSelectionMode(int i) {
        GraphicsThreads.checkGraphicsThread(true);
        
        super.setFileSelectionMode(i);
    }

    @Override
    public void setMultiSelectionEnabled(boolean bln) {
        GraphicsThreads.checkGraphicsThread(true);
        
        super.setMultiSelectionEnabled(bln);
    }

}
