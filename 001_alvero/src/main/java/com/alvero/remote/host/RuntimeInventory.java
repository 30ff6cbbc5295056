/*
 * Parses text listing the host and its installed .NET runtimes into an architecture and a set of
 * runtime major versions. The input is split into blank-line-separated sections, each titled by
 * its first line. Only the "Host:" and ".NET runtimes installed:" sections are read. Lines that
 * don't fit the expected shape are skipped, so the parse never fails; it yields UNKNOWN or an
 * empty set instead.
 */
package com.alvero.remote.host;

import com.alvero.annotations.NotNull;
import com.alvero.util.Architecture;
import com.alvero.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RuntimeInventory {

  @NotNull
  private static final String[] KNOWN_RUNTIMES = {
    "Microsoft.AspNetCore.App",
    "Microsoft.NETCore.App",
    "Microsoft.WindowsDesktop.App",
  };

  private final @NotNull Architecture architecture;
  /** major versions of installed .NET runtimes */
  private final @NotNull Set<Integer> majorVersions;

  public RuntimeInventory(@NotNull Architecture architecture,
                       @NotNull Set<Integer> majorVersions) {
    this.architecture = architecture;
    this.majorVersions = majorVersions;
  }

  public @NotNull Architecture getArchitecture() {
    return architecture;
  }

  public boolean hasMajorVersion(int majorVersion) {
    return majorVersions.contains(majorVersion);
  }

  public static @NotNull RuntimeInventory parse(@NotNull String osInfo) {
    HashMap<String, List<String>> sections = new HashMap<>();
    String currentSection = null;
    ArrayList<String> currentSectionValues = null;
    // A section ends at a blank line or at the end of the input. A repeated title replaces the
    // earlier section.
    for (String line : osInfo.split("\n")) {
      // isBlank and trim also remove a trailing carriage return, so CRLF input parses the same as
      // LF input.
      if (line.isBlank()) {
        if (currentSection != null) {
          sections.put(currentSection, currentSectionValues);
          currentSection = null;
        }
      } else if (currentSection == null) {
        currentSection = line.trim();
        currentSectionValues = new ArrayList<>();
      } else {
        currentSectionValues.add(line.trim());
      }
    }
    if (currentSection != null) {
      sections.put(currentSection, currentSectionValues);
    }
    Architecture arch = Architecture.UNKNOWN;
    // Titles are stored trimmed, so the lookup needs the exact trimmed title, colon included.
    List<String> hostSection = sections.getOrDefault("Host:", List.of());
    for (String host : hostSection) {
      if (!host.startsWith("Architecture:")) {
        continue;
      }
      // For "Architecture: x64", the substring is " x64" and trims to "x64". If ": " is missing,
      // indexOf gives -1 and the whole line is taken, which maps to UNKNOWN. Only the first
      // Architecture line is used.
      String archString = host.substring(host.indexOf(": ") + 1).trim();
      arch = switch (archString) {
        case "x64" -> Architecture.X86_64;
        case "x86" -> Architecture.X86_32;
        case "arm64" -> Architecture.ARM_64;
        default -> Architecture.UNKNOWN;
      };
      break;
    }
    Set<Integer> majorVersions = new HashSet<>();
    List<String> runtimesSection = sections.getOrDefault(".NET runtimes installed:", List.of());
    for (String runtimeLine : runtimesSection) {
      for (String runtime : KNOWN_RUNTIMES) {
        if (!runtimeLine.startsWith(runtime)) {
          continue;
        }
        // For "Microsoft.NETCore.App 8.0.1 [/usr/share/dotnet]", the remainder before "[" is "
        // 8.0.1 ". It splits into " 8", "0" and "1 ", which trim to 8, 0 and 1, so 8 is added.
        String noRuntime = TextUtils.removePrefix(runtimeLine, runtime);
        int bracketIndex = noRuntime.indexOf("[");
        // A line with no bracket or with fewer than three version parts is dropped, and the other
        // known prefixes are not tried.
        if (bracketIndex < 0) {
          break;
        }
        String versionString = noRuntime.substring(0, bracketIndex);
        String[] majorMinorPatch = versionString.split("\\.");
        int[] majorMinorPatchVersion = new int[3];
        if (majorMinorPatch.length < majorMinorPatchVersion.length) {
          break;
        }
        boolean invalidPart = false;
        for (int i = 0; i < majorMinorPatchVersion.length; ++i) {
          String part = majorMinorPatch[i].trim();
          // Any negative result, from a failed parse or otherwise, counts as invalid.
          int ver = TextUtils.parseInt(part, -1);
          if (ver < 0) {
            invalidPart = true;
            break;
          }
          majorMinorPatchVersion[i] = ver;
        }
        if (invalidPart) {
          // On an invalid part the loop moves on to the remaining prefixes instead of stopping, so
          // the line may still match a later runtime name.
          continue;
        }
        // Only the major number is kept. Minor and patch are parsed only to check that the version
        // is well formed.
        majorVersions.add(majorMinorPatchVersion[0]);
        break;
      }
    }
    return new RuntimeInventory(arch, majorVersions);
  }
}
