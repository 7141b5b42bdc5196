/*
 * Holds one spin system's id and scaling, together with the spin definitions and J couplings added
 * to it, in the order added.
 */
package bratenia.ccma.app.data.simulation.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A spin system as read from a simulation (.xss) file by
 * {@link bratenia.ccma.simulation.xml.SimulationXmlRules}.
 */
public final class SubSystem
{
    private String id;
    private double scalingSi;
    private final List<SpinDefinition> spinDefinitions = new ArrayList<SpinDefinition>();
    private final List<SimulationJCoupling> jCouplings = new ArrayList<SimulationJCoupling>();

    public void setID(final String id)
    {
        this.id = id;
    }

    public String getID()
    {
        return id;
    }

    public void setScalingSi(final String value)
    {
        // Trims before parsing; bad or null text throws, and the previous scaling stays.
        scalingSi = Double.parseDouble(value.trim());
    }

    public double getScalingSi()
    {
        return scalingSi;
    }

    public void addSpinDefinition(final SpinDefinition definition)
    {
        spinDefinitions.add(definition);
    }

    public List<SpinDefinition> getSpinDefinitions()
    {
        // Returns the list itself, not a copy, so a caller that changes it changes this sub
        // system.
        return spinDefinitions;
    }

    public void addJCoupling(final SimulationJCoupling coupling)
    {
        jCouplings.add(coupling);
    }

    public List<SimulationJCoupling> getJCouplings()
    {
        // Also the live list; changes made through it show up here.
        return jCouplings;
    }
}
