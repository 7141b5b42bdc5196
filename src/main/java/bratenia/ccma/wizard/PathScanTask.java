package bratenia.ccma.wizard;

import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.util.file.PathUtil;
import bratenia.util.ratio.Latch;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The {@code PathScanTask} class implements a task that can be used
 * when scanning the file system to create a set of results. 
 * This task can be used to allow the user to see the status of the
 * operation and to cancel it. 
 */
public abstract class PathScanTask extends WizardTask {

	private final List paths;
	private final Set results = Sets.newHashSet();
	private final PathMatcher matcher;

	
	/**
	 * Constructs a new {@code PathScanTask}.
	 * @param page the page for the task
	 * @param paths the paths to scan
	 * @param matcher a matcher to keep results that match
	 */
	protected PathScanTask(WizardPage page, Path[] paths, PathMatcher matcher) {
		// Scans always offer a Cancel button, never advance on their own and are not modal.
		super(page, DelayDialog.CancelOption.CANCEL, false, false);
		
		if(matcher == null) throw new IllegalArgumentException();
		
		// A null array gives an empty list, so no directory exists, the dialog is skipped and the
		// scan finds nothing.
		if(paths == null) this.paths = Lists.newLinkedList();
		else this.paths = Arrays.asList(paths);
		this.matcher = matcher;
	}
	
	
	/**
	 * @return the paths to scan to produce the results 
	 */
	protected final Path[] getPaths() { return (Path[]) paths.toArray(new Path[paths.size()]); }
	/**
	 * @return the results of the finder
	 */
	protected final Set getResults() { return results; }
	
	@Override
	protected void execute() {
		scan();
		// Results are handed on only when the scan was not cancelled, since a tripped monitor
		// marks the task silent.
		if(!isSilent()) onScanned(results);
	}

	/**
	 * This method is called to do the heavy lifting of scanning the file system.  
	 * By default this method calls {@code PathUtil.findFiles}
	 * to scan the file system and update the monitor with status.
	 */
	protected void scan() {
		Latch monitor = getDialog().getMonitor();
		results.clear();
		// The value 20 is passed straight to PathUtil.findFiles along with the monitor, which it
		// uses for status and cancellation.
		results.addAll(PathUtil.findFiles(paths, matcher, 20, monitor, null));
		setSilent(monitor.isTripped());
	}
	
	/**
	 * Called by {@link #execute()} when the scan was not cancelled, allowing
	 * sub-classes to process the results.
	 * @param results the results from scanning the file system
	 */
	protected void onScanned(Set results) { assert results != null; }

	@Override
	protected boolean shouldSkipDialog() {
		// determine if any of the directories exist to actually scan
		boolean exists = false;
		Iterator iterator = paths.iterator();
		while (iterator.hasNext()) {
			Path dir = (Path) iterator.next();
			if(Files.isDirectory(dir)) {
				exists = true;
				break;
			}
		}
		return !exists;
	}
}
