package bratenia.ccma.app.data.simulation.model;

/**
 * A J coupling between two spin definitions, as read from a simulation (.xss) file; the ids are
 * those of the spin definitions of the same sub system.
 */
public final class SimulationJCoupling
{
    /**
     * The ids are kept as given and are not checked against the spin definitions here.
     */
    private String lowSpinDefinitionID;
    private String highSpinDefinitionID;
    private double couplingHz;

    public void setLowSpinDefinitionID(final String id)
    {
        lowSpinDefinitionID = id;
    }

    public String getLowSpinDefinitionID()
    {
        return lowSpinDefinitionID;
    }

    public void setHighSpinDefinitionID(final String id)
    {
        highSpinDefinitionID = id;
    }

    public String getHighSpinDefinitionID()
    {
        return highSpinDefinitionID;
    }

    public void setCouplingHz(final String value)
    {
        // Surrounding whitespace is trimmed. Null text throws NullPointerException and non-numeric
        // text throws NumberFormatException, both to the caller and not logged.
        couplingHz = Double.parseDouble(value.trim());
    }

    public double getCouplingHz()
    {
        return couplingHz;
    }
}
