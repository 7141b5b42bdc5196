/*
 * Registers with the Digester the rules that turn a libraryInfo element into a LibraryData on the
 * root list, setting its fields from the child elements' text. Each of the two range elements
 * passes its min and max children together to one setter.
 */
package bratenia.ccma.library;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Digester rules of the library information of the legacy library format: the libraryInfo element
 * gives a {@link LibraryData}, added to the root list.
 */
final class LibraryInfoRules extends RuleSetBase
{
    @Override
    public void addRuleInstances(final Digester digester)
    {
        digester.addObjectCreate("*/libraryInfo", LibraryData.class);
        // This is registered after the create rule, so when the element starts the new LibraryData
        // is already on the stack for AddToRoot to peek.
        digester.addRule("*/libraryInfo", new CompoundRules.AddToRoot());
        digester.addCallMethod("*/libraryInfo/spectrometerFrequency", "setSpectrometerFrequency", 0);
        digester.addCallMethod("*/libraryInfo/pulseSequence", "setPulseSequence", 0);
        digester.addCallMethod("*/libraryInfo/temperatureKelvin", "setTemperatureKelvin", 0);
        digester.addCallMethod("*/libraryInfo/buildDate", "setBuildDate", 0);
        digester.addCallMethod("*/libraryInfo/libraryID", "setLibraryID", 0);
        digester.addCallMethod("*/libraryInfo/displayName", "setDisplayName", 0);
        digester.addCallMethod("*/libraryInfo/acquisitionTime", "setAcquisitionTime", 0);
        digester.addCallMethod("*/libraryInfo/preacquisitionDelay", "setPreacquisitionDelay", 0);
        digester.addCallMethod("*/libraryInfo/comment", "setComment", 0);
        // With two parameters, the min and max texts below are collected as parameters 0 and 1,
        // and setPHRange is called once with both when phRange ends.
        digester.addCallMethod("*/libraryInfo/phRange", "setPHRange", 2);
        digester.addCallParam("*/libraryInfo/phRange/min", 0);
        digester.addCallParam("*/libraryInfo/phRange/max", 1);
        digester.addCallMethod("*/libraryInfo/transformablePhRange", "setTransformablePhRange", 2);
        digester.addCallParam("*/libraryInfo/transformablePhRange/min", 0);
        digester.addCallParam("*/libraryInfo/transformablePhRange/max", 1);
    }
}
