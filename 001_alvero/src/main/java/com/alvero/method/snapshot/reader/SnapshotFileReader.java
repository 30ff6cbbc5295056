/*
 * Loads a snapshot file into a session. read skips the text header byte by byte up to
 * END_OF_HEADER, then parses length-delimited SnapshotRecordProto messages until the end of the
 * stream and hands each one to readRecord by its record case. Several cases depend on earlier
 * records, among them string ids, call-graph node ids and event tables, so the order of records in
 * the file matters. check turns any mismatch into a SnapshotException that calls the snapshot
 * corrupted, and IO failures are wrapped in a SnapshotException that names the path.
 */
package com.alvero.method.snapshot.reader;

import com.alvero.annotations.NotNull;
import com.alvero.method.CallGraph;
import com.alvero.method.EventStore;
import com.alvero.method.EventTable;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.FrameRecord;
import com.alvero.method.MethodRecord;
import com.alvero.method.PackedTfi;
import com.alvero.method.ProfilingSession;
import com.alvero.method.allocation.reference.SnapshotCache;
import com.alvero.protocol.generated.CallCountsProto;
import com.alvero.protocol.generated.CounterProto;
import com.alvero.protocol.generated.CounterRecordProto;
import com.alvero.protocol.generated.CpuTimesProto;
import com.alvero.protocol.generated.EventColumnProto;
import com.alvero.protocol.generated.EventRowsProto;
import com.alvero.protocol.generated.EventTableDescriptionProto;
import com.alvero.protocol.generated.ExceptionRecordProto;
import com.alvero.protocol.generated.FrameRecordProto;
import com.alvero.protocol.generated.MethodRecordProto;
import com.alvero.protocol.generated.MethodTableProto;
import com.alvero.protocol.generated.SnapshotRecordProto;
import com.alvero.protocol.generated.ThreadProto;
import com.alvero.util.SnapshotException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the tables of a snapshot file of the project's own format, as SnapshotFileWriter wrote
 * them, into an empty session.
 */
public final class SnapshotFileReader {
  private SnapshotFileReader() {
  }

