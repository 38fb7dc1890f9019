/*
 * Checks the results of full passes run with the shipped configs against the stub servers: the
 * workstation XML files, the network-device assets and unknown OIDs held by the service desk stub,
 * the log totals and the audit files. A single shared pass runs once in @BeforeAll on a static
 * root, so tests that only read results must leave that root unchanged. Tests that need a changed
 * config, a second pass or a wrong key build their own PassFixture on a separate temporary folder.
 * xml evaluates an XPath on workstation_<id>_Solarwinds.xml, and asset finds a service desk asset
 * by name.
 */
package com.calvodex.servicedesk.asset.solarwinds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Passes with the shipped configs against the stand-ins' data. */
class IntegrationPassTest {

    /**
     * Static, so every test in the class reads the one root filled by firstPass.
     */
    @TempDir
    static Path root;
    static PassFixture fixture;
    static String log;

    @BeforeAll
    static void firstPass() throws Exception {
        fixture = new PassFixture(root);
        log = fixture.pass();
    }

    @AfterAll
    static void stop() {
        fixture.close();
    }

    static String xml(String nodeId, String xpath) throws Exception {
        return xml(root, nodeId, xpath);
    }

    static String xml(Path at, String nodeId, String xpath) throws Exception {
        Path file = at.resolve("scannedxmls/workstation_" + nodeId + "_Solarwinds.xml");
        // The XPath result is returned as a string, so a missing node gives "" and count() gives
        // its number as text, such as "0" or "1".
        return XPathFactory.newInstance().newXPath().evaluate(xpath, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()));
    }

    static JSONObject asset(PassFixture at, String name) throws Exception {
        // The first asset with a matching name wins; no match fails the test instead of returning
        // null.
        for (Object asset : at.serviceDesk("assets")) {
            if (((JSONObject) asset).getString("name").equals(name)) {
                return (JSONObject) asset;
            }
        }
        throw new AssertionError("no asset " + name);
    }

    @Test
    void passWritesWorkstationsAndPushesNetworkDevices() throws Exception {
        try (Stream<Path> files = Files.list(root.resolve("scannedxmls"))) {
            // Only nodes 1, 3 and 5 become workstation files; the names are sorted because
            // Files.list gives no order.
            assertEquals(List.of("workstation_1_Solarwinds.xml", "workstation_3_Solarwinds.xml", "workstation_5_Solarwinds.xml"),
                    files.map(file -> file.getFileName().toString()).sorted().collect(Collectors.toList()));
        }
        // Three network devices are counted but one fails, which leaves two stored assets.
        assertEquals(2, fixture.serviceDesk("assets").length());
        for (String name : List.of("sw-core-01", "rtr-edge-01")) {
            assertEquals("solarwinds-audit-1", asset(fixture, name).getString("audit_token"));
        }
        assertEquals("Switch", asset(fixture, "sw-core-01").getJSONObject("product_type").getString("name"));
        assertEquals("2", asset(fixture, "rtr-edge-01").getJSONObject("product_type").getString("id"));
        JSONArray unknown = fixture.serviceDesk("unknown_oids");
        assertEquals(1, unknown.length());
        assertEquals(".1.3.6.1.4.1.8072.3.2.10", unknown.getJSONObject(0).getString("sysoid"));
        // The unknown OID must show up both in the service desk stub and in the log.
        assertTrue(log.contains("INFO: .1.3.6.1.4.1.8072.3.2.10"));
        assertTrue(log.contains("Totally 3 Workstations and 2 Network devices are integrated successfully"));
        assertTrue(log.contains("Totally 0 Workstations and 1 Network devices are failed"));
        JSONObject summary = fixture.audit("solarwindsSummary");
        assertEquals("success", summary.getString("status"));
        // In order: all 3 workstations succeed, and 2 of the 3 network devices succeed.
        assertEquals(List.of(3, 3, 3, 2), List.of(summary.getInt("total_workstations"), summary.getInt("success_workstations"),
                summary.getInt("total_network_devices"), summary.getInt("success_network_devices")));
    }

    @Test
    void nodesAreBatchedByConditionUpToTheThreshold() throws Exception {
        // Threshold 2; Windows machines 1, 3, 5 and SNMP devices 2, 4, 6 in node order; node 7 matches nothing.
        assertEquals(List.of("[1, 3]", "[2, 4]", "[5]", "[6]"), Stream.of(log.split("\n"))
                .filter(line -> line.startsWith("INFO: data push invoked for ids "))
                .map(line -> line.substring("INFO: data push invoked for ids ".length())).collect(Collectors.toList()));
        // Successes follow the push order of the batches [1, 3], [2, 4] and [5]; node 6, pushed
        // alone, is the only failure.
        JSONObject lists = fixture.audit("solarwindsInternal");
        assertEquals(List.of("1", "3", "2", "4", "5"), lists.getJSONArray("successList").toList());
        // failedInfo has a single key here, so the key order cannot affect the assertion.
        assertEquals(List.of("6"), List.copyOf(lists.getJSONObject("failedInfo").keySet()));
    }

    @Test
    void transformersShapeTheWorkstationXml() throws Exception {
        assertEquals("WKS-ALICE", xml("1", "/DocRoot/Computer/@Name"));
        assertEquals("192.0.2.13", xml("3", "/DocRoot/Computer/@Name"));
        assertEquals("Microsoft Windows 11 Pro 8191 2026-12-01 07:45:00",
                xml("1", "concat(//OperatingSystem/@Name, ' ', //OperatingSystem/@MemoryMB, ' ', //OperatingSystem/@LastBoot)"));
        // The criteria keeps local disks only.
        assertEquals("1", xml("1", "count(/DocRoot/LogicalDrives/*)"));
        assertEquals("C: 102400.0 51200.0", xml("1", "concat(//LogicalDrives_1/@Name, ' ', //LogicalDrives_1/@SizeMB, ' ', //LogicalDrives_1/@FreeSpaceMB)"));
        // Several values of one interface field are joined with "-", and DHCPEnabled comes out as
        // the text true.
        assertEquals("192.0.2.11-fe80::215:5dff:fe01:203 true 192.0.2.53-192.0.2.54",
                xml("1", "concat(//NetworkInterfaces_1/@IPAddress, ' ', //NetworkInterfaces_1/@DHCPEnabled, ' ', //NetworkInterfaces_1/@DNSServers)"));
        assertEquals("192.0.2.13 false", xml("3", "concat(//NetworkInterfaces_1/@IPAddress, ' ', //NetworkInterfaces_1/@DHCPEnabled)"));
        // The resolution is written inside parentheses.
        assertEquals("(1920x1080)", xml("1", "/DocRoot/Monitor/@Resolution"));
        // Machine 5 has no monitor row: the name takes its default and the resolution is left out.
        assertEquals("Unknown monitor 0", xml("5", "concat(/DocRoot/Monitor/@Name, ' ', count(/DocRoot/Monitor/@Resolution))"));
        // The install date comes out as compact digits with no separators.
        assertEquals("Notepad++ 20240211", xml("1", "concat(//Software_2/@Name, ' ', //Software_2/@InstallDate)"));
    }

    @Test
    void anEntryWithoutATableReadsNoEarlierEntrysRow(@TempDir Path otherRoot) throws Exception {
        // A separate fixture keeps the edited config away from the shared root.
        try (PassFixture own = new PassFixture(otherRoot)) {
            Path config = otherRoot.resolve("integration/solarwinds/conf/solarwinds_workstation.json");
            JSONObject workstation = new JSONObject(Files.readString(config));
            // Appended after the Monitor entry, with no table, mapping a Monitor column.
            workstation.getJSONArray("fields").put(new JSONObject().put("key", "Seat").put("fields",
                    new JSONArray().put(new JSONObject().put("key", "Name").put("field_mapping", "Name").put("default", "none"))));
            Files.writeString(config, workstation.toString());
            own.pass();

            // "none" shows that the Seat entry, which has no table, took its default instead of
            // reusing the Name from the Monitor row before it.
            assertEquals("none", xml(otherRoot, "1", "/DocRoot/Seat/@Name"));
        }
    }

    @Test
    void assetFieldsFollowTheirRules() throws Exception {
        JSONObject assetSwitch = asset(fixture, "sw-core-01");
        JSONObject router = asset(fixture, "rtr-edge-01");
        assertEquals("15.2(7)E8", assetSwitch.getString("ios_version"));
        // ios_version is set for the switch only, and the router's record has no such key at all.
        assertFalse(router.has("ios_version"));
        assertEquals("Cisco IOS Software, C2960X Software (C2960X-UNIVERSALK9-M), ", assetSwitch.getString("description"));
        assertEquals("Cisco IOS Software, ISR Software", router.getString("description"));
        assertEquals("Server room", assetSwitch.getString("location"));
        // The router has no location value, so it gets "Unassigned".
        assertEquals("Unassigned", router.getString("location"));
    }

    @Test
    void secondPassUpdatesAssetsAndAddsNoTwins(@TempDir Path otherRoot) throws Exception {
        try (PassFixture twice = new PassFixture(otherRoot)) {
            // The first pass creates the assets, and the second, with a new audit_id, must update
            // those same records.
            twice.pass();
            String firstId = asset(twice, "sw-core-01").getString("id");
            twice.pass("audit_id", "solarwinds-audit-2");

            assertEquals(2, twice.serviceDesk("assets").length());
            // An unchanged id shows that the record was updated, not deleted and created again.
            assertEquals(firstId, asset(twice, "sw-core-01").getString("id"));
            assertEquals("solarwinds-audit-2", asset(twice, "sw-core-01").getString("audit_token"));
            assertEquals("solarwinds-audit-2", asset(twice, "rtr-edge-01").getString("audit_token"));
            // The unknown OID is not stored a second time either.
            assertEquals(1, twice.serviceDesk("unknown_oids").length());
        }
    }

    @Test
    void serviceDeskRefusalFailsOnlyTheNetworkDevices(@TempDir Path otherRoot) throws Exception {
        try (PassFixture refused = new PassFixture(otherRoot)) {
            // The service desk stub accepts only "sdp-key", so every network-device push is
            // refused, while the workstation files, written locally, still succeed.
            String refusedLog = refused.pass("api_key", "wrong-key");

            assertTrue(refusedLog.contains("Totally 3 Workstations and 0 Network devices are integrated successfully"));
            assertTrue(refusedLog.contains("Totally 0 Workstations and 3 Network devices are failed"));
            // The reason for node 2 carries the server's answer, which sdpApiCall puts into its
            // exception message.
            assertTrue(refused.audit("solarwindsInternal").getJSONObject("failedInfo").getString("2").contains("invalid authtoken"));
        }
    }
}
