/*
 * Holds four long counters for one method, on top of a SourcePoint built with that method and 0;
 * all start at zero and are set and read through plain accessors.
 */
package com.alvero.ae.hotspots;

import com.alvero.annotations.NotNull;
import com.alvero.method.MethodInfo;
import com.alvero.ae.calltree.SourcePoint;

final public class NodeStats extends SourcePoint {
    /**
     * Shared zero-length array, used as the starting item list of RetainedSizeQuery.
     */
    @NotNull
    public static final NodeStats[] EMPTY = new NodeStats[0];
    /**
     * RetainedSizeQuery shows an item only when this count or extra is above zero.
     */
    private long myCount;
    private long extra;
    private long mySize;
    private long overhead;

    public NodeStats(@NotNull MethodInfo method) {
        super(method, 0);
    }

    public long getCount() {
        return myCount;
    }

    public void setCount(long count) {
        this.myCount = count;
    }

    public long getExtra() {
        return extra;
    }

    public void setExtra(long extra) {
        this.extra = extra;
    }

    public long getSize() {
        return mySize;
    }

    public void setSize(long size) {
        this.mySize = size;
    }

    public long getOverhead() {
        return overhead;
    }

    public void setOverhead(long overhead) {
        this.overhead = overhead;
    }
}
