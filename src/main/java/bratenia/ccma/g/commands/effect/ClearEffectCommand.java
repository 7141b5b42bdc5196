/*
 * The public constructor computes the shortened history up front from the spectrum and the
 * selected effect index, then hands it to EffectCommand, whose run swaps it in and records the old
 * history as the undo. Inverses come through the private constructor with the full old history, so
 * undoing restores every effect that was cut off. The nested action supplies name, icon, mnemonic
 * and tooltip.
 */
package bratenia.ccma.g.commands.effect;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.effects.EffectHistory;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.util.command.Command;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;

/**
 * Truncates the effect history of the current spectrum at the selected effect.
 */
public final
class ClearEffectCommand extends EffectCommand {
    public ClearEffectCommand(Processor document) {
        // The selection is read here, at construction, so changing the selection afterwards does
        // not alter what run installs.
        this(document, truncateToSelection(document), false);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Constructors (private)
    //////////////////////////////////////////////////////////////////////////////

    private ClearEffectCommand(Processor document, EffectHistory newEffect, boolean useLongDescription) {
        super(document, newEffect, useLongDescription);
        Preconditions.checkNotNull(document);

        this.document = document;
    }

    private static EffectHistory truncateToSelection(Processor document) {
        Preconditions.checkNotNull(document);
        FourierSpectrum spectrum = document.getProcessorState().getSpectrum();
        Preconditions.checkNotNull(spectrum);
        EffectHistory oldEffect = spectrum.getEffectHistory();
        Preconditions.checkNotNull(oldEffect);
        int index = document.getProcessorState().getSelectedEffect();
        Preconditions.checkArgument(index >= 0);
        // The index may equal the history size; with 3 effects, 0 to 3 pass, while -1 or 4 throw
        // IllegalArgumentException.
        Preconditions.checkArgument(index <= oldEffect.size());
        return EffectHistory.truncate(oldEffect, index);
    }

    @Override
    protected Command createCommand(EffectHistory effect, boolean useLongDescription) {
        return new ClearEffectCommand(document, effect, useLongDescription);
    }

    @Override
    protected String getRedoMenuName() {
        return ProcessorMessages.clearEffectRedoMenuName$;
    }

    @Override
    protected String getUndoMenuName() {
        return ProcessorMessages.clearEffectUndoMenuName$;
    }

    public static
    class ClearEffectAction extends DelegatingAction {
        public
        ClearEffectAction(ActionListener listener) {
            super(listener);
            actionCommandKey = "clear-effect-command";

            name = ProcessorMessages.clearEffectActionName$;
            iconName = "/graphics/icons/processor/24x24/clear.effect.png";
            mnemonicKey = ProcessorMessages.firstChar(ProcessorMessages.clearEffectActionMnemonic$);
            description = ProcessorMessages.clearEffectActionToolTip$;

            applyPending();
        }
    }

    private final Processor document;
}
