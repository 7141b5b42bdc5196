/*
 * Opens the editor that matches the type of the selected effect. The constructor captures the
 * selected index; run looks up the effect there, picks the phasing, broadening, baseline,
 * satellite or region-deletion install command by instanceof, and submits it to the processor.
 * isSupported applies the same five-type test and is expected to hold before construction, which
 * the assert checks when assertions are enabled.
 */
package bratenia.ccma.g.commands.effect;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.effects.BaselineCorrection;
import bratenia.ccma.effects.Effect;
import bratenia.ccma.effects.LineBroadening;
import bratenia.ccma.effects.Phasing;
import bratenia.ccma.effects.RegionDeletion;
import bratenia.ccma.effects.SatelliteCorrectionTerm;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;

public final
class EditEffectCommand extends SimpleCommand {
    public
    EditEffectCommand(Processor document)
    {
        super(true, false);

        Preconditions.checkNotNull(document);
        assert isSupported(document);
        this.document = document;

        // Capturing the index now means run edits this effect even if the selection changes before
        // the command runs.
        index = document.getProcessorState().getSelectedEffect();
    }

    @Override
    public void run() {
        super.run();
        SimpleCommand command = null;

        // the index was captured when the command was created
        Effect effect = document.getProcessorState().getSpectrum().getEffectHistory().getEffect(index);
        if (effect instanceof Phasing) {
            command = new InstallPhasingModuleCommand(document, index);
        } else if (effect instanceof LineBroadening) {
            command = new InstallLbModuleCommand(document, index);
        } else if (effect instanceof BaselineCorrection) {
            command = new InstallBcModuleCommand(document, index);
        } else if (effect instanceof SatelliteCorrectionTerm) {
            command = new InstallEditModuleCommand(document, index);
        } else if (effect instanceof RegionDeletion) {
            command = new InstallRegionDeletionModuleCommand(document, index);
        } else {
            // Reached for any other effect type, including a null effect, since instanceof is
            // false for null.
            throw new IllegalStateException();
        }
        document.submit(command, false);
    }

    public static final
    boolean isSupported(Processor document) {
        Effect effect = selectedEffect(document);
        return (effect instanceof Phasing) || (effect instanceof LineBroadening) || (effect instanceof BaselineCorrection) || (effect instanceof SatelliteCorrectionTerm) || (effect instanceof RegionDeletion);
    }

    /**
     * Returns null when the selected index is negative or no spectrum is loaded, which makes
     * isSupported false.
     */
    private static Effect selectedEffect(Processor document) {
        Effect result = null;
        FourierSpectrum spectrum = document.getProcessorState().getSpectrum();
        int index = document.getProcessorState().getSelectedEffect();
        // Only the lower bound of the index is checked here; larger values go straight to
        // getEffect.
        if ((index >= 0) && (null != spectrum)) {
            result = spectrum.getEffectHistory().getEffect(index);
        }
        return result;
    }

    public static
    class EditEffectAction extends DelegatingAction {
        public
        EditEffectAction(ActionListener listener) {
            super(listener);
            // Command key for this action; name, icon, the mnemonic's first character and the
            // tooltip all come from ProcessorMessages.
            actionCommandKey = "edit-effect-command";

            name = ProcessorMessages.editEffectActionName$;
            iconName = "/graphics/icons/processor/24x24/edit.effect.png";
            mnemonicKey = ProcessorMessages.firstChar(ProcessorMessages.editEffectActionMnemonic$);
            description = ProcessorMessages.editEffectActionToolTip$;

            applyPending();
        }
    }

    private final Processor document;
    private final int index;
}
