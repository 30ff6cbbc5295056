/*
 * Checks that HostPort reads host:port text, or a host with a separate default port, and which
 * error message it gives for each kind of bad input.
 */
package com.alvero.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class HostPortTest {
    @Test
    void acceptsHostAndPortOrHostWithDefaultPort() {
        HostPort full = new HostPort("example.org:10001");
        assertNull(full.getErrorMessage());
        assertEquals("example.org", full.host);
        assertEquals(10001, full.port);

        // The text has no port here, so the given 10002 is used.
        HostPort hostOnly = new HostPort("example.org", 10002);
        assertNull(hostOnly.getErrorMessage());
        assertEquals(10002, hostOnly.port);
    }

    @Test
    void rejectsMissingPartsBadNumbersAndPortsOutOfRange() {
        // Text with no colon and no default port gives a different message from a colon followed
        // by nothing.
        assertEquals("Port must be specified (format \"host:port\")", new HostPort("example.org").getErrorMessage());
        assertEquals("Host name or IP address should be specified (format \"host:port\")", new HostPort(":80").getErrorMessage());
        assertEquals("Port should be specified (format \"host:port\")", new HostPort("h:").getErrorMessage());
        assertEquals("Port should be a number", new HostPort("h:http").getErrorMessage());
        // 65536 is one past the largest port, so the range check rejects it.
        assertEquals("Port should be in the range 1..65535", new HostPort("h:65536").getErrorMessage());
        // A rejected port leaves host empty and port 0, even though the text named host h.
        HostPort bad = new HostPort("h:0");
        assertEquals("", bad.host);
        assertEquals(0, bad.port);
    }
}
