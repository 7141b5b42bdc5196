/*
 * Runs the build task once in a fresh Ant project and checks that it sets four project properties,
 * each equal to the matching BuildInfo value in text form.
 */
package bratenia.ant.external;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.application.BuildInfo;

import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;

class OddjobBuildTest {

    @Test
    void setsTheBuildPropertiesOfTheProject() {
        Project project = new Project();
        project.init();
        project.addTaskDefinition("oddjobbuild", OddjobBuild.class);
        OddjobBuild task = (OddjobBuild) project.createTask("oddjobbuild");
        task.execute();

        assertEquals(BuildInfo.getVersionString(), project.getProperty("oddjob.build.version.description"));
        assertEquals(BuildInfo.formatMarketingNumber(false), project.getProperty("oddjob.build.marketing.number"));
        assertEquals(BuildInfo.getReleaseType().getLabel(), project.getProperty("oddjob.build.target"));
        // Ant properties are strings, so the numeric build number is compared through
        // String.valueOf.
        assertEquals(String.valueOf(BuildInfo.getBuildNumber()), project.getProperty("oddjob.build.number"));
    }
}
