/*
 * Previews and commits a pH value and its tolerance for the processor's current spectrum. The
 * constructor snapshots the spectrum's pH and tolerance as the original setting and makes that the
 * target; every target change is written straight onto the spectrum, refreshes the panel and
 * repaints the marker layer. Accept, cancel and uninstall all first write the snapshot back onto
 * the spectrum, and accept then queues a ChangePhCommand when the target differs from it. Zoom
 * targets come from the marker layer's indicator series evaluated at the target pH.
 */
package bratenia.ccma.g.f.overlay;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.PHIndicator;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.ui.commands.edit.ph.ChangePhCommand;
import bratenia.ccma.modulet.Modulet;
import bratenia.ccma.modulet.ModuletControls;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

/**
 * Model for the PH overlay modulet.
 *
 */
public class PhModel extends Modulet
{

    /**
     * Pairs a pH with its tolerance; the constructor throws on a null pH or a negative tolerance,
     * and withPh and withTolerance build new instances through it, so they enforce the same checks
     * and no instance is altered after construction.
     */
    public static class PhSetting
    {
        private final PHValue ph;
        private double tolerance;

        public PhSetting(final PHValue ph, final double tolerance)
        {
            Preconditions.checkNotNull(ph);
            Preconditions.checkArgument(tolerance >= 0);

            this.ph = ph;
            this.tolerance = tolerance;
        }

        public PHValue getPh()
        {
            return ph;
        }

        public PhSetting withPh(final PHValue ph)
        {
            return new PhSetting(ph, getTolerance());
        }

        public double getTolerance()
        {
            return tolerance;
        }

        public PhSetting withTolerance(final double uncertainty)
        {
            return new PhSetting(this.getPh(), uncertainty);
        }

        public String describe()
        {
            return toString();
        }

        @Override
        public String toString()
        {
            return "[pH of " + getPh().getValue() + " \u00B1 " + getTolerance() + "]";
        }

    }

    public PhModel(final Processor host)
    {
        // The default setting passed to the base class is replaced by the spectrum's own values
        // when setTarget(m_original) runs at the end of the constructor.
        super(host, new PhSetting(PHValue.DEFAULT, 1.0), ProcessorMessages.moduletPhModelName$);

        final FourierSpectrum spectrum;

        spectrum = host.getProcessorState().getSpectrum();
        // Snapshot of the spectrum before any preview; clearPending restores it because
        // onTargetChanged overwrites the spectrum on every edit.
        m_original = new PhSetting(spectrum.getPh(), spectrum.getPhTolerance());
        // The panel is built before setTarget, because onTargetChanged calls
        // m_panel.updateFromTarget.
        m_panel = new PhPanel(this);

        m_helper = new ProcessorMarkerLayer(this);
        setTarget(m_original);
    }

    @Override
    protected void resetState()
    {
        // Releasing the panel removes its listeners on the processor state and pipeline before the
        // base class resets.
        m_helper.dispose();
        m_panel.release();
        super.resetState();
    }

    @Override
    protected Set createLayers()
    {
        HashSet that;
        that = Sets.newHashSet();
        that.add(m_helper);

        return that;
    }

    @Override
    protected ModuletControls createPanel()
    {
        return m_panel;
    }

    @Override
    protected void onAccept(final String description)
    {
        final PhSetting setting;
        final boolean changed;

        // Read before clearPending, which nulls m_original; afterwards the comparison would be
        // against null.
        changed = isTargetChanged();
        clearPending();
        setting = (PhSetting) getTarget();
        super.onAccept(setting.describe());

        // The spectrum has just been restored to the original, so the pH change reaches it only
        // through this command.
        if (changed)
        {
            setPendingAction(new ChangePhCommand(
                            getHost(),
                            setting.getPh(),
                            setting.getTolerance()));
        }
    }

    @Override
    protected void onCancel()
    {
        clearPending();
        super.onCancel();
    }

    @Override
    protected void onUninstall()
    {
        clearPending();
        super.onUninstall();
    }

    protected boolean isTargetChanged()
    {
        boolean accepted;

        // Compared with equals against the snapshot taken at construction.
        accepted = !getTarget().equals(m_original);

        return accepted;
    }

    private void clearPending()
    {
        final FourierSpectrum spectrum;

        // The null check makes the restore happen at most once, so a later cancel or uninstall
        // after an accept does nothing.
        if (m_original != null)
        {
            spectrum = getHost().getProcessorState().getSpectrum();
            if (spectrum != null)
            {
                spectrum.setPhase(m_original.getPh());
                spectrum.setPhTolerance(m_original.getTolerance());
            }
            m_original = null;
        }
    }

    @Override
    protected Iterable getZoomTargets()
    {
        HashSet set;
        final PHValue ph;
        final FourierSpectrum spectrum;

        set = new HashSet();
        ph = ((PhSetting) getTarget()).getPh();
        spectrum = getHost().getProcessorState().getSpectrum();
        for (PHIndicator series : m_helper.getSeries())
        {
            // Each indicator series yields peak positions in ppm for the target pH; they are
            // converted to points, and the set drops duplicates.
            for (double peak : series.toAbsorbances(ph))
            {
                set.add(spectrum.convertScale(
                                FrequencyUnit.PPM,
                                FrequencyUnit.PTS,
                                peak));
            }
        }

        return set;
    }

    @Override
    protected void onTargetChanged()
    {
        final PhSetting setting;
        final FourierSpectrum spectrum;

        m_panel.updateFromTarget();
        m_helper.repaintLayer();

        spectrum = getHost().getProcessorState().getSpectrum();
        setting = (PhSetting) getTarget();
        // Live preview: the spectrum shows the edited values until clearPending restores the
        // snapshot.
        spectrum.setPhase(setting.getPh());
        spectrum.setPhTolerance(setting.getTolerance());
    }

    private final PhPanel m_panel;
    private final ProcessorMarkerLayer m_helper;
    /**
     * Null once clearPending has restored the spectrum.
     */
    private PhSetting m_original;

}
