package bratenia.ccma.engine.simulation.analytic;

/**
 * How a spin system is turned into lines by {@link Simulator#simulate}.
 */
public enum SimulationMode
{
    /** First-order (weak coupling) multiplets: every coupling and split halves each line. */
    DC1
}
