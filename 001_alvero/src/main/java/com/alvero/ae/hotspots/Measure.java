/*
 * Chooses whether hot spots are weighed by object count or by total size.
 */
package com.alvero.ae.hotspots;

public enum Measure {
    COUNT, SIZE
}
