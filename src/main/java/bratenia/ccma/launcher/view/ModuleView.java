/*
 * Launcher input controller that passes its LauncherApp to InputController and adds nothing to
 * construction or disposal.
 */
package bratenia.ccma.launcher.view;

import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.launcher.LauncherApp;

public final class ModuleView extends InputController {
    
    /**
     * Constructor.
     */
    public ModuleView(final LauncherApp app) {
        super(app);
    }
    
    @Override
    public void dispose() {
        super.dispose();
    }
}
