/*
 * Runs the repository client end to end against the sharing stub server. A repository folder gets
 * its metadata and two files with set modification times. A server over the temp root then answers
 * listing, sync info, chunk, file-list and download calls, and malformed requests come back as
 * ServiceException messages.
 */
package com.alvero.youmonitor.repository;

import com.alvero.stubs.sharing.SharingServer;
import com.alvero.youmonitor.repository.dto.ChunksResponse;
import com.alvero.youmonitor.repository.dto.FileListing;
import com.alvero.youmonitor.repository.dto.RepositoryInfo;
import com.alvero.youmonitor.service.client.Connector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SharingClientTest {
    @TempDir
    Path root;

    @Test
    void readsRepositoryFromTheSharingService() throws IOException {
        File repository = root.resolve("nightly").toFile();
        String guid = RepositoryMetaStore.newRandomId();
        RepositoryMetaStore.writeMeta(repository, new RepositoryInfo(guid, "Nightly builds"));
        assertEquals("Nightly builds", RepositoryMetaStore.readMeta(repository).getDisplayName());
        // No metadata is written to the temp root itself, so reading it gives null.
        assertNull(RepositoryMetaStore.readMeta(root.toFile()));
        // Modification times are given in seconds: builds/1.json at 1000 and builds/2.json at
        // 2000.
        share(repository, "builds/1.json", "{\"build\":1}", 1_000);
        share(repository, "builds/2.json", "{\"build\":22}", 2_000);

        try (SharingServer server = new SharingServer(root.toFile(), 0)) {
            SharingClient client = new SharingClient(new Connector(server.getUri()), guid);
            assertEquals(List.of("Nightly builds"), client.listRepositories().repositories.stream().map(RepositoryInfo::getDisplayName).toList());
            assertEquals(guid, client.getSyncInfo().getGuid());

            // The bounds 0, 1500 and 3000 make two ranges; 1000 falls in the first and 2000 in the
            // second, so each holds one file, and the second chunk's size 12 is the length of
            // {"build":22} and its min the 2000 time.
            List<ChunksResponse.Chunk> chunks = client.getSyncChunks(new long[]{0, 1_500, 3_000}).chunks;
            assertEquals(List.of(1L, 1L), chunks.stream().map(chunk -> chunk.count).toList());
            assertEquals(12, chunks.get(1).size);
            assertEquals(2_000, chunks.get(1).min);

            FileListing.FileEntry file = client.getSyncFiles(1_500, 3_000).files.get(0);
            assertEquals("builds/2.json", file.name);
            // The 2000 seconds set by share come back as 2,000,000 milliseconds.
            assertEquals(2_000_000, file.getModifiedMillis());

            StringBuilder downloaded = new StringBuilder();
            client.downloadFile("builds/1.json", in -> downloaded.append(new String(readAll(in))));
            assertEquals("{\"build\":1}", downloaded.toString());

            // The constructor already contacts the server, so a base URI with an extra path fails
            // right there with the server's 404.
            ServiceException notFound = assertThrows(ServiceException.class, () -> new SharingClient(new Connector(URI.create(server.getUri() + "/nothing")), guid));
            assertEquals("Error code 404: not found", notFound.getMessage());
            // Equal bounds are rejected because the range values must strictly increase.
            ServiceException badRanges = assertThrows(ServiceException.class, () -> client.getSyncChunks(new long[]{5, 5}));
            assertEquals("Service error code 10: ranges values must be increasing", badRanges.getMessage());
        }
    }

    private static void share(File repository, String name, String text, long modifiedSeconds) throws IOException {
        Path file = repository.toPath().resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        // Seconds are scaled by 1000 because FileTime.fromMillis takes milliseconds.
        Files.setLastModifiedTime(file, FileTime.fromMillis(modifiedSeconds * 1000));
    }

    private static byte[] readAll(java.io.InputStream in) {
        try {
            return in.readAllBytes();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
