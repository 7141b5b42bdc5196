package bratenia.ccma.licman;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import bratenia.ccma.application.BehindLicenceCheck;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.launcher.cmdline.ArgumentParser;

import javax.swing.Action;
import javax.swing.JMenu;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Without a licence the program offers no way into the License Manager. */
class LicManRefusalTest {

    @BeforeAll
    static void startBehindLicenceCheck() {
        BehindLicenceCheck.start();
    }

    @Test
    void theUnlicensedCannotOpenIt() {
        // A precondition: the rest holds only while no licence is active.
        assertFalse(Activation.getInstance().isLicManAllowed());

        // Startup shows the command line usage and exits for -licman, as for any bad argument
        assertNull(ArgumentParser.parse(new String[] {"-licman"}));
        // The control case: another module's flag parses, so the null above is specific to
        // -licman.
        assertNotNull(ArgumentParser.parse(new String[] {"-prefman"}));

        // and the modules menu of every window leaves it out
        ModuleLauncher launcher = ModuleLauncher.getInstance();
        Action licman = launcher.getAction(ModuleId.LICMAN);
        JMenu menu = launcher.createMenu();
        for (int i = 0; i < menu.getItemCount(); i++) {
            // Non-item entries such as separators come back from getItem as null.
            if (menu.getItem(i) != null) {
                assertFalse(menu.getItem(i).getAction() == licman, menu.getItem(i).getText());
            }
        }
        // The menu has at least one item, so the loop did check something.
        assertNotNull(menu.getItem(0));
    }
}
