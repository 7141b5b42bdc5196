/*
 * A command that warns when the loaded overlays don't fit the compound's frequency.
 * hasMismatchedFrequency walks the overlay stack and reports true at the first spectrum that
 * PeakUtils finds out of range for the compound's rate. When it is true, run asks a yes/no
 * question, and a yes submits a CompoundDetailsCommand so the user can change the compound's
 * details.
 */
package bratenia.ccma.b.toggle;

import bratenia.ccma.overlay2.OverlayManager;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.desktop.PeakUtils;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.b.b.actions.CompoundDetailsCommand;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import javax.swing.JOptionPane;

public final class FrequencyMismatchCheck extends SimpleCommand
{
    private final CustomizerController builder;
    
    public FrequencyMismatchCheck(CustomizerController builder)
    {
        super(true, false);
        // No null check here; a null builder would first be used in run.
        this.builder = builder;
    }
    
    @Override
    public void run()
    {
        super.run();
        
        GraphicsThreads.checkGraphicsThread(true);
        
        CustomizerController compoundBuilder = builder;
        boolean mismatch = hasMismatchedFrequency(compoundBuilder);
        if (mismatch)
        {
            int optionType = JOptionPane.YES_NO_OPTION;
            int answer = LoggedOptionPane.confirm(compoundBuilder.getCustomizerFrame(),
                    Messages.toggleOverlayMismatchedFrequencyText$,
                    Messages.toggleOverlayMismatchedFrequencyTitle$,
                    optionType);
            // Only YES opens the details; NO or a dismissed dialog does nothing more.
            if (answer == JOptionPane.YES_OPTION)
            {
                CompoundDetailsCommand details = new CompoundDetailsCommand(compoundBuilder);
                compoundBuilder.submit(details, false);
            }
        }
    }
    
    // true when any overlay does not match the compound's frequency
    public static boolean hasMismatchedFrequency(CustomizerController compoundBuilder)
    {
        SelectionController cn = compoundBuilder.getCompoundNavigator();
        Compound c = cn.getCompound();
        OverlayManager rec = cn.getStack();
        // Stays false when there is no compound or the stack is empty.
        boolean result = false;
        if (c != null)
        {
            double rate = c.getRate();
            // Iterates over overlay indices; the loop stops at the first spectrum out of range for
            // the rate.
            for (int idx : rec)
            {
                if (PeakUtils.isWithinRange(rec.specOf(idx), rate) == false)
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

}
