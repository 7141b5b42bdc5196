package bratenia.ccma.application.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each module has its own launch action; runs in a fresh profile with no licence. */
class ModuleLauncherTest {

    @BeforeAll
    static void initProfile() {
        assertTrue(AppPaths.initProfileDir());
        Prefs.load();
        Activation.init();
    }

    @Test
    void eachModuleHasItsOwnAction() {
        ModuleLauncher launcher = ModuleLauncher.getInstance();
        Set<String> commands = new HashSet<>();
        for (ModuleId module : ModuleId.values()) {
            commands.add(launcher.getAction(module).getActionCommand());
        }
        assertEquals(ModuleId.values().length, commands.size());
        assertEquals("refeditor-command", launcher.getAction(ModuleId.REFEDITOR).getActionCommand());
        assertEquals("help-command", launcher.getHelpAction().getActionCommand());
    }
}
