/*
 * Runs two startup-script patchers on small scripts written to a temporary folder and compares the
 * patched copies they write next to each input. Each copy gets a generated-by comment after the
 * leading comments and a java options line whose agent argument comes from the default agent
 * settings. The expected text is therefore built from AgentArguments.agentPath rather than a fixed
 * path.
 */
package com.alvero.startup;

import com.alvero.agent.AgentArguments;
import com.alvero.util.AgentSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartupScriptTest {
    /**
     * JUnit gives each test a fresh folder, so scripts and their _with_yjp copies never mix
     * between tests.
     */
    @TempDir
    Path dir;

    /**
     * This is the same path the patchers embed, so the expected lines match wherever the default
     * settings point.
     */
    private final String agent = AgentArguments.agentPath(AgentSettings.getDefault());

    @Test
    void tomcatStartupScriptGetsTheAgentBeforeTheStart() throws IOException {
        File script = write("startup.sh",
                "#!/bin/sh",
                "# starts the server",
                "PRGDIR=`dirname \"$0\"`",
                "EXECUTABLE=catalina.sh",
                "exec \"$PRGDIR\"/\"$EXECUTABLE\" start \"$@\"");
        TomcatStartupScript patcher = new TomcatStartupScript();
        // The filter picks the startup script by name and rejects the shutdown script in the same
        // folder.
        assertTrue(patcher.getFileFilter().accept(script));
        assertFalse(patcher.getFileFilter().accept(new File(dir.toFile(), "shutdown.sh")));
        patcher.setAgentOptions(new AgentOptions("port=10001"));

        // On success the copy is written under the input's name with a _with_yjp suffix.
        assertTrue(patcher.patchFile(script));
        File patched = new File(dir.toFile(), "startup_with_yjp.sh");
        // The given options come first, followed by an app_name option the patcher adds itself;
        // the new variable is set and exported just before the exec line.
        assertEquals(String.join("\n",
                "#!/bin/sh",
                "# starts the server",
                "# Generated with Examplesoft Analyzer 2025.3-b144",
                "",
                "PRGDIR=`dirname \"$0\"`",
                "EXECUTABLE=catalina.sh",
                "JAVA_OPTS=\"-javaagent:" + agent + "=port=10001,app_name=Tomcat $JAVA_OPTS\"",
                "export JAVA_OPTS",
                "exec \"$PRGDIR\"/\"$EXECUTABLE\" start \"$@\"",
                ""), Files.readString(patched.toPath()));
        // The success message ends with the path of the written copy.
        assertTrue(patcher.getSuccessMessage(script).endsWith(patched.getPath()));
    }

    @Test
    void webLogicScriptSucceedsOnlyWhenItSetsJavaOptions() throws IOException {
        // The domain script already assigns JAVA_OPTIONS, so the agent line goes right after that
        // assignment and keeps the old value by expanding $JAVA_OPTIONS.
        File domainScript = write("startWebLogic.sh", "DOMAIN_HOME=/srv/domain", "JAVA_OPTIONS=\"-Dweblogic.x=1\"", "${DOMAIN_HOME}/bin/run.sh");
        assertTrue(new WebLogicStartupScript().patchFile(domainScript));
        assertTrue(Files.readString(new File(dir.toFile(), "startWebLogic_with_yjp.sh").toPath())
                .contains("JAVA_OPTIONS=\"-Dweblogic.x=1\"\nJAVA_OPTIONS=\"-javaagent:" + agent + "=app_name=WebLogic $JAVA_OPTIONS\"\n"));

        // A script with no JAVA_OPTIONS assignment is not patched, and patchFile returns false.
        assertFalse(new WebLogicStartupScript().patchFile(write("startNodeManager.sh", "echo starting", "exit 0")));
    }

    /**
     * Joins the lines with newlines and adds a trailing one, matching the final newline expected
     * in the patched output.
     */
    private File write(String name, String... lines) throws IOException {
        File file = new File(dir.toFile(), name);
        Files.writeString(file.toPath(), String.join("\n", lines) + "\n");
        return file;
    }
}
