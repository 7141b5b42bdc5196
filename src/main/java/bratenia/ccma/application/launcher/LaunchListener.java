package bratenia.ccma.application.launcher;

import bratenia.ccma.application.ModuleId;

/**
 * Interface for listener that is notified whenever a module launches
 * or exits.
 */

public interface LaunchListener {
    /**
     * Called on the Graphics thread once the module type has been registered.
     */
    public void onLaunch(ModuleId module);
    /**
     * Called on the Graphics thread after a module of this type has been closed and removed.
     */
    public void onExit(ModuleId module);
}
