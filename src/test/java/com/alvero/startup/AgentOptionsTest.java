/*
 * Checks how AgentOptions reads a comma-separated option string, edits it and joins it back. It
 * also checks when probe settings count as overrides, and how agent paths are cut from a command
 * line.
 */
package com.alvero.startup;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentOptionsTest {
    @Test
    void keepsOrderDropsDuplicatesAndNeverOverwrites() {
        // The input has an empty item between the double comma, a space before sampling and a
        // repeated port=10001; the joined text below shows that the empty item and the repeat are
        // dropped and the space is trimmed.
        AgentOptions options = new AgentOptions("port=10001,, sampling,port=10001");
        // setOption on a key that is already present keeps the first value, so port stays 10001,
        // while a new key such as delay is appended in order.
        options.setOption("port=10005");
        options.setOption("delay=10000");
        options.addOption("alloc_each=100");
        assertEquals("port=10001,sampling,delay=10000,alloc_each=100", options.joinOptions());
        assertTrue(options.hasOption(AgentOptions.PORT_PREFIX));
        assertEquals(100, options.getAllocEach());
        // No alloc size limit was given, so its getter yields 0, whereas alloc_each after removal
        // yields -1.
        assertEquals(0, options.getAllocSizeLimit());

        options.removeOptionsWithPrefix("alloc_");
        options.removeOption("sampling");
        assertEquals("port=10001,delay=10000", options.joinOptions());
        assertEquals(-1, options.getAllocEach());
        assertEquals("_", new AgentOptions().getOptionsOrPlaceholder());
    }

    @Test
    void probeOverridesCountUnlessAllProbesAreDisabled() {
        assertTrue(new AgentOptions("probe_on=com.example.*").hasProbeOverrides());
        assertTrue(new AgentOptions("probe_disable=jdbc").hasProbeOverrides());
        // probe_disable=* cancels the other disable entries, but a probe_off entry still counts as
        // an override.
        assertFalse(new AgentOptions("probe_disable=jdbc,probe_disable=*").hasProbeOverrides());
        assertTrue(new AgentOptions("probe_off=jdbc,probe_disable=*").hasProbeOverrides());
    }

    @Test
    void removesOnlyUnquotedAgentPaths() {
        // Only the agent path token is cut, and the spaces on both sides stay, which leaves two
        // spaces before -Xmx1g.
        assertEquals("java  -Xmx1g -jar app.jar",
                AgentOptions.removeAgentPaths("java -agentpath:/opt/p/libyjpagent.so=port=10001 -Xmx1g -jar app.jar"));
        String quoted = "java \"-agentpath:/opt/p/libyjpagent.so\" -jar app.jar";
        // Inside double quotes the same token is left as it is.
        assertEquals(quoted, AgentOptions.removeAgentPaths(quoted));
    }
}
