/*
 * Saves a profiling session to disk and serves as its format's writer. write picks the file name
 * and parent directory, stamps the header with this program's snapshot version and creator, and
 * opens one buffered stream. writeHeader puts a text header of escaped "key=value" lines on that
 * stream, then the end marker. writeTables follows with binary records in a fixed order: strings,
 * modes, properties, methods, frame store, frames, threads, CPU times, exceptions, event tables,
 * counters, thread records, call counts and uptime. Each record goes through write as one
 * length-delimited SnapshotRecordProto.
 */
package com.alvero.method.snapshot.writer;

import com.alvero.annotations.NotNull;
import com.alvero.method.CallGraph;
import com.alvero.method.CpuTimeTable;
import com.alvero.method.EventTable;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.MethodTable;
import com.alvero.method.ProfilingSession;
import com.alvero.method.SnapshotFiles;
import com.alvero.method.SnapshotHeader;
import com.alvero.method.StringResolver;
import com.alvero.method.allocation.reference.SnapshotCache;
import com.alvero.model.MemoryInfo;
import com.alvero.protocol.generated.CallCountsProto;
import com.alvero.protocol.generated.CounterProto;
import com.alvero.protocol.generated.CpuProfilingTableProto;
import com.alvero.protocol.generated.CpuTimesProto;
import com.alvero.protocol.generated.EventRowsProto;
import com.alvero.protocol.generated.EventTablesRecordProto;
import com.alvero.protocol.generated.ExceptionRecordProto;
import com.alvero.protocol.generated.FrameRecordProto;
import com.alvero.protocol.generated.FrameStoreProto;
import com.alvero.protocol.generated.FrameTableProto;
import com.alvero.protocol.generated.MethodRecordProto;
import com.alvero.protocol.generated.MethodTableProto;
import com.alvero.protocol.generated.SnapshotHeaderProto;
import com.alvero.protocol.generated.SnapshotRecordProto;
import com.alvero.protocol.generated.StringTableProto;
import com.alvero.protocol.generated.ThreadProfilingRecordProto;
import com.alvero.protocol.generated.ThreadProto;
import com.alvero.util.SnapshotException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Writes a profiling session to a file of the project's own format: the text header that
 * SnapshotHeader reads, then the session's tables, each a length-delimited SnapshotRecordProto.
 */
public final class SnapshotFileWriter {
  /**
   * write adds this only when the file name has no dot; callers that want to keep their exact path
   * can end it with this suffix.
   */
  public static final String EXTENSION = ".snapshot";
  /**
   * Put into every header that write produces, with writeHeader prefixing "Created by ".
   */
  public static final String CREATED_BY = "AlveRo Java Profiler 2025.3-b144";

  /**
   * Everything is static, so no instance is ever needed.
   */
  private SnapshotFileWriter() {
  }

