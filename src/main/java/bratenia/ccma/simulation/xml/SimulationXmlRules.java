package bratenia.ccma.simulation.xml;

import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.app.data.simulation.model.SimulationJCoupling;
import bratenia.ccma.app.data.simulation.model.SpinDefinition;
import bratenia.ccma.app.data.simulation.model.SubSystem;
import bratenia.util.output.XmlWriter;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * XML rules are used to parse the simulation XML file.
 */
public final class SimulationXmlRules extends RuleSetBase {

	/**
	 * Adds the rules for reading the simulation XML file.
	 */
	@Override
	public void addRuleInstances(Digester digester) {

		// <subSystem id="SubSystem id, for correlation with intensity peaks">
		digester.addObjectCreate("simulation/subSystem", SubSystem.class.getName());
		// Digester pops the subsystem at the end tag and passes it to addSubSystem on the object
		// below it, so the caller must push a root object with that method before parsing.
		digester.addSetNext("simulation/subSystem", "addSubSystem", SubSystem.class.getName());

		// The id attribute is read into parameter 0 and setID runs when the element ends.
		digester.addCallMethod("simulation/subSystem", "setID", 1);
		digester.addCallParam("simulation/subSystem", 0, "id");

		// <scalingFactorSi>Intensity(Si) of Sub-System, in metabolite units</scalingFactorSi>
		digester.addCallMethod("simulation/subSystem/scalingFactorSi", "setScalingSi", 0);

		// <spinDefinition id="group identifier">
		digester.addObjectCreate("simulation/subSystem/spinDefinition", SpinDefinition.class.getName());
		// Spin definitions attach to the enclosing SubSystem, the object just below them on the
		// digester stack.
		digester.addSetNext("simulation/subSystem/spinDefinition", "addSpinDefinition", SpinDefinition.class.getName());

		// The id read here is the index the writer emits, and jCoupling entries refer to it
		// through lowSpinDefId and highSpinDefId.
		digester.addCallMethod("simulation/subSystem/spinDefinition", "setID", 1);
		digester.addCallParam("simulation/subSystem/spinDefinition", 0, "id");

		// <numProtons>Number of Protons</numProtons>
		digester.addCallMethod("simulation/subSystem/spinDefinition/numProtons", "setNumProtons", 0);

		// <centerPpm>Center, in PPM</centerPpm>
		digester.addCallMethod("simulation/subSystem/spinDefinition/centerPpm", "setCenterPpm", 0);

		// <widthSw>Width, as fraction of SW</widthSw>
		digester.addCallMethod("simulation/subSystem/spinDefinition/widthSw", "setWidthSw", 0);

		// <jSplit splitFactor="Number of even J-Coupling entries" splitHz="Total size of splitting, in Hz"/>
		digester.addCallMethod("simulation/subSystem/spinDefinition/jSplit", "addSplit", 2, new Class[] { Integer.class,
				Double.class });
		// Both attributes are converted to the declared Integer and Double types before addSplit
		// runs; each jSplit element adds one split.
		digester.addCallParam("simulation/subSystem/spinDefinition/jSplit", 0, "splitFactor");
		digester.addCallParam("simulation/subSystem/spinDefinition/jSplit", 1, "splitHz");

		// <jCoupling lowSpinDefId="id" highSpinDefId="id" couplingHz="value"/>
		digester.addObjectCreate("simulation/subSystem/jCoupling", SimulationJCoupling.class.getName());
		// Couplings are children of subSystem, not of spinDefinition, so they attach to the
		// SubSystem with addJCoupling.
		digester.addSetNext("simulation/subSystem/jCoupling", "addJCoupling", SimulationJCoupling.class.getName());

		// The three coupling setters each take one attribute; the attribute values reach them as
		// strings.
		digester.addCallMethod("simulation/subSystem/jCoupling", "setLowSpinDefinitionID", 1);
		digester.addCallParam("simulation/subSystem/jCoupling", 0, "lowSpinDefId");

		digester.addCallMethod("simulation/subSystem/jCoupling", "setHighSpinDefinitionID", 1);
		digester.addCallParam("simulation/subSystem/jCoupling", 0, "highSpinDefId");

		digester.addCallMethod("simulation/subSystem/jCoupling", "setCouplingHz", 1);
		digester.addCallParam("simulation/subSystem/jCoupling", 0, "couplingHz");

	}

