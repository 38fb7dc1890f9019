/*
 * Drives SolarwindsQueryConstructor inside the test JVM instead of a child process. It points
 * user.dir at the fixture's bin so that readSrcFile finds the copied configs, and loads the
 * connection details into the shared SolarwindsConnectorUtil. It then checks the merged column
 * list per table, and checks one query's results from the SolarWinds stub.
 */
package com.calvodex.servicedesk.asset.solarwinds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Query construction from the shipped configs, in this JVM, against the SolarWinds stand-in. */
class QueryConstructionTest {

    @Test
    void configsMergeIntoOneQueryPerTable(@TempDir Path root) throws Exception {
        try (PassFixture fixture = new PassFixture(root)) {
            // user.dir and both singletons are process-wide and are not reset here, so later tests
            // in the same JVM see these values.
            System.setProperty("user.dir", fixture.bin.toString());
            SolarwindsConnectorUtil.getInstance().setParameters(fixture.connection());
            SolarwindsQueryConstructor constructor = SolarwindsQueryConstructor.getInstance();

            // Reading the identification file fills constructor.query with one entry per table,
            // each holding its columns and its criteria.
            constructor.processIdentificationFile("entity_identification");

            // Every config's columns of a table in one list, the foreign key first, no "-", group columns apart.
            assertEquals(List.of("NodeID", "SysName", "IPAddress", "LastBoot", "SysObjectID", "Description", "Location", "IOSVersion", "Vendor"),
                    constructor.query.getJSONObject("Orion.Nodes").getJSONArray("columns").toList());
            assertEquals(List.of("NodeID", "Name", "Version", "TotalVisibleMemorySize"),
                    constructor.query.getJSONObject("Orion.AssetInventory.OperatingSystem").getJSONArray("columns").toList());
            assertEquals("NodeID", constructor.query.getJSONObject("Orion.AssetInventory.Software").getString("criteria"));

            // keyValues and the static condition together choose the node ids for the next query:
            // condition 1 with ids 1 and 3.
            constructor.keyValues.put(1, new ArrayList<>(List.of("1", "3")));
            SolarwindsQueryConstructor.condition = 1;
            constructor.constructQueryAndPopulateData("Orion.AssetInventory.LogicalDrive");
            JSONArray drives = constructor.resultSet.get("Orion.AssetInventory.LogicalDrive").getJSONArray("results");
            // Rows come back in node order, one drive for each of the two ids.
            assertEquals(List.of(1, 3), List.of(drives.getJSONObject(0).getInt("NodeID"), drives.getJSONObject(1).getInt("NodeID")));
            assertEquals(2, drives.length());
        }
    }
}
