/*
 * Runs whole passes in a child JVM through PassFixture and checks how a pass starts: with no
 * connection file, with a rejected password, and with a log folder that already holds five files.
 * Each test gets a fresh temporary root and fresh stub servers, which are stopped after the test.
 */
package com.calvodex.servicedesk.asset.solarwinds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How a pass starts: the connection file, the connection check and the log folder. */
class ConnectorStartTest {

    @TempDir
    Path root;
    PassFixture fixture;

    @BeforeEach
    void start() throws Exception {
        fixture = new PassFixture(root);
    }

    @AfterEach
    void stop() {
        fixture.close();
    }

    @Test
    void missingConnectionFileEndsInFailedSummary() throws Exception {
        // No connection file is written, yet the pass must still exit with 0 and leave a failed
        // summary whose message ends with the missing file's name.
        String log = fixture.passWithoutConnectionFile();

        assertTrue(log.contains("Problem in Solarwinds Scheduler"));
        JSONObject summary = fixture.audit("solarwindsSummary");
        assertEquals("failed", summary.getString("status"));
        assertTrue(summary.getString("message").endsWith("SolarwindsConnection.json"));
        assertTrue(Files.isDirectory(root.resolve("conf/SolarwindsAudit/solarwindsInternal")));
        try (var logs = Files.list(root.resolve("logs/SolarwindsLogs"))) {
            // Every log name must be solarwindsScannerlog_ followed by a two-digit day, a
            // three-letter month, a four-digit year and two-digit hour, minute and second fields.
            assertTrue(logs.allMatch(file -> file.getFileName().toString()
                    .matches("solarwindsScannerlog_\\d{2}_[A-Za-z]{3}_\\d{4}_\\d{2}_\\d{2}_\\d{2}\\.log")));
        }
    }

    @Test
    void wrongPasswordDeletesConnectionFileAndFails() throws Exception {
        // The SolarWinds stub accepts only the password "secret", so "wrong" makes the connection
        // check fail before integration starts.
        String log = fixture.pass("password", "wrong");

        assertFalse(Files.exists(fixture.connectionFile()));
        assertTrue(log.contains("Incorrect configuration details found"));
        assertFalse(log.contains("Integration Started"));
        assertEquals("failed", fixture.audit("solarwindsSummary").getString("status"));
    }

    @Test
    void fullLogFolderLosesItsOldestFile() throws Exception {
        Path logs = Files.createDirectories(root.resolve("logs/SolarwindsLogs"));
        for (int i = 1; i <= 5; i++) {
            // Modified times of 1 to 5 seconds make old1 the oldest; with five files present, the
            // pass must remove exactly that one and keep old2.
            Files.setLastModifiedTime(Files.writeString(logs.resolve("old" + i + ".log"), ""), FileTime.fromMillis(i * 1000L));
        }

        String log = fixture.passWithoutConnectionFile();

        assertFalse(Files.exists(logs.resolve("old1.log")));
        assertTrue(Files.exists(logs.resolve("old2.log")));
        assertTrue(log.contains("log directory is cleaned"));
    }
}
