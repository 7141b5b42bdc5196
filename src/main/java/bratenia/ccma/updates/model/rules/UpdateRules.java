package bratenia.ccma.updates.model.rules;

import bratenia.ccma.updates.model.UpdateEntry;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Digester rule set for the update listing. Each {@code updates/update}
 * element creates an {@link UpdateEntry} which is added to the root
 * collection; download urls carry their architecture in the "archKey"
 * attribute.
 */
 public class UpdateRules extends RuleSetBase {

	@Override
	public void addRuleInstances(Digester digester) {
		// Each update element pushes a new UpdateEntry onto the stack, and the later rules call
		// its setters.
		digester.addObjectCreate("updates/update", UpdateEntry.class);
		digester.addCallMethod("updates/update", "setUpdateType", 1);
		// The type attribute feeds setUpdateType; a missing attribute passes null, which marks the
		// type invalid.
		digester.addCallParam("updates/update", 0, "type");
		digester.addCallMethod("updates/update/uuid", "setUpdateID", 0);
		digester.addCallMethod("updates/update/licenseKey", "setLicenseKeyID", 0);
		// Repeatable: each buildnumber element adds one number.
		digester.addCallMethod("updates/update/buildnumber", "addBuildNumber", 0);
		digester.addCallMethod("updates/update/description", "setDescription", 0);
		digester.addCallMethod("updates/update/downloadUrl", "addDownloadUrl", 2);
		// archKey comes from the attribute, the url from the element text.
		digester.addCallParam("updates/update/downloadUrl", 0, "archKey");
		digester.addCallParam("updates/update/downloadUrl", 1);
		// Calls add on the root object, which UpdateSetHandler passes in as the set being filled.
		digester.addSetRoot("updates/update", "add", UpdateEntry.class.getName());
	}

	@Override
	public String getNamespaceURI() {
		// The same namespace must be declared in the updates file.
		return "bratenia:oddjob:updates:1";
	}
 } // end
