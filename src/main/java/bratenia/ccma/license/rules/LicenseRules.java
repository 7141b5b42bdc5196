/*
 * Digester rules turn each child element of a license document into a setter call on the object on
 * the Digester stack. writeLicense emits a License using those same element names, wrapping the
 * features in a licenseFeatures element.
 */
package bratenia.ccma.license.rules;

import bratenia.ccma.license2.License;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.util.output.XmlWriter;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * A set of Digester rules for "parsing" a license file.
 */
public class LicenseRules extends RuleSetBase {
    @Override
    public void addRuleInstances(Digester digester) {
        // A parameter count of zero passes the element's body text as the method's only argument.
        digester.addCallMethod("license/licensee", "setLicensee", 0);
        digester.addCallMethod("license/activationKey", "setActivationKey", 0);
        digester.addCallMethod("license/lastSaveDateMs", "setLastSaveDateMs", 0);
        digester.addCallMethod("license/expiryDateMs", "setExpiryDateMs", 0);
        digester.addCallMethod("license/editionString", "setEditionString", 0);
        digester.addCallMethod("license/licenseKey", "setLicenseKey", 0);
        // Each feature element triggers its own addLicenseFeature call, so repeated features
        // accumulate.
        digester.addCallMethod("license/licenseFeatures/feature", "addLicenseFeature", 0);
    }

    public static void writeLicense(XmlWriter outputWriter, License license) {
        if (outputWriter == null || license == null) {
            throw new IllegalArgumentException();
        }

        Map<String, String> attrs = Maps.newHashMap();
        attrs.put("xmlns", "bratenia:oddjob:license:1");

        outputWriter.startTag("license", attrs);
        {
            // Clearing after the root start tag keeps the namespace attribute on the root alone;
            // the emptied map is reused for every child element.
            attrs.clear();
            outputWriter.writeElement("licensee", attrs, license.getOwner());
            outputWriter.writeElement("activationKey", attrs, license.getKey());
            // Millisecond longs are written as decimal text, for example 1500 becomes "1500".
            outputWriter.writeElement("lastSaveDateMs", attrs, Long.toString(license.getIssueDate()));
            outputWriter.writeElement("expiryDateMs", attrs, Long.toString(license.getExpirationDate()));
            outputWriter.writeElement("editionString", attrs, license.getProduct());
            outputWriter.writeElement("licenseKey", attrs, license.getLevel().getNumberString());
            outputWriter.startTag("licenseFeatures");
            {
                for (LicenseFeature feature : license.getFeatures()) {
                    outputWriter.writeElement("feature", attrs, feature.getCode(), feature.name());
                }
            }
            outputWriter.endTag("licenseFeatures");
        }
        outputWriter.endTag("license");
    }
}
