/*
 * Holds the id and the floor and ceiling expressions of one parsed cluster, each set from element
 * text by a setter. isValid then reports every part still unset before
 * LibraryCompound.createMultiplet builds a Cluster from it.
 */
package bratenia.ccma.library;

import bratenia.util.expression.Expression;
import bratenia.util.log.Log;

/**
 * The data of a cluster of a legacy library compound, as parsed: its id and its transform bounds
 * (floor and ceiling, in ppm).
 */
public final class Group
{
    /**
     * -1 marks an id that was never set, and isValid rejects any negative id.
     */
    private int clusterId = -1;
    private Expression floorExpn = null;
    private Expression ceilingExpn = null;

    public boolean isValid()
    {
        boolean result = true;
        // Each check logs and goes on, so one call lists all missing parts.
        if (clusterId < 0) { Log.log(" * missing cluster id"); result = false; }
        if (floorExpn == null) { Log.log(" * missing cluster floor expression"); result = false; }
        if (ceilingExpn == null) { Log.log(" * missing cluster ceiling expression"); result = false; }
        return result;
    }

    public int getClusterID()
    {
        return clusterId;
    }

    public void setClusterID(final String id)
    {
        // Whitespace around the element text is dropped first; text that is not an integer makes
        // parseInt throw NumberFormatException.
        clusterId = Integer.parseInt(id.trim());
    }

    public Expression getFloorExpn()
    {
        return floorExpn;
    }

    public void setFloorExpn(final String expn)
    {
        floorExpn = Expression.parse(expn.trim());
    }

    public Expression getCeilingExpn()
    {
        return ceilingExpn;
    }

    public void setCeilingExpn(final String expn)
    {
        ceilingExpn = Expression.parse(expn.trim());
    }
}
