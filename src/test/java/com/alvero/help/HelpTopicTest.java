/*
 * Checks that a parsed help topic with an anchor becomes a URL of product path, release, topic
 * page and anchor, given a product version that is not the fallback.
 */
package com.alvero.help;

import com.alvero.version.ProductVersion;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class HelpTopicTest {
    @Test
    void urlCarriesProductPathAndReleaseOfTheProductVersion() {
        assertFalse(ProductVersion.isFallback());
        assertEquals("/docs/java-profiler/2025.3/help/installation.jsp#1234",
                HelpTopic.parse("installation#1234").getUrl());
    }
}
