/*
 * Tests `VsExtensionPanel`'s install task against stub files copied from stubs/vsinstall into a
 * temp bundle directory. The task finds the bundle through the `alvero.bundle.dir` system
 * property, which is cleared after each test so it does not leak into others. The first run must
 * copy the `.vsix` into the installation found among the stubs; pointing the property at a
 * directory that does not exist must make creating the task throw.
 */
package com.alvero.clr.vsinstall;

import com.alvero.util.SnapshotException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VsExtensionPanelTest {
    @TempDir
    Path dir;

    @AfterEach
    void resetBundle() {
        System.clearProperty("alvero.bundle.dir");
    }

    @Test
    void installsIntoTheInstallationThatVswhereFinds() throws IOException {
        Path bundle = dir.resolve("bundle");
        List<Path> stubs;
        // `Files.walk` lists the stub root first and each directory before its contents, so
        // copying in this order creates `bundle` and each parent before the files under it.
        try (Stream<Path> walk = Files.walk(Path.of("stubs/vsinstall"))) {
            stubs = walk.toList();
        }
        for (Path path : stubs) {
            // `COPY_ATTRIBUTES` keeps attributes such as permissions on the copied stubs.
            Files.copy(path, bundle.resolve(Path.of("stubs/vsinstall").relativize(path).toString()), StandardCopyOption.COPY_ATTRIBUTES);
        }
        System.setProperty("alvero.bundle.dir", bundle.toString());

        new VsExtensionPanel().createInstallTask().run();
        assertTrue(Files.isRegularFile(bundle.resolve("VisualStudio/2022/Common7/IDE/Extensions/AlveRo.VSPlugin/AlveRo.VSPlugin.vsix")));

        System.setProperty("alvero.bundle.dir", dir.resolve("none").toString());
        // `createInstallTask` itself throws when no installation is found, before any task exists
        // to run.
        SnapshotException none = assertThrows(SnapshotException.class, () -> new VsExtensionPanel().createInstallTask());
        assertEquals("No Visual Studio 2017-2022 installations found", none.getMessage());
    }
}
