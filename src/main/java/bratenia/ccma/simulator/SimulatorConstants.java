package bratenia.ccma.simulator;

import bratenia.ccma.field.range.NumberLimits;
import bratenia.util.range.DoubleRange;

/**
 * An object which wraps the limits used by the simulator.  This is only
 * intended to be a container for miscellaneous numbers used by the simulator.
 */
public final class SimulatorConstants
{
  /**
   * Valid range values to use in displaying and checking shift values
   */

  public final static NumberLimits shiftRange = NumberLimits.ofDoubles(0.0, 200.0, 2, 2);

  /**
   * Valid values for displaying simulation intensity related parameters
   */
  
  public final static DoubleRange intensityRange = new DoubleRange(0.0, 5000.0);
}