	/**
	 * Writes the supplied SpinModel to the supplied writer.
	 * 
	 * @param xmlWriter the writer to which the model is to be written. Must not be null.
	 * @param spinModelWithIds model to write to output. Must not be null.
	 * 
	 * <pre>
	 * {@code <simulation xmlns="bratenia:oddjob:simulation:3">
	 *  <subSystem id="0">
	 *    <scalingFactorSi>Intensity(Si) of Sub-System, in metabolite units</scalingFactorSi>
	 *     <spinDefinition id="0">
	 *       <numProtons>Number of Protons</numProtons> 
	 *       <centerPpm>Center, in PPM</centerPpm>
	 *       <widthSw>Width, as fraction of SW</widthSw>
	 *       <jSplit splitFactor="Number of even J-Coupling entries" splitHz="Total size of splitting, in Hz"/>
	 *       ...
	 *     </spinDefinition>
	 *     <spinDefinition id="...">
	 *       ...
	 *     </spinDefinition>
	 *     ...
	 *     <jCoupling lowSpinDefId="id" highSpinDefId="id" couplingHz="value" />
	 *     <jCoupling lowSpinDefId="id" highSpinDefId="id" couplingHz="value" />
	 *     ...
	 *  </subSystem>
	 *  ...
	 * </simulation>}
	 * </pre>
	 */
	public static void writeSimulation(XmlWriter xmlWriter, ValidatedSpinModel spinModelWithIds) {

		// Both arguments are required; a null fails before any tag is written.
		if (xmlWriter == null || spinModelWithIds == null) {
			throw new IllegalArgumentException();
		}

		Map<String, String> attrs = Maps.newHashMap();

		// This namespace must match getNamespaceURI, or the rules will not match the files written
		// here.
		attrs.put("xmlns", "bratenia:oddjob:simulation:3"); // namespace of the simulation file
		xmlWriter.startTag("simulation", attrs);
		// The map is reused for every element, so it is cleared after each use to keep old
		// attributes off the next tag.
		attrs.clear();

		// Now enumerate each of the SubSystems and output them..
		int subSystemCount = spinModelWithIds.getSpinSystemCount();

		// Subsystem ids are the loop indexes, 0 to count minus 1, not any id stored in the model.
		for (int subSystemIndex = 0; subSystemIndex < subSystemCount; subSystemIndex++) {

			// <subSystem id="SubSystem id, for correlation with intensity peaks">
			attrs.put("id", Integer.toString(subSystemIndex));
			xmlWriter.startTag("subSystem", attrs);
			attrs.clear();

			// <scalingFactorSi>Intensity(Si) of Sub-System, in metabolite units</scalingFactorSi>
			xmlWriter.writeElement(
					"scalingFactorSi",
					null,
					Double.toString(spinModelWithIds.getIntensity(subSystemIndex)));

			// now do the spin definitions...
			int spinDefinitionCount = spinModelWithIds.getSpinDefinitionCount(subSystemIndex);

			// Spin definition ids restart at 0 in each subsystem, so an id is unique only within
			// its subsystem.
			for (int spinDefinitionIndex = 0; spinDefinitionIndex < spinDefinitionCount; spinDefinitionIndex++) {

				// <spinDefinition id="group identifier">
				attrs.put("id", Integer.toString(spinDefinitionIndex));
				xmlWriter.startTag("spinDefinition", attrs);
				attrs.clear();

				// <numProtons>Number of Protons</numProtons>
				xmlWriter.writeElement(
						"numProtons",
						attrs,
						Integer.toString(spinModelWithIds.getProtons(subSystemIndex, spinDefinitionIndex)));

				// <centerPpm>Center, in PPM</centerPpm>
				xmlWriter.writeElement(
						"centerPpm",
						attrs,
						Double.toString(spinModelWithIds.getCenterPpm(subSystemIndex, spinDefinitionIndex)));

				// <widthSw>Width, as fraction of SW</widthSw>
				xmlWriter.writeElement(
						"widthSw",
						attrs,
						Double.toString(spinModelWithIds.getWidthSw(subSystemIndex, spinDefinitionIndex)));

				// <jSplit splitFactor="Number of even J-Coupling entries" splitHz="Total size of splitting, in Hz"/>
				int splitCount = spinModelWithIds.getSplitCount(subSystemIndex, spinDefinitionIndex);

				// Clearing first keeps a stale id or coupling attribute from landing on a jSplit
				// element; with a split count of 0 no jSplit is written.
				for (int splitIndex = 0; splitIndex < splitCount; splitIndex++) {

					attrs.clear();
					attrs.put(
							"splitFactor",
							Integer.toString(spinModelWithIds.getSplitFactor(
									subSystemIndex,
									spinDefinitionIndex,
									splitIndex)));
					attrs.put(
							"splitHz",
							Double.toString(spinModelWithIds.getSplitJValueHz(
									subSystemIndex,
									spinDefinitionIndex,
									splitIndex)));
					xmlWriter.writeElement("jSplit", attrs, null);
					attrs.clear();

				}

				// All spin definitions are closed before any coupling is written, matching the
				// order in the format above.
				xmlWriter.endTag("spinDefinition");

			}

			// ... and J-couplings
			for (int lowDefId = 0; lowDefId < spinDefinitionCount; lowDefId++) {

				// The coupled indices list each pair from both ends; keeping only high above low
				// writes, say, pair 1 and 3 once, as low 1 and high 3.
				for (int highDefId : spinModelWithIds.getCoupledSpinIndices(subSystemIndex, lowDefId)) {

					// Each coupling is written once, from the lower to the higher spin definition
					if (highDefId > lowDefId) {

						// <jCoupling lowSpinDefId="id" highSpinDefId="id" couplingHz="value" />
						double couplingValue = spinModelWithIds.getCoupling(subSystemIndex, lowDefId, highDefId);

						attrs.put("lowSpinDefId", Integer.toString(lowDefId));
						attrs.put("highSpinDefId", Integer.toString(highDefId));
						attrs.put("couplingHz", Double.toString(couplingValue));
						xmlWriter.writeElement("jCoupling", attrs, null);
						attrs.clear();

					}

				}

			}

			// close the subSystem element
			xmlWriter.endTag("subSystem");

		}

		// close the simulation element
		xmlWriter.endTag("simulation");

	}

	/**
	 * Same namespace as the xmlns written by writeSimulation.
	 */
	@Override
	public String getNamespaceURI() {
		return "bratenia:oddjob:simulation:3";
	}

}
