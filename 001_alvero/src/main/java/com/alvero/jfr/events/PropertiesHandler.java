/*
 * Collects the JVM's description events into one property table builder as they arrive, and hands
 * the built table to the session on flush. System properties become key/value entries and
 * environment variables are gathered as text lines. The JVM, OS, CPU and GC events set single
 * fields, so a later event of the same kind overwrites an earlier one.
 */
package com.alvero.jfr.events;

import com.alvero.annotations.NotNull;
import com.alvero.method.ProfilingSession;
import com.alvero.protocol.generated.PropertyProto;
import com.alvero.protocol.generated.PropertyTableProto;
import com.alvero.util.Properties;

import org.openjdk.jmc.common.unit.IQuantity;
import org.openjdk.jmc.common.unit.UnitLookup;

/**
 * Fills the session's properties from the JVM description events: system properties, JVM and
 * OS information, CPUs, garbage collectors and environment.
 */
final class PropertiesHandler implements EventHandler {
  @NotNull private final ProfilingSession session;
  @NotNull private final PropertyTableProto.Builder properties = PropertyTableProto.newBuilder();
  /**
   * Holds one "key=value" line per environment variable, in event order, and is stored in the
   * table only in flush.
   */
  @NotNull private final StringBuilder environment = new StringBuilder();

  PropertiesHandler(@NotNull ProfilingSession session) {
    this.session = session;
  }

  @Override
  public void handleEvent(@NotNull JfrEvent event) {
    switch (event.getType().getIdentifier()) {
      case "jdk.InitialSystemProperty":
        // String.valueOf turns a missing key or value into the text "null", so the proto setter is
        // never handed null.
        properties.addProperty(PropertyProto.newBuilder()
            .setKey(String.valueOf(EventValues.text(event, "key")))
            .setValue(String.valueOf(EventValues.text(event, "value"))));
        break;
      case "jdk.InitialEnvironmentVariable":
        environment.append(EventValues.text(event, "key")).append('=').append(EventValues.text(event, "value")).append('\n');
        break;
      case "jdk.JVMInformation":
        String arguments = EventValues.text(event, "jvmArguments");
        properties.setVmOptions(arguments != null ? arguments : "");
        properties.setPid(parsePid(EventValues.text(event, "pid")));
        Object start = EventValues.get(event, "jvmStartTime");
        if (start instanceof IQuantity) {
          properties.setVmStartTimeMs(((IQuantity) start).clampedLongValueIn(UnitLookup.EPOCH_MS));
        }
        break;
      case "jdk.OSInformation":
        String os = EventValues.text(event, "osVersion");
        properties.setOsDescription(os != null ? os.trim() : "");
        break;
      case "jdk.CPUInformation":
        // The hardware thread count is cast to int, which truncates the long value.
        properties.setCpuCount((int) EventValues.number(event, "hwThreads"));
        break;
      case "jdk.GCConfiguration":
        properties.setGcName(EventValues.text(event, "youngCollector") + ", " + EventValues.text(event, "oldCollector"));
        break;
      default:
        break;
    }
  }

  /**
   * A missing or non-numeric pid gives 0. Surrounding whitespace is trimmed first, so " 4711 "
   * gives 4711 and "abc" gives 0.
   */
  private static int parsePid(String pid) {
    try {
      return pid == null ? 0 : Integer.parseInt(pid.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  @Override
  public void flush() {
    properties.setEnvironment(environment.toString());
    // The Summary shows java.vendor, which a recording seldom holds; java.vm.vendor names the same
    // vendor. Put first, it gives way to a java.vendor that the recording holds.
    properties.getPropertyList().stream().filter(property -> property.getKey().equals("java.vm.vendor")).findFirst()
        .ifPresent(vendor -> properties.addProperty(0, vendor.toBuilder().setKey(Properties.JAVA_VENDOR)));
    session.getProperties().setProto(properties.build());
  }
}
