-- Data of the SolarWinds stand-in (stubs/solarwinds.py): three Windows machines (1, 3, 5), two SNMP
-- devices whose OIDs the service desk stand-in knows (2 a switch, 4 a router), one SNMP device with an
-- unknown OID (6) and one node that no condition matches (7).
-- Machine 3 has no system name, machine 5 no monitor, node 7 no vendor.
CREATE TABLE "Orion.Nodes" (NodeID INTEGER PRIMARY KEY, Vendor TEXT, ObjectSubType TEXT, SysName TEXT,
    IPAddress TEXT, SysObjectID TEXT, Description TEXT, Location TEXT, IOSVersion TEXT, LastBoot TEXT);
INSERT INTO "Orion.Nodes" VALUES
    (1, 'Windows', 'WMI', 'WKS-ALICE', '192.0.2.11', NULL, NULL, NULL, NULL, '2026-12-01 07:45:00'),
    (2, 'Cisco', 'SNMP', 'sw-core-01', '192.0.2.2', '1.3.6.1.4.1.9.1.1208',
     'Cisco IOS Software, C2960X Software (C2960X-UNIVERSALK9-M), Version 15.2(7)E8, RELEASE SOFTWARE (fc2)',
     'Server room', '15.2(7)E8', NULL),
    (3, 'Windows', 'WMI', NULL, '192.0.2.13', NULL, NULL, NULL, NULL, '2026-12-02 08:00:00'),
    (4, 'Cisco', 'SNMP', 'rtr-edge-01', '192.0.2.4', '1.3.6.1.4.1.9.1.1041',
     'Cisco IOS Software, ISR Software', '', '15.9(3)M7', NULL),
    (5, 'Windows', 'Agent', 'WKS-CAROL', '192.0.2.15', NULL, NULL, NULL, NULL, '2026-12-03 09:10:00'),
    (6, 'net-snmp', 'SNMP', 'probe-01', '192.0.2.6', '1.3.6.1.4.1.8072.3.2.10', 'Linux probe-01', 'Lab', NULL, NULL),
    (7, NULL, 'ICMP', 'printer-01', '192.0.2.7', NULL, NULL, NULL, NULL, NULL);

CREATE TABLE "Orion.AssetInventory.OperatingSystem" (NodeID INTEGER, Name TEXT, Version TEXT,
    TotalVisibleMemorySize INTEGER);
INSERT INTO "Orion.AssetInventory.OperatingSystem" VALUES
    (1, 'Microsoft Windows 11 Pro', '10.0.22631', 8388000),
    (3, 'Microsoft Windows 10 Pro', '10.0.19045', 16777216),
    (5, 'Microsoft Windows 11 Enterprise', '10.0.26100', 4194304);

-- DriveType 3 is a local disk, 5 a CD drive.
CREATE TABLE "Orion.AssetInventory.LogicalDrive" (NodeID INTEGER, Caption TEXT, DriveType INTEGER,
    Size INTEGER, FreeSpace INTEGER);
INSERT INTO "Orion.AssetInventory.LogicalDrive" VALUES
    (1, 'C:\', 3, 107374182400, 53687091200),
    (1, 'E:\', 5, NULL, NULL),
    (3, 'C:\', 3, 274877906944, 137438953472),
    (5, 'C:\', 3, 536870912000, 268435456000);

CREATE TABLE "Orion.AssetInventory.NetworkInterface" (NodeID INTEGER, Name TEXT, MACAddress TEXT,
    IPAddress TEXT, IPv6Address TEXT, DHCPServer TEXT, DNSServers TEXT);
INSERT INTO "Orion.AssetInventory.NetworkInterface" VALUES
    (1, 'Ethernet', '00:15:5D:01:02:03', '192.0.2.11', 'fe80::215:5dff:fe01:203', '192.0.2.1', '192.0.2.53||192.0.2.54'),
    (3, 'Ethernet', '00:15:5D:01:02:13', '192.0.2.13', NULL, '', '192.0.2.53'),
    (5, 'Ethernet', '00:15:5D:01:02:15', '192.0.2.15', NULL, '192.0.2.1', '192.0.2.53');

CREATE TABLE "Orion.AssetInventory.Monitor" (NodeID INTEGER, Name TEXT, ScreenWidth INTEGER, ScreenHeight INTEGER);
INSERT INTO "Orion.AssetInventory.Monitor" VALUES
    (1, 'DELL P2422H', 1920, 1080),
    (3, 'HP E24 G5', 1920, 1200);

CREATE TABLE "Orion.AssetInventory.Software" (NodeID INTEGER, Name TEXT, Publisher TEXT, Version TEXT,
    InstallDate TEXT);
INSERT INTO "Orion.AssetInventory.Software" VALUES
    (1, '7-Zip', 'Igor Pavlov', '23.01', '2024-06-03T10:15:00'),
    (1, 'Notepad++', 'Notepad++ Team', '8.6.2', '2024-02-11T08:00:00'),
    (5, 'Mozilla Firefox', 'Mozilla', '128.0', '2025-03-14T09:30:00');
