/*
 * Checks that RuntimeInventory.parse reads the architecture from the Host section of a runtime
 * listing, and which major versions of the installed runtimes it reports.
 */
package com.alvero.remote.host;

import com.alvero.util.Architecture;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RuntimeInventoryTest {
    @Test
    void readsArchitectureAndRuntimeMajorVersions() {
        // Lines end in CRLF. Among the listed runtimes, 9 appears only as a prerelease, and 7 only
        // with a two-part version under another runtime name; the asserts expect neither to count.
        RuntimeInventory inventory = RuntimeInventory.parse(String.join("\r\n",
                "",
                "Host:",
                "  Version:      8.0.4",
                "  Architecture: arm64",
                "",
                ".NET SDKs installed:",
                "  No SDKs were found.",
                "",
                ".NET runtimes installed:",
                "  Microsoft.AspNetCore.App 6.0.29 [/usr/share/dotnet/shared/Microsoft.AspNetCore.App]",
                "  Microsoft.NETCore.App 8.0.4 [/usr/share/dotnet/shared/Microsoft.NETCore.App]",
                "  Microsoft.NETCore.App 9.0.0-rc.1 [/usr/share/dotnet/shared/Microsoft.NETCore.App]",
                "  Microsoft.WindowsDesktop.App 7.0 [C:\\Program Files\\dotnet\\shared]"));
        assertEquals(Architecture.ARM_64, inventory.getArchitecture());
        assertTrue(inventory.hasMajorVersion(6));
        assertTrue(inventory.hasMajorVersion(8));
        assertFalse(inventory.hasMajorVersion(9));
        assertFalse(inventory.hasMajorVersion(7));
    }
}
