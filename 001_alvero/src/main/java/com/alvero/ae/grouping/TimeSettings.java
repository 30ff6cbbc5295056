/*
 * Reads the event time unit setting once, when the class loads.
 */
package com.alvero.ae.grouping;

import com.alvero.util.Properties;

public class TimeSettings {
    /**
     * True only when the property is exactly "mks". It switches timestamp cells to dividing by
     * 1000 instead of 1,000,000.
     */
    public static final boolean mksTimes = "mks".equals(Properties.getString("yk.event.time", ""));
}
