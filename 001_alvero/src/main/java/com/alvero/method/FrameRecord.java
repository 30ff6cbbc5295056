package com.alvero.method;

/**
 * What a frame of the frame table stands for: a method, with the string id of its source file
 * (0 when unknown) and a line (0 when unknown).
 */
public final class FrameRecord {
  public final int source;
  public final int method;
  public final int line;

  public FrameRecord(int source, int method, int line) {
    this.source = source;
    this.method = method;
    this.line = line;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof FrameRecord)) {
      return false;
    }
    FrameRecord r = (FrameRecord) o;
    return r.source == source && r.method == method && r.line == line;
  }

  @Override
  public int hashCode() {
    return (source * 31 + method) * 31 + line;
  }
}
