package bratenia.ccma.profiler.cache.actions.adjust;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.h.actions.adjust.ConcentrationAdjust;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * Asks for a factor and multiplies the known concentrations of the selected compounds by it. A
 * factor that is not a number, is negative, or would take a concentration past the maximum is
 * refused and nothing changes.
 */
public final class ScaleConcentrations extends SimpleCommand
{
    private final ProfilerWindow profiler;

    public ScaleConcentrations(ProfilerWindow profiler)
    {
        // Not tracked in undo; only the scaling command it submits enters the undo history.
        super(/* graphicsSafe = */ true, /* trackInUndo = */ false);
        Preconditions.checkNotNull(profiler);
        this.profiler = profiler;
    }

    @Override
    public void run()
    {
        super.run();

        // The field starts at "1.0". Cancelling returns null, which parses to NaN, so the run is
        // silent.
        Object answer = JOptionPane.showInputDialog(profiler.getMainFrame(),
            ProfilerMessages.adjustConcScaleDialogText$, ProfilerMessages.adjustConcScaleDialogTitle$,
            JOptionPane.QUESTION_MESSAGE, null, null, "1.0");
        double factor = parseFactor(answer == null ? null : answer.toString());

        ProfileSettings settings = profiler.getSettings();
        MetaProfile meta = settings.getMetaProfile();
        if (Double.isNaN(factor) || meta == null)
        {
            setSilent(true);
        }
        else if (exceedsMaximum(ConcentrationAdjust.scaleMap(meta, settings.getSelectedCompounds(), factor)))
        {
            // The status bar explains the refusal; nothing is submitted.
            profiler.getStatusBar().setStatusText(ProfilerMessages.adjustConcScaleDialogTooHighStatusText$);
            setSilent(true);
        }
        else
        {
            profiler.submit(ConcentrationAdjust.createScaled(profiler, factor), false);
        }
    }

    /**
     * The factor in the text, or NaN when the text is missing, not a number, negative or infinite.
     */
    static double parseFactor(String text)
    {
        // Null text stays NaN. NaN fails both tests below, so it passes through unchanged.
        double factor = Double.NaN;
        if (text != null)
        {
            try
            {
                // Surrounding blanks are trimmed, so " 2.5 " gives 2.5. Zero is accepted, and so
                // is -0.0, since it is not less than 0.0.
                factor = Double.parseDouble(text.trim());
            }
            catch (NumberFormatException e)
            {
                factor = Double.NaN;
            }
        }
        // "1e400" parses to infinity and "-3" to a negative number; both become NaN.
        if (factor < 0.0 || Double.isInfinite(factor))
        {
            factor = Double.NaN;
        }
        return factor;
    }

    /** True when any scaled concentration is above the maximum concentration. */
    static boolean exceedsMaximum(Map scaled)
    {
        double max = Concentration.MAX.getValue();
        for (Iterator it = scaled.values().iterator(); it.hasNext();)
        {
            // Only a value strictly above the maximum counts; one equal to it is allowed.
            if (((Concentration)it.next()).getValue() > max)
            {
                return true;
            }
        }
        return false;
    }

    /** action that scales the concentrations of the selected compounds */
    public static class ScaleConcentrationsAction extends DelegatingAction
    {
        public ScaleConcentrationsAction(ActionListener target)
        {
            super(target);
            name = ProfilerMessages.adjustConcScaleActionName$;
            actionCommandKey = "scale-concs-command";
            iconName = "/graphics/icons/profiler/24x24/scale.concentrations.png";
            applyPending();
        }
    }
}
