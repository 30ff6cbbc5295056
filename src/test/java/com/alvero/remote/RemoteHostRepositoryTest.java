/*
 * Checks that RemoteHostRepository writes its hosts into the given directory when the lifecycle is
 * flushed, and that a new repository over that directory reads them back. It also checks that
 * hosts found in a file of an older name are written again under the newest name.
 */
package com.alvero.remote;

import com.alvero.lifecycle.Lifecycle;
import com.alvero.remote.host.RemoteHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RemoteHostRepositoryTest {
    @TempDir
    Path dir;

    @Test
    void savedHostsLoadBack() {
        Lifecycle lifecycle = new Lifecycle();
        RemoteHostRepository repository = new RemoteHostRepository(dir.toFile(), lifecycle);
        RemoteHost host = new RemoteHost();
        host.setName("build agents");
        host.setDirectAgent(new Endpoint("build-7", "10001-10003"));
        host.setAccessMode(AccessMode.CONNECTION_BROKER);
        host.getBrokerOptions().setToken("s3cret");
        // A host that is added and then removed must not be among the saved hosts.
        repository.add(host);
        RemoteHost removed = new RemoteHost();
        repository.add(removed);
        repository.remove(removed);
        // Nothing is read back until the lifecycle is flushed.
        lifecycle.flush();

        RemoteHost[] hosts = new RemoteHostRepository(dir.toFile(), new Lifecycle()).getHosts();
        assertEquals(1, hosts.length);
        assertEquals("build agents", hosts[0].getName());
        // The port range "10001-10003" comes back expanded to its three ports.
        assertArrayEquals(new int[]{10001, 10002, 10003}, hosts[0].getDirectAgent().getPorts());
        assertEquals(AccessMode.CONNECTION_BROKER, hosts[0].getAccessMode());
        assertEquals("s3cret", hosts[0].getBrokerOptions().getToken());
    }

    @Test
    void hostsUnderAnOlderFileNameAreSavedUnderTheNewest() throws IOException {
        // An older file whose direct agent has an empty name, with an empty key object under the
        // host controller.
        Files.writeString(dir.resolve("remote-hosts.json"), "[{\"directAgent\":{\"host\":\"db-1\",\"ports\":\"10001\",\"name\":\"\"},"
                + "\"hostController\":{\"auth\":{\"key\":{}}}}]");
        Lifecycle lifecycle = new Lifecycle();
        RemoteHostRepository repository = new RemoteHostRepository(dir.toFile(), lifecycle);
        // With an empty name, the host reads back under the agent's host, db-1.
        assertEquals("db-1", repository.getHosts()[0].getName());
        lifecycle.flush();
        // After the flush, the newest file holds the hosts, and the empty key object is kept as it
        // was.
        assertTrue(Files.readString(new File(dir.toFile(), "remote-hosts-20250111.json").toPath()).contains("{\"key\":{}}"));
    }
}
