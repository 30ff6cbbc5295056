package com.alvero.youmonitor;

/**
 * An element recorded during a build, with how long it took in milliseconds.
 */
public abstract class ReportNode {
    public final long duration;

    protected ReportNode(long duration) {
        this.duration = duration;
    }
}
