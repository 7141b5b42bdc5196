/*
 * Each run reads the spectrum's current PHValue and number; if both already equal the command's
 * values, it marks itself silent and changes nothing. Otherwise it first builds the inverse
 * command from the old values, then writes the new ones and flags the tab as modified. getInverse
 * returns that inverse.
 */
package bratenia.ccma.processor.ui.commands.edit.ph;

import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.effect.EffectTab;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

/**
 * ChangePhCommand changes the pH settings of a spectrum.
 */
public final class ChangePhCommand extends SimpleCommand
{
    private final Processor session;
    private final PHValue target;
    private final double value;
    /**
     * Stays null until a run actually changes the spectrum.
     */
    private ChangePhCommand undoCommand = null;

    public ChangePhCommand(Processor session, PHValue target, double newValue)
    {
        this(session, target, newValue, false);
    }

    private ChangePhCommand(
        Processor session,
        PHValue target,
        double value,
        boolean useLongName)
    {
        super(true, true, useLongName);
        Preconditions.checkNotNull(session);
        Preconditions.checkNotNull(target);
        this.session = session;
        this.target = target;
        this.value = value;

        this.getInt(ProcessorMessages.changePHUndoMenuName$);
        this.getLong(ProcessorMessages.changePHRedoMenuName$);
    }

    @Override
    public void run()
    {
        super.run();
        GraphicsThreads.checkGraphicsThread(true);
        final EffectTab tab = session.getProcessorState();
        final FourierSpectrum spectrum = tab.getSpectrum();
        final PHValue startVal = spectrum.getPh();
        final double startValue = spectrum.getPhValue();
        // Both must match, the PHValue by equals and the double by ==, so the same PHValue with
        // 7.0 stored and 7.5 requested still applies the change; a NaN value never matches.
        if (startVal.equals(target) && startValue == value) {
            // nothing's going to happen, so mark the command silent
            setSilent(true);
        } else {
            // Built before the setters, so it captures the old values; it gets the opposite
            // long-description flag.
            undoCommand = new ChangePhCommand(session, startVal, startValue, !this.isUseLongDescription());
            spectrum.setPh(target);
            spectrum.setPhValue(value);
            tab.setModified(true);
        }
    }

    @Override
    public Command getInverse()
    {
        return undoCommand;
    }
}