  /**
   * Writes the session to path, with the snapshot extension added to a name that has none, and
   * returns the file written. The header's version and creator are this program's.
   */
  @NotNull
  public static File write(@NotNull ProfilingSession session, @NotNull String path, @NotNull SnapshotHeaderProto header, int pid) {
    // Only the last path element is checked for a dot, so "out.d/run" becomes
    // "out.d/run.snapshot", while "run.v2" is kept as is.
    File file = new File(path);
    if (!file.getName().contains(".")) {
      file = new File(path + EXTENSION);
    }
    // Making the path absolute gives a bare name such as "run.snapshot" the working directory as
    // parent; null comes back only when the file has no parent at all.
    File dir = file.getAbsoluteFile().getParentFile();
    // An existing directory is left alone; if the parent path is an ordinary file, mkdirs fails
    // and the exception is thrown before any file is opened.
    if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
      throw new SnapshotException("Cannot create the directory " + dir);
    }
    // The try-with-resources closes the buffered stream, which flushes the last bytes; an
    // IOException from that close is caught and wrapped as well.
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
      // The caller's header is copied through toBuilder, so the passed proto keeps its own values,
      // and any version or creator it carried is replaced.
      writeHeader(out, header.toBuilder().setSnapshotVersion(SnapshotHeader.LATEST_VERSION).setCreatedByVersion(CREATED_BY).build());
      writeTables(out, session, pid);
    } catch (IOException e) {
      // Checked I/O failures leave as an unchecked SnapshotException that names the absolute path.
      throw new SnapshotException("Cannot write the snapshot " + file.getAbsolutePath() + ": " + e.getMessage(), e);
    }
    return file;
  }

  /**
   * The text header: "key=value" lines, ended by byte 26.
   */
  public static void writeHeader(@NotNull OutputStream out, @NotNull SnapshotHeaderProto header) throws IOException {
    // The text always starts with SnapshotCache.MAGIC and a fixed title line, before any key.
    StringBuilder text = new StringBuilder(SnapshotCache.MAGIC).append("AlveRo Java snapshot\n");
    line(text, "snapshot_version", String.valueOf(header.getSnapshotVersion()));
    line(text, "created_by_version", "Created by " + header.getCreatedByVersion());
    // agent_version, session_search_id and annotation are dropped when empty. platform and
    // creation_time_ms are dropped only when unset, so an explicitly set empty platform is still
    // written. session_guid and app_name are written even when empty.
    if (!header.getAgentVersion().isEmpty()) {
      line(text, "agent_version", header.getAgentVersion());
    }
    if (header.hasPlatform()) {
      line(text, "platform", header.getPlatform());
    }
    line(text, "session_guid", header.getGuid());
    if (!header.getSessionSearchId().isEmpty()) {
      line(text, "session_search_id", header.getSessionSearchId());
    }
    line(text, "app_name", header.getAppName());
    if (header.hasCreationTimeMs()) {
      line(text, "creation_time_ms", String.valueOf(header.getCreationTimeMs()));
    }
    line(text, "snapshot_flags", String.valueOf(header.getSnapshotFlags()));
    line(text, "sizeof_pointer", String.valueOf(header.getSizeofPointer()));
    line(text, "oid_count", String.valueOf(header.getOidCount()));
    if (!header.getAnnotation().isEmpty()) {
      line(text, "annotation", header.getAnnotation());
    }
    // The text is written as UTF-8, and END_OF_HEADER alone separates it from the binary records
    // that follow.
    out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    out.write(SnapshotCache.END_OF_HEADER);
  }

  private static void line(@NotNull StringBuilder text, @NotNull String key, @NotNull String value) {
    // Keys go out as given, while every value passes through SnapshotFiles.escapeHeaderValue
    // before the newline that ends its line.
    text.append(key).append('=').append(SnapshotFiles.escapeHeaderValue(value)).append('\n');
  }

  private static void writeTables(@NotNull OutputStream out, @NotNull ProfilingSession session, int pid) throws IOException {
    StringResolver strings = session.getStrings();
    StringTableProto.Builder stringTable = StringTableProto.newBuilder();
    // Ids start at 1, so id 0 is never written: position k of the table holds string id k+1, for
    // example position 0 holds id 1.
    for (int id = 1; id < strings.size(); id++) {
      stringTable.addValue(strings.getString(id));
    }
    write(out, SnapshotRecordProto.newBuilder().setStrings(stringTable));
    write(out, SnapshotRecordProto.newBuilder().setModes(session.getModeTable().getModes()));
    // The pid argument replaces the pid in a built copy of the properties proto.
    write(out, SnapshotRecordProto.newBuilder().setProperties(session.getProperties().getProto().toBuilder().setPid(pid)));

    MethodTable methods = session.getMethodTable();
    MethodTableProto.Builder methodTable = MethodTableProto.newBuilder();
    // Indexes and records are parallel lists, so the k-th index belongs to the k-th method record.
    methods.forEach((index, method) -> methodTable.addIndex(index).addRecord(methods.toRecord(index, MethodRecordProto.newBuilder())));
    write(out, SnapshotRecordProto.newBuilder().setMethods(methodTable));

    FrameStoreProto.Builder frameStore = FrameStoreProto.newBuilder();
    session.getFrameStore().forEach(record -> frameStore.addRecord(
        FrameRecordProto.newBuilder().setSource(record.source).setMethod(record.method).setLine(record.line)));
    write(out, SnapshotRecordProto.newBuilder().setFrameStore(frameStore));
    FrameTableProto.Builder frames = FrameTableProto.newBuilder();
    // Only each entry's key is written and the frame id itself is not, so a frame's place in the
    // list follows the table's forEach order.
    session.getFrameTable().forEach((frame, entry) -> frames.addEntry(entry.getKey()));
    write(out, SnapshotRecordProto.newBuilder().setFrames(frames));

    // Each thread becomes a separate ThreadProto record rather than part of one list.
    for (FinalizerInfo thread : session.getFinalizers().getAll()) {
      write(out, SnapshotRecordProto.newBuilder().setThread(ThreadProto.newBuilder()
          .setId(thread.id).setName(thread.getName()).setGroup(thread.group).setDaemon(thread.daemon)
          .setJavaId(thread.javaId).setVirtual(thread.virtual).setStartNs(thread.startNs).setEndNs(thread.endNs)));
    }

    CallGraph callGraph = session.getCallGraph();
    CpuTimeTable cpuTimes = callGraph.getCpuTimes();
    CpuTimesProto.Builder cpu = CpuTimesProto.newBuilder();
    // Three parallel lists stay aligned by position: each packed TFI is followed by the time and
    // count that cpuTimes holds for the same tfi.
    callGraph.getTfiTable().forEach((tfi, packed) ->
        cpu.addPackedTfi(packed).addTimeNs(cpuTimes.getTime(tfi)).addCount(cpuTimes.getCount(tfi)));
    write(out, SnapshotRecordProto.newBuilder().setCpuTimes(cpu));
    // The profiling table is optional; when it is null, no record of that kind is written.
    CpuProfilingTableProto profilingTable = cpuTimes.getProfilingTable();
    if (profilingTable != null) {
      write(out, SnapshotRecordProto.newBuilder().setCpuProfiling(profilingTable));
    }

    // The records are first collected in the forEach callback and then written in the loop below,
    // one SnapshotRecordProto per exception, so no stream write happens inside the callback.
    ArrayList<ExceptionRecordProto> exceptions = new ArrayList<>();
    session.getExceptionTable().forEach((row, entry) -> exceptions.add(ExceptionRecordProto.newBuilder()
        .setRow(row).setClassName(entry.location.getClassName()).setThread(entry.thread)
        .setFrame(entry.frame).setCount(entry.count).build()));
    for (ExceptionRecordProto exception : exceptions) {
      write(out, SnapshotRecordProto.newBuilder().setException(exception));
    }

    // Each event table produces two records, its description and then its rows.
    for (EventTable table : session.getEventStore().getTables()) {
      write(out, SnapshotRecordProto.newBuilder().setEventTable(
          EventTablesRecordProto.newBuilder().setEventTableDescription(table.getDescription())));
      EventRowsProto.Builder rows = EventRowsProto.newBuilder().setTableId(table.id);
      // Every row adds one record id, and its values are appended to a single flat value list with
      // no separator between rows.
      for (int row = 0; row < table.getRowCount(); row++) {
        rows.addRecordId(table.getRowNumber(row));
        for (int value : table.getRow(row)) {
          rows.addValue(value);
        }
      }
      write(out, SnapshotRecordProto.newBuilder().setEventRows(rows));
    }

    MemoryInfo counters = session.getCounterDefinitions();
    // Counter i pairs definition i with timeline i, so the definitions and timelines must share
    // their indexes.
    for (int i = 0; i < counters.size(); i++) {
      CounterProto.Builder counter = CounterProto.newBuilder().setDefinition(counters.getDefinition(i));
      for (int r = 0; r < session.getCounterTimeline(i).size(); r++) {
        counter.addRecord(session.getCounterTimeline(i).get(r));
      }
      write(out, SnapshotRecordProto.newBuilder().setCounter(counter));
    }

    // Thread records are already protos and are written unchanged.
    for (ThreadProfilingRecordProto record : callGraph.getThreadRecords()) {
      write(out, SnapshotRecordProto.newBuilder().setThreadRecord(record));
    }
    CallCountsProto.Builder callCounts = CallCountsProto.newBuilder();
    // Methods and counts are parallel lists in the order of the map's forEach.
    session.getCallCountMap().forEach((method, count) -> callCounts.addMethod(method).addCount(count));
    write(out, SnapshotRecordProto.newBuilder().setCallCounts(callCounts));
    // The uptime is always the last record.
    write(out, SnapshotRecordProto.newBuilder().setUptimeNs(session.getUptimeNs()));
  }

  /**
   * writeDelimitedTo prefixes each message with its varint length, so the records can be read back
   * one by one from the same stream.
   */
  private static void write(@NotNull OutputStream out, @NotNull SnapshotRecordProto.Builder record) throws IOException {
    record.build().writeDelimitedTo(out);
  }
}
