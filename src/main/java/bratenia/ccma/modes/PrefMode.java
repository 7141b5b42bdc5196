/*
 * Pages of the preferences window, each with a display name and icon: the module pages borrow both
 * from their ModuleId, while GENERAL and DEBUG load their own. Declaration order matters, since
 * PrefManWindow lists visible modes in this order and falls back to the first. fromMode maps a
 * module to its page.
 */
package bratenia.ccma.modes;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.desktop.IconLoader;
import bratenia.util.log.Log;

import javax.swing.ImageIcon;

public enum PrefMode
{
    GENERAL(
            Messages.generalModeDisplayName$,
            IconLoader.loadIcon("/graphics/icons/common/48x48/preferences.png")),

    PROFILER(
            ModuleId.PROFILER.getModuleName(),
            IconLoader.getModuleIcon(ModuleId.PROFILER)),

    LIBMAN(
            ModuleId.LIBMAN.getModuleName(),
            IconLoader.getModuleIcon(ModuleId.LIBMAN)),

    PROCESSOR(
            ModuleId.PROCESSOR.getModuleName(),
            IconLoader.getModuleIcon(ModuleId.PROCESSOR)),

    CUSTOMIZER(
            ModuleId.CUSTOMIZER.getModuleName(),
            IconLoader.getModuleIcon(ModuleId.CUSTOMIZER)),

    SIMULATOR(
            ModuleId.SIMULATOR.getModuleName(),
            IconLoader.getModuleIcon(ModuleId.SIMULATOR)),

    DEBUG(
            "DEBUG",
            IconLoader.loadIcon(("/graphics/icons/common/48x48/debug.green.png")));

    private final String name_;
    private final ImageIcon icon_;

    private PrefMode(String name, ImageIcon icon)
    {
        // A blank name makes enum initialization fail, so the first use of PrefMode throws
        // ExceptionInInitializerError; a missing icon only logs a warning.
        if(name == null || "".equals(name.trim()) == true)
        {
            throw new IllegalArgumentException(
                "A PrefMode must have a non empty" +
                "display string!"
                );
        }
        name_ = name;

        if(icon == null)
        {
            Log.log("WARNING: null icon for prefmode: " + name);
        }
        icon_ = icon;
    }

    public static PrefMode fromMode(ModuleId mode)
    {
        // Null or any module without a case below gets GENERAL; REFEDITOR shares the LIBMAN page
        // and DEBUG is never returned.
        PrefMode prefs = GENERAL;

        if(mode != null)
        {
            switch(mode)
            {
            case PROFILER:
                prefs = PrefMode.PROFILER;
                break;

            case CUSTOMIZER:
                prefs = PrefMode.CUSTOMIZER;
                break;

            case SIMULATOR:
                prefs = PrefMode.SIMULATOR;
                break;

            case LIBMAN:
            case REFEDITOR:
                prefs = PrefMode.LIBMAN;
                break;

            case PROCESSOR:
                prefs = PrefMode.PROCESSOR;
                break;
            }
        }

        return prefs;
    }

    String getName()
    {
        return name_;
    }

    ImageIcon getIcon()
    {
        return icon_;
    }
}
