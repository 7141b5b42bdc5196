/*
 * Calls ArgumentParser.parse on both argument arrays and single strings. Empty input gives an
 * empty list, while each kind of bad input gives null, so callers can tell nothing to open from a
 * bad command line. Document modules get one task per file; the library manager takes all its
 * files in one task.
 */
package bratenia.ccma.application.launcher.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.actions.LibManWindow;
import bratenia.ccma.application.actions.PrefManWindow;
import bratenia.ccma.application.actions.ProcessorWindow;
import bratenia.ccma.application.launcher.ModuleLaunchTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArgumentParserTest {

    @TempDir
    Path dir;

    @Test
    void noArgumentsGiveNoTasks() {
        // Both forms count as empty, including a string of blanks.
        assertTrue(ArgumentParser.parse(new String[0]).isEmpty());
        assertTrue(ArgumentParser.parse("   ").isEmpty());
    }

    @Test
    void badArgumentsGiveNull() throws Exception {
        Path file = Files.createFile(dir.resolve("a.cnx"));
        // The module flag is not known.
        assertNull(ArgumentParser.parse(new String[] {"-nosuchmodule"}));
        // A file is given with no module before it.
        assertNull(ArgumentParser.parse(new String[] {file.toString()}));
        // The named file does not exist.
        assertNull(ArgumentParser.parse(new String[] {"-processor", dir.resolve("missing.cnx").toString()}));
        // The preference manager is given a file.
        assertNull(ArgumentParser.parse(new String[] {"-prefman", file.toString()}));
        // A quote is opened but never closed.
        assertNull(ArgumentParser.parse("-processor \"" + file));
    }

    @Test
    void eachDocumentOpensInItsOwnWindow() throws Exception {
        Path spaced = Files.createFile(dir.resolve("with space.cnx"));
        Path other = Files.createFile(dir.resolve("b.cnx"));

        // The quoted path with a space stays one argument. The unflagged path after it still opens
        // in the processor, and -prefman with no file makes its own task.
        List<ModuleLaunchTask> tasks = ArgumentParser.parse("-processor \"" + spaced + "\" " + other + " -prefman");

        assertEquals(3, tasks.size());
        assertInstanceOf(ProcessorWindow.class, tasks.get(0));
        assertInstanceOf(ProcessorWindow.class, tasks.get(1));
        assertInstanceOf(PrefManWindow.class, tasks.get(2));
    }

    @Test
    void libraryManagerTakesAllFilesInOneTask() throws Exception {
        Path a = Files.createFile(dir.resolve("a.cca"));
        Path b = Files.createFile(dir.resolve("b.cca"));

        // Two files after one -libman flag yield a single task, unlike the processor's one task
        // per file.
        List<ModuleLaunchTask> tasks = ArgumentParser.parse(new String[] {"-libman", a.toString(), b.toString()});

        assertEquals(1, tasks.size());
        assertInstanceOf(LibManWindow.class, tasks.get(0));
    }
}
