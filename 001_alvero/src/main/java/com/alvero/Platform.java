package com.alvero;

/**
 * The operating system this program runs on.
 */
public final class Platform {
    public static final boolean isWindows = System.getProperty("os.name", "").startsWith("Windows");
}
