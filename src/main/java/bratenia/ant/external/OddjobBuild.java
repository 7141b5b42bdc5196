/*
 * Publishes version and build details from BuildInfo as five Ant project properties under fixed
 * oddjob.build.* names. The java.awt.headless system property is forced to true while the values
 * are read and set back afterwards.
 */
package bratenia.ant.external;

import bratenia.ccma.application.BuildInfo;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class OddjobBuild extends Task {

	private final String codenamePropertyName_;
	private final String versionDescriptionPropertyName_;
	private final String marketingNumberPropertyName_;
	private final String buildTargetPropertyName_;
	private final String buildNumberPropertyName_;

	public OddjobBuild() {
		super();
	    codenamePropertyName_ = "oddjob.build.codename";
	    versionDescriptionPropertyName_ = "oddjob.build.version.description";
	    marketingNumberPropertyName_ = "oddjob.build.marketing.number";
	    buildTargetPropertyName_ = "oddjob.build.target";
	    buildNumberPropertyName_ = "oddjob.build.number";
	}

	@Override
	public void execute() {

		boolean restoreHeadless = false;
		String headlessFlag = System.getProperty("java.awt.headless");
		// Only an unset or "false" value is switched and later reset. Any other value is left
		// alone, and a property that was unset reads "false" once the task finishes.
		if ( headlessFlag==null || "false".equals(headlessFlag) ) {
			System.setProperty("java.awt.headless", "true");
			restoreHeadless = true;
		}

		try {
			Project project = getProject();
	        // Project.setProperty overwrites any value these names already hold.
	        project.setProperty(codenamePropertyName_, BuildInfo.formatVersion(false));
	        project.setProperty(versionDescriptionPropertyName_, BuildInfo.getVersionString());
	        project.setProperty(marketingNumberPropertyName_, BuildInfo.formatMarketingNumber(false));
	        project.setProperty(buildTargetPropertyName_, BuildInfo.getReleaseType().getLabel());
			// String concatenation turns the build number into its decimal text.
			project.setProperty(buildNumberPropertyName_, ""+BuildInfo.getBuildNumber());
		}
		catch (Throwable t) {
			// Throwable is caught, so even Errors raised while reading BuildInfo surface as a
			// BuildException.
			throw new BuildException("Error retrieving oddjob build info.",t);
		}
		finally {
			if (restoreHeadless) {
				System.setProperty("java.awt.headless", "false");
			}
		}
	}
}