  public static void read(@NotNull File file, @NotNull ProfilingSession session) {
    try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
      // The header is not parsed here; only its terminator is needed to find where the records
      // start, and reaching the end of the stream first is an error.
      for (int c = in.read(); c != SnapshotCache.END_OF_HEADER; c = in.read()) {
        if (c < 0) {
          throw new SnapshotException("The snapshot " + file.getAbsolutePath() + " has no end of header");
        }
      }
      SnapshotRecordProto record;
      // parseDelimitedFrom returns null at a clean end of stream, which ends the loop.
      while ((record = SnapshotRecordProto.parseDelimitedFrom(in)) != null) {
        readRecord(record, session);
      }
    } catch (IOException e) {
      throw new SnapshotException("Cannot read the snapshot " + file.getAbsolutePath() + ": " + e.getMessage(), e);
    }
  }

  private static void readRecord(@NotNull SnapshotRecordProto record, @NotNull ProfilingSession session) {
    CallGraph callGraph = session.getCallGraph();
    switch (record.getRecordCase()) {
      case STRINGS -> {
        List<String> values = record.getStrings().getValueList();
        for (int i = 0; i < values.size(); i++) {
          // Strings must get their ids in file order: the i-th string must come back as id i + 1,
          // e.g. the first string as id 1.
          check(session.getStringId(values.get(i)) == i + 1);
        }
      }
      case METHODS -> {
        MethodTableProto methods = record.getMethods();
        for (int i = 0; i < methods.getIndexCount(); i++) {
          MethodRecordProto m = methods.getRecord(i);
          // Records are stored under the parallel index list, so record i goes under getIndex(i),
          // not under i.
          session.getMethodTable().addMethodRecord(methods.getIndex(i), new MethodRecord(
              m.getMethodName(), m.getParameters(), m.getClassName(), m.getReturnType(), m.getSourceName(), m.getMask()));
        }
      }
      case FRAME_STORE -> {
        for (FrameRecordProto r : record.getFrameStore().getRecordList()) {
          session.getFrameStore().add(new FrameRecord(r.getSource(), r.getMethod(), r.getLine()));
        }
      }
      case FRAMES -> {
        List<Long> entries = record.getFrames().getEntryList();
        for (int i = 0; i < entries.size(); i++) {
          // Frame ids start at 1, so entry i becomes frame i + 1.
          session.getFrameTable().putFrame(i + 1, entries.get(i));
        }
      }
      case THREAD -> {
        ThreadProto t = record.getThread();
        // Threads are keyed by their own id, and a later record with the same id replaces the
        // earlier one in the table.
        session.getFinalizers().put(t.getId(), new FinalizerInfo(t.getId(), t.getName(), t.getGroup(), t.getDaemon(),
            t.getJavaId(), t.getVirtual(), t.getStartNs(), t.getEndNs()));
      }
      case CPU_TIMES -> {
        CpuTimesProto cpu = record.getCpuTimes();
        for (int tfi = 0; tfi < cpu.getPackedTfiCount(); tfi++) {
          long packed = cpu.getPackedTfi(tfi);
          // getNodeId must hand out ids in the order the writer used: the tfi-th packed thread and
          // frame pair has to map to node tfi, else the times would land on other nodes.
          check(callGraph.getNodeId(PackedTfi.getThread(packed), PackedTfi.getFrame(packed)) == tfi);
          callGraph.getCpuTimes().setTimes(tfi, cpu.getTimeNs(tfi), cpu.getCount(tfi));
        }
      }
      case CPU_PROFILING -> callGraph.getCpuTimes().setProfilingTable(record.getCpuProfiling());
      case EXCEPTION -> {
        ExceptionRecordProto e = record.getException();
        // The class name is turned into a string id through the session before the row is stored.
        session.getExceptionTable().putRecord(e.getRow(), session.getStringId(e.getClassName()), e.getThread(), e.getFrame(), e.getCount());
      }
      case EVENT_TABLE -> {
        EventTableDescriptionProto description = record.getEventTable().getEventTableDescription();
        // The columns are added from the description, and then the table proto is stored under its
        // id; EVENT_ROWS for this id check that the store has the table, so they need this record
        // first.
        EventTable table = new EventTable(session.getEventStore(), description.getId(), description.getName());
        for (EventColumnProto column : description.getColumnList()) {
          table.addColumn(column.getName(), column.getKind());
        }
        session.getEventStore().add(description.getId(), record.getEventTable());
      }
      case EVENT_ROWS -> {
        EventRowsProto rows = record.getEventRows();
        EventStore store = session.getEventStore();
        EventTable table = store.getTable(rows.getTableId());
        check(table != null);
        int width = table.getValueCount();
        int[] values = rows.getValueList().stream().mapToInt(Integer::intValue).toArray();
        // Values are row-major with width values per row; e.g. width 3 and 2 record ids need 6
        // values, with row 1 taking values 3 to 5.
        check(values.length == width * rows.getRecordIdCount());
        for (int row = 0; row < rows.getRecordIdCount(); row++) {
          store.add(table.id, rows.getRecordId(row), Arrays.copyOfRange(values, row * width, (row + 1) * width));
        }
      }
      case COUNTER -> {
        CounterProto counter = record.getCounter();
        // addCounter returns the counter's index, and each of its records is then added under that
        // index.
        int index = session.addCounter(counter.getDefinition());
        for (CounterRecordProto r : counter.getRecordList()) {
          session.addCounterRecord(index, r);
        }
      }
      case PROPERTIES -> session.getProperties().setProto(record.getProperties());
      case MODES -> session.getModeTable().setModes(record.getModes());
      case THREAD_RECORD -> callGraph.addThreadRecord(record.getThreadRecord());
      case CALL_COUNTS -> {
        CallCountsProto counts = record.getCallCounts();
        for (int i = 0; i < counts.getMethodCount(); i++) {
          session.getCallCountMap().add(counts.getMethod(i), counts.getCount(i));
        }
      }
      case UPTIME_NS -> callGraph.setUptimeNs(record.getUptimeNs());
      // Record cases not listed, the unset case included, are skipped.
      default -> {
      }
    }
  }

  private static void check(boolean consistent) {
    if (!consistent) {
      throw new SnapshotException("The snapshot is corrupted");
    }
  }
}
