package bratenia.ccma.application.launcher.cmdline;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.actions.CustomizerWindow;
import bratenia.ccma.application.actions.LauncherWindow;
import bratenia.ccma.application.actions.LibManWindow;
import bratenia.ccma.application.actions.LicManWindow;
import bratenia.ccma.application.actions.PrefManWindow;
import bratenia.ccma.application.actions.ProcessorWindow;
import bratenia.ccma.application.actions.ProfilerWindow;
import bratenia.ccma.application.actions.RefEditorWindow;
import bratenia.ccma.application.actions.SimulatorWindow;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.launcher.ModuleLaunchTask;
import bratenia.ccma.application.launcher.params.LaunchParams;

import com.google.common.collect.Lists;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

/**
 * Turns the command line into the tasks that open the modules it names:
 * {@code [-module [file...]]...}, where -module is one of -processor, -profiler, -simulator,
 * -customizer, -libman, -refeditor, -prefman, -licman and -launcher. Each file opens in its own
 * window of the module before it; the library manager imports all its files at once; a module
 * with no files opens empty.
 */
public final class ArgumentParser {

    private ArgumentParser() {}

    /**
     * @param args the command line arguments
     * @return the launch tasks, an empty list when there are no arguments, or null when the
     * arguments are not valid
     */
    public static List<ModuleLaunchTask> parse(String[] args) {
        // Tasks keep command-line order. The first invalid argument discards them all, because the
        // method returns null.
        List<ModuleLaunchTask> tasks = Lists.newArrayList();
        ModuleId module = null;
        List<Path> files = Lists.newArrayList();
        for (String arg : args) {
            if (arg.startsWith("-")) {
                // A new module flag closes the previous module, whose collected files become its
                // tasks.
                if (module != null && !addTasks(tasks, module, files)) {
                    return null;
                }
                // Matching ignores case, so "-Processor" works. An unknown name or a lone "-"
                // makes the whole line invalid.
                module = moduleFor(arg.substring(1));
                if (module == null) {
                    return null;
                }
                // Reusing the list is safe here, since addTasks has already copied its paths into
                // the tasks.
                files.clear();
            } else {
                Path file = toFile(arg);
                // A file before any module flag, or a path that is not an existing regular file,
                // rejects the line.
                if (module == null || file == null) {
                    return null;
                }
                files.add(file);
            }
        }
        // The last module has no later flag to close it. With no arguments at all, the result is
        // an empty list.
        if (module != null && !addTasks(tasks, module, files)) {
            return null;
        }
        return tasks;
    }

    /**
     * Parses a command line given as one string, where arguments are separated by spaces and an
     * argument holding spaces stands in double quotes.
     *
     * @param line the command line
     * @return as {@link #parse(String[])}; null also for an unclosed quote
     */
    public static List<ModuleLaunchTask> parse(String line) {
        List<String> args = Lists.newArrayList();
        StringBuilder arg = new StringBuilder();
        boolean quoted = false;
        boolean inArg = false;
        // For example, -processor "my file.fid" b.fid gives -processor, my file.fid and b.fid.
        // Quotes are dropped and may also sit inside an argument.
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                // Marking the argument started here keeps "" as an empty argument instead of
                // dropping it.
                inArg = true;
            } else if (c == ' ' && !quoted) {
                if (inArg) {
                    args.add(arg.toString());
                    arg.setLength(0);
                    inArg = false;
                }
            } else {
                arg.append(c);
                inArg = true;
            }
        }
        if (quoted) {
            return null;
        }
        if (inArg) {
            args.add(arg.toString());
        }
        return parse(args.toArray(new String[0]));
    }

    /** @return the command line syntax, shown when the arguments are not valid */
    public static String usage() {
        StringBuilder sb = new StringBuilder("Usage: [-module [file...]]...\nModules:\n");
        for (ModuleId module : ModuleId.values()) {
            // The flag is the constant's name in lower case, which moduleFor accepts back.
            // Locale.US avoids locale-specific case mapping.
            sb.append("  -").append(module.name().toLowerCase(Locale.US)).append("   ")
              .append(module.getModuleName()).append('\n');
        }
        sb.append("Files must exist; the Launcher, Reference Editor, Preferences and License Manager take none; the License Manager opens only where the license allows it.");
        return sb.toString();
    }

    private static ModuleId moduleFor(String name) {
        for (ModuleId module : ModuleId.values()) {
            if (module.name().equalsIgnoreCase(name)) {
                return module;
            }
        }
        return null;
    }

    private static Path toFile(String arg) {
        try {
            // Relative paths resolve against the working directory. Directories and missing files
            // give null.
            Path file = Paths.get(arg).toAbsolutePath();
            return Files.isRegularFile(file) ? file : null;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /** Adds the tasks for one module and its files; false if the module takes no files. */
    private static boolean addTasks(List<ModuleLaunchTask> tasks, ModuleId module, List<Path> files) {
        switch (module) {
            case LIBMAN:
                // All files go to a single library manager task, which gets null params when there
                // are none.
                tasks.add(new LibManWindow(files.isEmpty() ? null : new LaunchParams(files.toArray(new Path[0]))));
                return true;
            case PROCESSOR:
            case PROFILER:
            case SIMULATOR:
            case CUSTOMIZER:
                // With no files, the module opens one empty window.
                if (files.isEmpty()) {
                    tasks.add(documentTask(module, null));
                }
                for (Path file : files) {
                    tasks.add(documentTask(module, new LaunchParams(file)));
                }
                return true;
            default:
                // The license manager opens only where the activation allows it.
                if (!files.isEmpty() || (module == ModuleId.LICMAN && !Activation.getInstance().isLicManAllowed())) {
                    return false;
                }
                // Only the launcher, reference editor, preferences and licence manager get here,
                // each as one task without files.
                tasks.add(moduleTask(module));
                return true;
        }
    }

    private static ModuleLaunchTask documentTask(ModuleId module, LaunchParams params) {
        switch (module) {
            case PROCESSOR:
                return new ProcessorWindow(params);
            case PROFILER:
                return new ProfilerWindow(params);
            case SIMULATOR:
                return new SimulatorWindow(params);
            // Given the callers, only CUSTOMIZER reaches this branch.
            default:
                return new CustomizerWindow(params);
        }
    }

    private static ModuleLaunchTask moduleTask(ModuleId module) {
        switch (module) {
            case PREFMAN:
                return new PrefManWindow();
            case LICMAN:
                return new LicManWindow();
            case REFEDITOR:
                return new RefEditorWindow();
            // Given the callers, only LAUNCHER reaches this branch.
            default:
                return new LauncherWindow();
        }
    }
}
