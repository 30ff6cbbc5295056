/*
 * Lists the supported server kinds, each with a display name and its oldest and newest supported
 * version, and formats that range as text.
 */
package com.alvero.startup;

import com.alvero.annotations.NotNull;

public enum ServerType {
    GENERIC("Other Java application",    "",     ""      ),
    GLASSFISH("GlassFish",               "5.0",  "7.0"   ),
    JBOSS("JBoss",                       "7.4",  "7.4"   ),
    JETTY("Jetty",                       "9.4",  "12.0"  ),
    OPEN_LIBERTY("Open Liberty",         "19.0", "25.0"  ),
    RESIN("Resin",                       "4.0",  "4.0"   ),
    TOMCAT("Tomcat",                     "8.5",  "11.0"  ),
    TOMEE("TomEE",                       "7.0",  "10.0"  ),
    WEBLOGIC("WebLogic",                 "12.2", "14c"   ),
    WEBSPHERE("WebSphere",               "8.5",  "9.0"   ),
    WEBSPHERE_LIBERTY("WebSphere Liberty","8.5", "25.0"  ),
    WILDFLY("WildFly",                   "8",    "35"    ),
    ;

    public final @NotNull String displayName;
        /**
         * Bounds are strings because some are not numeric, such as "14c". GENERIC uses empty
         * strings for both.
         */
        private final @NotNull String minVersion, maxVersion;

    ServerType(@NotNull String displayName, @NotNull String minVersion, @NotNull String maxVersion) {
        this.displayName = displayName;
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
    }

    @NotNull
    public String formatVersionRange(boolean needEnDash) {
        // Equal bounds print once, so RESIN gives "4.0". TOMCAT gives "8.5 - 11.0", or uses an en
        // dash when needEnDash is true. GENERIC yields an empty string.
        return minVersion.equals(maxVersion) ? minVersion : minVersion + (needEnDash ? " \u2013 " : " - ") + maxVersion;
    }
}
