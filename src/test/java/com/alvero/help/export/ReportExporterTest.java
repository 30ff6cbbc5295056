/*
 * Records a JFR profile of a workload thread, then runs the report exporter on it and on a heap
 * dump, and checks the files written. record sets the recording and resources that the tests
 * share. One test runs the application's main class in a separate JVM with the charts property and
 * checks that only telemetry files come out. CSV files are read with a small parser for fully
 * quoted lines.
 */
package com.alvero.help.export;

import com.alvero.ae.ah.c.IconLoader;
import com.alvero.app.AppResources;
import com.alvero.help.IconRegistry;
import com.alvero.settings.Settings;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import com.sun.management.HotSpotDiagnosticMXBean;
import jdk.jfr.Configuration;
import jdk.jfr.Recording;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The report export of a recording whose workload runs exportWorkload, which allocates arrays of
 * ExportMarker, in its own thread, and of a heap dump that holds three ExportMarker objects.
 */
class ReportExporterTest {
  static final class ExportMarker {
    /**
     * MARKERS.size() is read before the new marker is added, so the three markers created in a row
     * get "marker text 0", "1" and "2".
     */
    final String text = "marker text " + MARKERS.size();
  }

  static final List<ExportMarker> MARKERS = new ArrayList<>();
  static Object allocated;

  @TempDir
  static Path dir;
  static File recording;
  static AppResources resources;

  static double exportWorkload(int n, long seed) {
    // Each call allocates a 4096-element ExportMarker array, which the class list reports as
    // ExportMarker[] allocations.
    allocated = new ExportMarker[4096];
    // The result starts at seed and is accumulated into sink, whose nonzero value the recording
    // asserts.
    double sum = seed;
    for (int i = 0; i < n; i++) {
      sum += Math.sqrt(i) * Math.cos(i);
    }
    return sum;
  }

