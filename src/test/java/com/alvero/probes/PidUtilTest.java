/*
 * Checks that PidUtil.getPid returns the same id as Process.pid for a short-lived child running
 * java -version.
 */
package com.alvero.probes;

import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PidUtilTest {
    @Test
    void readsThePidOfAStartedProcess() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-version").redirectErrorStream(true).start();
        try {
            assertEquals(process.pid(), PidUtil.getPid(process));
        } finally {
            // Reading the merged output and waiting lets the child finish before the test returns.
            process.getInputStream().readAllBytes();
            process.waitFor();
        }
    }
}
