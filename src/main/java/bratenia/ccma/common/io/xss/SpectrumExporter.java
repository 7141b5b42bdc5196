package bratenia.ccma.common.io.xss;

import bratenia.ccma.app.data.simulation.model.SimulationJCoupling;
import bratenia.ccma.app.data.simulation.model.SpinDefinition;
import bratenia.ccma.app.data.simulation.model.SubSystem;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.engine.simulation.analytic.ExerciseRecord;
import bratenia.ccma.simulation.xml.SimulationXmlRules;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.util.expression.Expression;
import bratenia.util.log.Log;
import bratenia.util.output.XmlWriter;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.digester3.Digester;

/**
 * Reads and writes simulation (.xss) files: the spin systems of a {@link ValidatedSpinModel} in
 * the format of {@link SimulationXmlRules}.
 */
public final class SpectrumExporter
{
    /**
     * Filled by the digester during read and cleared at its start, so one instance reads one file
     * at a time.
     */
    private final List<SubSystem> subSystems = new ArrayList<SubSystem>();

    /**
     * Reads the spin model of a simulation file.
     *
     * @return the model, or null if the file cannot be read or holds no valid model
     */
    public ValidatedSpinModel read(final Path path)
    {
        ValidatedSpinModel model = null;
        try (InputStream in = Files.newInputStream(path))
        {
            final Digester digester = new Digester();
            digester.setNamespaceAware(true);
            digester.addRuleSet(new SimulationXmlRules());
            subSystems.clear();
            // The digester's rules reach addSubSystem through this object at the bottom of its
            // stack.
            digester.push(this);
            digester.parse(in);
            // An exception from toModel, such as an unknown coupling, is caught below like a parse
            // error and gives null.
            model = toModel();
        }
        catch (Exception e)
        {
            Log.log("ERROR: cannot read simulation file " + path + ": " + e);
        }
        return model;
    }

    /** Called by the digester for each sub system of the file. */
    public void addSubSystem(final SubSystem subSystem)
    {
        subSystems.add(subSystem);
    }

    private ValidatedSpinModel toModel()
    {
        // A file without sub systems reads as null, the same as a failed read.
        if (subSystems.isEmpty())
            return null;
        // A new model starts with one empty spin system.
        final ValidatedSpinModel model = new ValidatedSpinModel();
        for (int sys = 0; sys < subSystems.size(); sys++)
        {
            final SubSystem subSystem = subSystems.get(sys);
            // The first sub system fills the spin system the model starts with. Each later one
            // adds a system, so index sys follows file order.
            if (sys > 0)
                model.addSpinSystem(-1);
            model.setIntensity(sys, subSystem.getScalingSi());

            // Ids are looked up per sub system, and a repeated id maps to its later definition.
            final Map<String, Integer> defIndices = new HashMap<String, Integer>();
            final List<SpinDefinition> defs = subSystem.getSpinDefinitions();
            for (int def = 0; def < defs.size(); def++)
            {
                final SpinDefinition d = defs.get(def);
                defIndices.put(d.getID(), def);
                model.addSpinDefinition(sys, def, d.getNumProtons(), d.getCenterPpm(), d.getWidthSw());
                for (int split = 0; split < d.getSplitCount(); split++)
                    model.addSplit(sys, def, -1, d.getSplitFactor(split), d.getSplitHz(split));
            }
            for (SimulationJCoupling c : subSystem.getJCouplings())
            {
                final Integer low = defIndices.get(c.getLowSpinDefinitionID());
                final Integer high = defIndices.get(c.getHighSpinDefinitionID());
                // A coupling to an id outside its own sub system aborts the whole read.
                if (low == null || high == null)
                    throw new IllegalArgumentException("coupling of unknown spin definition");
                model.addCoupling(sys, low, high, c.getCouplingHz());
            }
        }
        return model;
    }

    /**
     * Writes the spin model to a simulation file.
     *
     * @return true if the file was written
     */
    public boolean export(final ValidatedSpinModel model, final Path path)
    {
        boolean result = false;
        try (OutputStream out = Files.newOutputStream(path))
        {
            final XmlWriter writer = XmlWriter.create(out);
            writer.writeDeclaration();
            SimulationXmlRules.writeSimulation(writer, model);
            writer.close();
            result = true;
        }
        catch (Exception e)
        {
            Log.log("ERROR: cannot write simulation file " + path + ": " + e);
        }
        return result;
    }

    /**
     * Imports a simulation file as a peak compound: one cluster per spin definition, holding the
     * lines simulated on the given spectrum (height in SI, center in ppm, width as in the file).
     *
     * @return the compound, or null if the file cannot be read
     */
    public PeakCompound importCompound(final Path path, final FourierSpectrum spectrum)
    {
        final ValidatedSpinModel model = read(path);
        if (model == null)
            return null;
        final PeakCompound compound = new PeakCompound();
        int cluster = 0;
        // cluster counts across all spin systems: with 3 and 2 definitions, the clusters are 0 to
        // 4.
        for (int sys = 0; sys < model.getSpinSystemCount(); sys++)
        {
            final ExerciseRecord record = model.simulateSpinSystem(sys, spectrum);
            final double intensity = model.getIntensity(sys);
            for (int def = 0; def < model.getSpinDefinitionCount(sys); def++)
            {
                // the equivalent protons of a definition give the same lines, which add up
                final SortedMap<Double, Double> lines = new TreeMap<Double, Double>();
                // Lines merge only at exactly equal ppm, and the TreeMap yields them in ascending
                // ppm. With intensity 2, two spins each giving amplitude 0.5 at 1.20 ppm make one
                // peak of height 2.0.
                for (int spin : model.getSpinIndices(sys, def))
                    for (int i = 0; i < record.getSignalCount(spin); i++)
                        lines.merge(spectrum.pointToPpm(record.getSignalCenter(spin, i)),
                                    intensity * record.getSignalAmplitude(spin, i), Double::sum);
                // A cluster is appended even when it gets no lines, so cluster stays in step with
                // the definitions.
                compound.appendCluster();
                final Expression width = Expression.fromNumber(model.getWidthSw(sys, def));
                for (Map.Entry<Double, Double> line : lines.entrySet())
                    compound.addPeak(cluster, Expression.fromNumber(line.getValue()),
                                     Expression.fromNumber(line.getKey()), width);
                cluster++;
            }
        }
        return compound;
    }
}
