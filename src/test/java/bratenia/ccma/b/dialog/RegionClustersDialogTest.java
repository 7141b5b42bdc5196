package bratenia.ccma.b.dialog;

import static bratenia.ccma.application.BehindLicenceCheck.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.application.BehindLicenceCheck;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.actions.CustomizerWindow;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.compound2.SelectionController;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.util.expression.Expression;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The Compound Builder's Edit Region Clusters dialog, used through its menu item. */
class RegionClustersDialogTest {

    private static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            T found = c instanceof Container ? find((Container) c, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void movingTheCenterOfTwoClustersKeepsEachLowerBoundBelowItsUpper() throws Exception {
        BehindLicenceCheck.start();
        List<CustomizerController> before = ModuleLauncher.getInstance().getModules(ModuleId.CUSTOMIZER);
        new CustomizerWindow(null).launch();
        await(() -> ModuleLauncher.getInstance().getModules(ModuleId.CUSTOMIZER).size() > before.size());
        List<CustomizerController> modules = ModuleLauncher.getInstance().getModules(ModuleId.CUSTOMIZER);
        modules.removeAll(before);
        CustomizerController customizer = modules.get(0);
        BehindLicenceCheck.closeFirstStartDialogs();
        SelectionController selection = customizer.getCompoundNavigator();
        RegionCompound compound = new RegionCompound();
        compound.setName("Regions");
        SwingUtilities.invokeAndWait(() -> {
            selection.setCompound(compound);
            selection.setForceDetails(false);
            compound.insert(0, Expression.fromNumber(1.0), Expression.fromNumber(1.2));
            compound.insert(1, Expression.fromNumber(2.0), Expression.fromNumber(2.3));
            selection.setSelectedClusters(Set.of(0, 1));
        });
        SwingUtilities.invokeLater(BehindLicenceCheck.menuItem(customizer.getFrame().getJMenuBar(), "edit-region-clusters-command")::doClick);
        Dialog[] shown = new Dialog[1];
        await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof Dialog
                && "Edit Region Clusters".equals(((Dialog) w).getTitle()) && (shown[0] = (Dialog) w) != null));
        // the hull 1.0 to 2.3 has its center at 1.65: moved to 2.15, each cluster moves up by 0.5
        NumberField center = find(shown[0], NumberField.class, null);
        await(center::isFocusOwner);
        SwingUtilities.invokeAndWait(() -> {
            center.setText("2.15");
            center.dispatchEvent(new FocusEvent(center, FocusEvent.FOCUS_LOST));
        });
        SwingUtilities.invokeAndWait(find(shown[0], AbstractButton.class, "OK")::doClick);
        await(() -> compound.rangeAt(1).getLower() > 2.4);
        assertEquals(1.5, compound.getLower(0).evaluateSafe(), 1e-9);
        assertEquals(1.7, compound.getUpper(0).evaluateSafe(), 1e-9);
        assertEquals(2.5, compound.getLower(1).evaluateSafe(), 1e-9);
        BehindLicenceCheck.close(customizer);
    }
}
