/*
 * Builds an install layout under root (bin, scannedxmls, and integration/solarwinds with
 * attachments and conf, where conf gets copies of the project's configs) and starts two Python
 * stub servers on free ports. Each pass runs as a separate java process whose working folder is
 * root/bin, so the connector's "../" paths land inside root. pass writes the connection file and
 * then runs; passWithoutConnectionFile runs with the files as they are and returns the newest
 * log's text. audit and serviceDesk read results back, and close stops the stubs, so every fixture
 * must be closed.
 */
package com.calvodex.servicedesk.asset.solarwinds;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An install root in a temporary folder with the shipped configs, the two stand-ins from stubs/
 * started on free ports, and passes started as a user starts them: a fresh JVM in root/bin.
 */
class PassFixture implements AutoCloseable {

    final Path root;
    final Path bin;
    final int solarwindsPort;
    final int serviceDeskPort;
    private final List<Process> stubs = new ArrayList<>();

    PassFixture(Path root) throws Exception {
        this.root = root;
        bin = Files.createDirectories(root.resolve("bin"));
        Files.createDirectories(root.resolve("scannedxmls"));
        Files.createDirectories(root.resolve("integration/solarwinds/attachments"));
        Path conf = Files.createDirectories(root.resolve("integration/solarwinds/conf"));
        // Relative paths resolve against the test JVM's working folder, so tests must run from the
        // project folder that holds integration and stubs.
        try (Stream<Path> configs = Files.list(Paths.get("integration/solarwinds/conf"))) {
            // The cast lets the stream drive a for-each loop; Files.copy throws if the target
            // already exists, so one root can host only one fixture.
            for (Path config : (Iterable<Path>) configs::iterator) {
                Files.copy(config, conf.resolve(config.getFileName()));
            }
        }
        solarwindsPort = startStub("stubs/solarwinds.py", "--user", "admin", "--password", "secret");
        serviceDeskPort = startStub("stubs/servicedesk.py", "--api-key", "sdp-key");
    }

    private int startStub(String script, String... args) throws Exception {
        int port;
        // Port 0 makes the system choose a free port; the socket is closed at once so the stub can
        // bind the port it is given.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of("python3", script, "--port", String.valueOf(port)));
        command.addAll(List.of(args));
        // Stub output goes to root/<script name>.log, for example solarwinds.py.log.
        stubs.add(new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(root.resolve(Paths.get(script).getFileName() + ".log").toFile()).start());
        // Polls up to 100 times, 50 ms apart (about 5 seconds), until a connection succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return port;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException(script + " did not start");
    }

    /** The README's connection file, pointed at this fixture's stand-ins, with the given keys changed. */
    JSONObject connection(String... keysAndValues) throws Exception {
        // The URLs are replaced before the overrides are applied, so a caller can still override
        // them.
        JSONObject details = new JSONObject(Files.readString(Paths.get("stubs/SolarwindsConnection.json")));
        details.put("solarwinds_url", "http://localhost:" + solarwindsPort);
        details.put("audit_url", "http://localhost:" + serviceDeskPort);
        // Arguments come in key, value pairs: ("password", "wrong") sets the password to "wrong";
        // an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            details.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return details;
    }

    Path connectionFile() {
        return root.resolve("integration/solarwinds/attachments/SolarwindsConnection.json");
    }

    /** Writes the connection file, runs one pass and gives the text of the newest log. */
    String pass(String... keysAndValues) throws Exception {
        Files.writeString(connectionFile(), connection(keysAndValues).toString());
        return passWithoutConnectionFile();
    }

    String passWithoutConnectionFile() throws Exception {
        // The classpath is built from the code-source locations of the connector's classes and of
        // the org.json library, giving the child process exactly those two entries.
        String classPath = Paths.get(SolarwindsConnector.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator + Paths.get(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Process pass = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath, SolarwindsConnector.class.getName())
                .directory(bin.toFile()).inheritIO().start();
        // A run longer than 60 seconds or a non-zero exit both kill the process and throw.
        if (!pass.waitFor(60, TimeUnit.SECONDS) || pass.exitValue() != 0) {
            pass.destroyForcibly();
            throw new IllegalStateException("the pass did not end well");
        }
        try (Stream<Path> logs = Files.list(root.resolve("logs/SolarwindsLogs"))) {
            // Picks the newest log by modified time; an empty folder makes get() throw
            // NoSuchElementException.
            return Files.readString(logs.max(Comparator.comparingLong(log -> log.toFile().lastModified())).get());
        }
    }

    JSONObject audit(String folder) throws Exception {
        // For example, audit("solarwindsSummary") reads
        // conf/SolarwindsAudit/solarwindsSummary/solarwindsSummary.json.
        return new JSONObject(Files.readString(root.resolve("conf/SolarwindsAudit/" + folder + "/" + folder + ".json")));
    }

    /** The records that the service desk stand-in holds in one collection. */
    JSONArray serviceDesk(String collection) throws Exception {
        // Sends a GET to /api/v3/<collection> with the key the stub accepts; the reply must hold
        // an array under the collection's name.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + serviceDeskPort + "/api/v3/" + collection))
                .header("authtoken", "sdp-key").build();
        String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        return new JSONObject(body).getJSONArray(collection);
    }

    @Override
    public void close() {
        // destroy only signals the stubs; nothing waits for them to exit.
        stubs.forEach(Process::destroy);
    }
}
