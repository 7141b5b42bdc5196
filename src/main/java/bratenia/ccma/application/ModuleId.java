package bratenia.ccma.application;

/**
 * Identifies each GUI module of the suite: its name as shown to the user, the class of its
 * launched module and how many of its windows may be open at once.
 */
public enum ModuleId {
    /**
     * LAUNCHER and the manager modules allow one window each; the document modules use
     * Integer.MAX_VALUE, so in effect their window count is unlimited.
     */
    LAUNCHER("Launcher", "bratenia.ccma.launcher.LauncherApp", 1),
    PROCESSOR("Processor", "bratenia.ccma.processor.Processor", Integer.MAX_VALUE),
    PROFILER("Profiler", "bratenia.ccma.profiler.ProfilerWindow", Integer.MAX_VALUE),
    SIMULATOR("Simulator", "bratenia.ccma.simulator.SimulatorController", Integer.MAX_VALUE),
    CUSTOMIZER("Compound Builder", "bratenia.ccma.customizer.CustomizerController", Integer.MAX_VALUE),
    LIBMAN("Library Manager", "bratenia.ccma.libman.LibmanModule", 1),
    REFEDITOR("Reference Editor", "bratenia.ccma.compound3.RefEditor", 1),
    PREFMAN("Preferences", "bratenia.ccma.modes.PrefManager", 1),
    LICMAN("License Manager", "bratenia.ccma.licman.LicManApplication", 1);

    private final String moduleName;
    private final String className;
    private final int priority;
    /**
     * Set on the first call of getModuleClass and then kept; that method's lock guards it.
     */
    private Class<?> moduleClass;

    private ModuleId(String moduleName, String className, int priority) {
        this.moduleName = moduleName;
        this.className = className;
        this.priority = priority;
    }

    /** @return the name of the module as shown to the user */
    public String getModuleName() {
        return moduleName;
    }

    /**
     * @return the class that a launched module of this type is an instance of; it is looked up
     * on first use, so this enum does not load every module.
     */
    public synchronized Class<?> getModuleClass() {
        // The class is resolved once. A failed lookup leaves the field null, so every later call
        // tries again and throws again.
        if (moduleClass == null) {
            try {
                moduleClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Module class not found: " + className, e);
            }
        }
        return moduleClass;
    }

    /** @return the number of open windows of this module at which no further one is launched */
    public int getPriority() {
        return priority;
    }
}
