/*
 * Checks in a fresh profile with no licence that every ModuleId has a distinct launch action
 * command, and pins the library editor and help commands to fixed strings.
 */
package bratenia.ccma.application.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.application.BehindLicenceCheck;
import bratenia.ccma.application.ModuleId;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each module has its own launch action; runs in a fresh profile with no licence. */
class ModuleLauncherTest {

    @BeforeAll
    static void initProfile() {
        BehindLicenceCheck.start();
    }

    @Test
    void eachModuleHasItsOwnAction() {
        ModuleLauncher launcher = ModuleLauncher.getInstance();
        Set<String> commands = new HashSet<>();
        for (ModuleId module : ModuleId.values()) {
            commands.add(launcher.getAction(module).getActionCommand());
        }
        // A set removes duplicates, so its size equals the module count only when no two modules
        // share a command. For example, 8 modules with one shared command would give 7.
        assertEquals(ModuleId.values().length, commands.size());
        assertEquals("refeditor-command", launcher.getAction(ModuleId.REFEDITOR).getActionCommand());
        assertEquals("help-command", launcher.getHelpAction().getActionCommand());
    }
}
