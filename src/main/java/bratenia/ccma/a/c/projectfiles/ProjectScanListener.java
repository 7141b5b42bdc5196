/*
 * Callbacks through which the project table model announces a new root, any change to its rows,
 * and the start or end of a scan together with the paths being scanned.
 */
package bratenia.ccma.a.c.projectfiles;

import java.nio.file.Path;
import java.util.Set;

public interface ProjectScanListener {

    public void onRootChanged(Path aOldPath, Path aNewPath);

    public void onChanged();

    public void onScanStateChanged(boolean aScanning, Set aWorkingScanSet);

}