  @BeforeAll
  static void record() throws Exception {
    recording = dir.resolve("workload.jfr").toFile();
    // Uses the JDK's "profile" settings.
    try (Recording r = new Recording(Configuration.getConfiguration("profile"))) {
      r.start();
      double[] sink = new double[1];
      // The workload runs about 2.5 seconds in a thread named export-workload, the name the
      // by-thread call tree is checked for. sink is a one-element array because the lambda cannot
      // assign a local.
      Thread workload = new Thread(() -> {
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
          sink[0] += exportWorkload(100_000, 1);
        }
      }, "export-workload");
      workload.start();
      // Joining before stop keeps the whole workload inside the recording.
      workload.join();
      r.stop();
      r.dump(recording.toPath());
      assertTrue(sink[0] != 0);
    }
    // Settings are kept in the temp directory.
    resources = new AppResources(new Settings(dir.resolve("settings.properties").toFile()), new IconRegistry(new IconLoader()));
  }

  static Path export(String snapshot, String name) {
    Path out = dir.resolve(name);
    // mkdirs must create the directory, so each output name can be used only once per run.
    assertTrue(out.toFile().mkdirs());
    new ReportExporter(resources, snapshot, out.toString()).export();
    return out;
  }

  static String read(Path file) throws Exception {
    return Files.readString(file, StandardCharsets.UTF_8);
  }

  /**
   * The cells of a CSV line whose cells are all quoted.
   */
  static List<String> cells(String line) {
    List<String> cells = new ArrayList<>();
    StringBuilder cell = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      // Inside a quoted cell a doubled quote yields one quote; for example "a""b" gives a"b.
      if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
        cell.append('"');
        i++;
      } else if (c == '"') {
        quoted = !quoted;
      } else if (c == ',' && !quoted) {
        cells.add(cell.toString());
        cell.setLength(0);
      } else {
        cell.append(c);
      }
    }
    // The last cell has no trailing comma, so it is added after the loop; an empty line gives one
    // empty cell.
    cells.add(cell.toString());
    return cells;
  }

  static List<String> rowOf(Path csv, String text) throws Exception {
    // Returns the cells of the first line that contains text anywhere, not only in its first cell.
    for (String line : Files.readAllLines(csv)) {
      if (line.contains(text)) {
        return cells(line);
      }
    }
    throw new AssertionError("no row with " + text + " in " + csv);
  }

  @Test
  void recordingExportsMethodListsCallTreesClassesSummaryEventsAndTelemetry() throws Exception {
    Path out = export(recording.getPath(), "jfr");
    String method = ReportExporterTest.class.getName() + ".exportWorkload(int, long)";

    // Every export format must write both the CPU method list and the merged call tree, each
    // naming the workload.
    for (ExportFormat format : ExportFormat.values()) {
      assertTrue(read(out.resolve("Method-list-CPU" + format.extension)).contains("exportWorkload"), format.name());
      assertTrue(read(out.resolve("Call-tree-all-threads-merged" + format.extension)).contains("exportWorkload"), format.name());
    }
    List<String> header = cells(Files.readAllLines(out.resolve("Method-list-CPU.csv")).get(0));
    List<String> row = rowOf(out.resolve("Method-list-CPU.csv"), "exportWorkload");
    assertEquals(method, row.get(0));
    assertEquals(header.size(), row.size());
    // Takes the text before the first space and drops grouping commas, so a cell starting "1,234 "
    // counts 1234 samples.
    assertTrue(Integer.parseInt(row.get(1).split(" ")[0].replace(",", "")) > 10, row.toString());

    List<String> tree = Files.readAllLines(out.resolve("Call-tree-by-thread.txt"));
    int thread = tree.indexOf(tree.stream().filter(line -> line.startsWith("export-workload")).findFirst().orElseThrow());
    int callee = tree.indexOf(tree.stream().filter(line -> line.contains(method)).findFirst().orElseThrow());
    // Thread lines start at column 0; the method must come after its thread and be indented by two
    // spaces.
    assertTrue(callee > thread && tree.get(callee).startsWith("  "), "the method is indented below its thread");

    assertTrue(read(out.resolve("Allocation-method-list.csv")).contains(method));
    List<String> allocations = rowOf(out.resolve("Class-list.csv"), "ExportMarker[]");
    // The second cell of the ExportMarker[] row is a count with grouping commas that must exceed
    // zero.
    assertTrue(Long.parseLong(allocations.get(1).replace(",", "")) > 0, allocations.toString());

    assertTrue(read(out.resolve("Summary.txt")).contains("Java Virtual Machine: " + System.getProperty("java.vm.name")));

    List<String> telemetry = Files.readAllLines(out.resolve("Threads.csv"));
    assertEquals(List.of("Uptime (ms)", "Clocktime (ISO 8601)", "Live (number)", "Daemon (number)"), cells(telemetry.get(0)));
    assertTrue(telemetry.size() >= 2, telemetry.toString());
    assertTrue(out.resolve("Threads.png").toFile().length() > 0);

    List<String> samples = Files.readAllLines(out.resolve("Java-Execution-Sample.csv"));
    int stackColumn = cells(samples.get(0)).indexOf("Stack");
    String stacks = read(out.resolve("Stacks.csv"));
    // Each sample's Stack cell is a key into Stacks.csv, whose line starts with the quoted key and
    // a comma and ends at a quote before a newline. A sample counts when the stack text on that
    // line contains the workload method.
    long withWorkload = samples.stream().skip(1).map(line -> cells(line).get(stackColumn)).filter(frame -> {
      int start = stacks.indexOf("\"" + frame + "\",\"");
      return start >= 0 && stacks.substring(start, stacks.indexOf("\"\n", start + frame.length() + 3)).contains(method);
    }).count();
    assertTrue(withWorkload > 10, "samples whose stack in Stacks.csv has the workload: " + withWorkload);
  }

  @Test
  void heapDumpExportsTheClassListStringsAndASummaryOfWhatItHolds() throws Exception {
    for (int i = 0; i < 3; i++) {
      MARKERS.add(new ExportMarker());
    }
    File dump = dir.resolve("markers.hprof").toFile();
    ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump.getPath(), true);
    Path out = export(dump.getPath(), "hprof");

    // The closing quote matches the ExportMarker cell itself, so the ExportMarker[] row is not
    // picked.
    List<String> row = rowOf(out.resolve("Class-list.csv"), "ExportMarker\"");
    assertEquals(List.of(ExportMarker.class.getName(), "3"), row.subList(0, 2));
    assertTrue(read(out.resolve("Class-loaders.txt")).contains("<bootstrap>"));
    assertTrue(Files.readAllLines(out.resolve("strings.txt")).contains("marker text 2"));
    String summary = read(out.resolve("Summary.txt"));
    // A plain HPROF dump carries no JVM, PID or processor data, so the summary shows N/A for each.
    for (String unknown : List.of("Java Virtual Machine: N/A", "PID: N/A", "Processors: N/A")) {
      assertTrue(summary.contains(unknown), summary);
    }
  }

  @Test
  void chartsSwitchWritesOnlyTheTelemetryWithItsImages() throws Exception {
    Path out = dir.resolve("charts");
    assertTrue(out.toFile().mkdirs());
    String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    // user.home points into the temp directory. The output, errors included, goes to charts.log,
    // which the exit-code assertion prints on failure.
    Process process = new ProcessBuilder(java, "-Duser.home=" + dir, "-Dexport.charts", "-cp", System.getProperty("java.class.path"),
        "com.alvero.app.Main", "-export", recording.getPath(), out.toString()).redirectErrorStream(true)
        .redirectOutput(dir.resolve("charts.log").toFile()).start();
    assertTrue(process.waitFor(2, TimeUnit.MINUTES));
    assertEquals(0, process.exitValue(), read(dir.resolve("charts.log")));

    Set<String> files = new TreeSet<>(Arrays.asList(out.toFile().list()));
    assertTrue(files.containsAll(List.of("Threads.csv", "Threads.png", "CPU-Usage.csv", "CPU-Usage.png")), files.toString());
    // Each CSV file must come with a PNG image of the same base name.
    assertTrue(files.stream().allMatch(name -> name.endsWith(".png") || files.contains(name.replace(".csv", ".png"))), files.toString());
  }
}
