package bratenia.ccma.model.compound;

import bratenia.util.expression.Expression;

/**
 * An adapter for {@link CompoundListener}: every event is ignored unless overridden.
 */
public abstract class ClusterListener implements CompoundListener
{
    /**
     * Only these two events get empty bodies; any other CompoundListener method is left to
     * subclasses.
     */
    @Override
    public void onClusterToggled(int index, boolean enabled)
    {
    }

    @Override
    public void onFunctionsChange(int index, Expression lower, Expression upper)
    {
    }
}
