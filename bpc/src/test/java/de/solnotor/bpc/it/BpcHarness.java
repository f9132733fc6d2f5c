/*
 * Runs the program and its OpenSearch node as child processes for the integration tests, and gives
 * the tests an HTTP client for them. get() builds one shared instance. Its start clears target/it,
 * picks free ports, starts OpenSearch, writes a config copy that points at it, then launches the
 * program. The ports, the config file and the base URL stay in fields, so later restarts reuse
 * them. Every launched process is tracked in a list: stop(Process) removes one, and the shutdown
 * hook stops the rest. The login, call, createUser and websocket helpers send the session cookie
 * and CSRF token that login takes from the sign-in answer.
 */
package de.solnotor.bpc.it;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Starts what a user starts, once per test run: the OpenSearch stand-in node, then the program in
 * its Felix host from target/lib and target/bundles (as the README says), each on free local
 * ports, with a copy of conf/config.properties. Both are stopped when the test JVM ends.
 */
public final class BpcHarness {

    public static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Assigned only after start() returns, so a failed start leaves it null and the next get()
     * tries again with a new harness.
     */
    private static BpcHarness instance;

    private final Path workDir = Path.of("target", "it").toAbsolutePath();
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Holds the running processes in launch order. stop(Process) takes each one out, so the
     * shutdown hook never stops a process twice.
     */
    private final List<Process> processes = new ArrayList<>();
    private Process openSearch;
    private Process program;
    private Process secondProgram;
    /**
     * Both OpenSearch ports are chosen once and kept, so startOpenSearch after stopOpenSearch
     * binds the same ports the program's config already names.
     */
    private int openSearchPort;
    private int openSearchTransportPort;
    private Path configFile;
    private String openSearchUrl;
    private String baseUrl;

    private BpcHarness() {
    }

    public static synchronized BpcHarness get() throws Exception {
        if (instance == null) {
            BpcHarness harness = new BpcHarness();
            // The hook is registered before start(), so processes launched by a start that then
            // fails are still stopped when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(harness::stop));
            harness.start();
            instance = harness;
        }
        return instance;
    }

    private void start() throws Exception {
        // This clears the Felix cache, the OpenSearch data and the logs of an earlier run, so
        // every run begins empty.
        deleteRecursively(workDir.toFile());
        Files.createDirectories(workDir);
        openSearchPort = freePort();
        openSearchTransportPort = freePort();
        // OpenSearch must start before the config copy is written, because startOpenSearch sets
        // openSearchUrl, which is used below.
        startOpenSearch();
        int httpPort = freePort();
        Properties config = new Properties();
        try (var in = Files.newInputStream(Path.of("conf", "config.properties"))) {
            config.load(in);
        }
        config.setProperty("org.osgi.framework.storage", workDir.resolve("felix-cache").toString());
        config.setProperty("felix.fileinstall.dir", workDir.resolve("deploy").toString());
        config.setProperty("bpc.http.host", "127.0.0.1");
        config.setProperty("bpc.http.port", String.valueOf(httpPort));
        config.setProperty("bpc.opensearch.url", openSearchUrl);
        Files.createDirectories(workDir.resolve("deploy"));
        configFile = workDir.resolve("config.properties");
        try (var out = Files.newOutputStream(configFile)) {
            config.store(out, "test copy of conf/config.properties");
        }
        // baseUrl must be set before startProgram, because its health polling builds URLs from it.
        baseUrl = "http://127.0.0.1:" + httpPort + "/cxf/bpc-core";
        startProgram();
    }

    /**
     * Starts the program and waits until its modules are loaded: GET status/health answers 200
     * (bundles working, "_core" loaded and not in maintenance, OpenSearch reachable), or, in
     * maintenance mode, status/health answers 503 and status/maintenance 503 without an error;
     * until then, status/health answers 503 and nothing else.
     */
    public void startProgram() throws Exception {
        program = launch(configFile, "felix.log");
        waitFor(baseUrl + "/i18n/languages", "the program");
        long end = System.currentTimeMillis() + 180_000;
        while (System.currentTimeMillis() < end) {
            int health = get("/status/health").statusCode();
            // while the modules load, 503 with the error; in maintenance mode, 503 without
            if (health == 200 || health == 503 && get("/status/maintenance").body().isEmpty()) {
                return;
            }
            // Any status other than 200 or 503 fails at once instead of waiting out the 180 s.
            if (health != 503) {
                throw new IllegalStateException("GET status/health answered " + health + " while the modules load; see " + workDir);
            }
            Thread.sleep(200);
        }
        throw new IllegalStateException("the modules of the program were not loaded; see " + workDir);
    }

    /**
     * Waits until GET path answers the status.
     */
    public void waitForStatus(String path, int status) throws Exception {
        long end = System.currentTimeMillis() + 180_000;
        // An IOException from get, for example a refused connection, is not caught here and ends
        // the wait at once.
        while (get(path).statusCode() != status) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("GET " + path + " did not answer " + status + "; see " + workDir);
            }
            Thread.sleep(500);
        }
    }

    private Process launch(Path config, String log) throws IOException {
        Process process = new ProcessBuilder(javaBin(), "-Dfelix.config.properties=" + config.toUri(), "-cp", "target/lib/*", "org.apache.felix.main.Main")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(workDir.resolve(log).toFile())).start();
        processes.add(process);
        return process;
    }

    public void stopProgram() throws Exception {
        stop(program);
    }

    /**
     * Starts a second program on the same OpenSearch node, with its own port, Felix cache (so its
     * own server UUID) and deploy folder, and waits until its modules are loaded; answers its base URL.
     */
    public String startSecondProgram() throws Exception {
        Properties config = new Properties();
        // Starting from the first program's written config keeps its host and OpenSearch URL; only
        // the port, cache and deploy folder are replaced.
        try (var in = Files.newInputStream(configFile)) {
            config.load(in);
        }
        int port = freePort();
        config.setProperty("org.osgi.framework.storage", workDir.resolve("felix-cache-2").toString());
        config.setProperty("felix.fileinstall.dir", Files.createDirectories(workDir.resolve("deploy-2")).toString());
        config.setProperty("bpc.http.port", String.valueOf(port));
        Path file = workDir.resolve("config-2.properties");
        try (var out = Files.newOutputStream(file)) {
            config.store(out, "second program");
        }
        secondProgram = launch(file, "felix-2.log");
        String url = "http://127.0.0.1:" + port + "/cxf/bpc-core";
        // waitFor needs a 200, so unlike startProgram, a second program that stays in maintenance
        // with 503 times out after 180 s.
        waitFor(url + "/status/health", "the second program");
        return url;
    }

    public void stopSecondProgram() throws Exception {
        stop(secondProgram);
    }

    /**
     * Starts the OpenSearch stand-in, on the same port and data as before when started again.
     */
    public void startOpenSearch() throws Exception {
        // The class path is resolved against the working directory, so the sibling stubs module
        // must already be built into ../stubs/target.
        String stubs = Path.of("..", "stubs", "target").toAbsolutePath().toString();
        openSearch = new ProcessBuilder(javaBin(), "-Xmx1g", "-Dopensearch.http.port=" + openSearchPort,
                "-Dopensearch.transport.port=" + openSearchTransportPort,
                "-Dopensearch.path=" + workDir.resolve("opensearch"),
                "-cp", stubs + "/lib/*" + File.pathSeparator + stubs + "/classes",
                "de.solnotor.bpc.stubs.opensearch.OpenSearchNode")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(workDir.resolve("opensearch.log").toFile())).start();
        processes.add(openSearch);
        openSearchUrl = "http://127.0.0.1:" + openSearchPort;
        // wait_for_status=yellow makes the node answer only once the cluster is at least yellow.
        waitFor(openSearchUrl + "/_cluster/health?wait_for_status=yellow", "OpenSearch");
    }

    public void stopOpenSearch() throws Exception {
        stop(openSearch);
    }

    private void stop(Process process) throws InterruptedException {
        // Waiting for the exit frees the ports and files before anything restarts. The process
        // must have been started, because a null field throws here.
        process.destroy();
        process.waitFor();
        processes.remove(process);
    }

    public Path workDir() {
        return workDir;
    }

    private void waitFor(String url, String what) throws Exception {
        long end = System.currentTimeMillis() + 180_000;
        while (System.currentTimeMillis() < end) {
            try {
                // Non-200 answers are retried just like refused connections, every 500 ms for up
                // to 180 s.
                if (http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).statusCode() == 200) {
                    return;
                }
            } catch (IOException ex) {
                // not up yet
            }
            Thread.sleep(500);
        }
        throw new IllegalStateException(what + " did not start; see " + workDir);
    }

    private void stop() {
        // Stopping newest first means that, after a normal start, the program stops before the
        // OpenSearch node it uses.
        for (int i = processes.size() - 1; i >= 0; i--) {
            Process process = processes.get(i);
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException ex) {
                // An interrupted wait kills the process forcibly and the loop moves on to the next
                // one.
                process.destroyForcibly();
            }
        }
    }

    public String url(String path) {
        return baseUrl + path;
    }

    public String openSearchUrl() {
        return openSearchUrl;
    }

    public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // Every request gets a 60 s timeout on top of the client's 10 s connect timeout.
        return http.send(request.timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path))).GET();
        if (headers.length > 0) {
            // The headers must alternate names and values; HttpRequest.Builder.headers rejects an
            // odd count.
            request.headers(headers);
        }
        return send(request);
    }

    /**
     * A signed-in client: its session cookie and CSRF token.
     */
    public static final class Login {
        public final String cookie;
        public final String csrfToken;
        public final com.fasterxml.jackson.databind.JsonNode session;

        Login(String cookie, String csrfToken, com.fasterxml.jackson.databind.JsonNode session) {
            this.cookie = cookie;
            this.csrfToken = csrfToken;
            this.session = session;
        }
    }

    public static final String ADMIN = "bpcadmin";
    public static final String ADMIN_PASSWORD = "Admin-Secret1";

    /**
     * Signs in with the login form; fails unless the answer is 200.
     */
    public Login login(String user, String password) throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(url("/authentication")))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form("username", user, "password", password))));
        if (response.statusCode() != 200) {
            throw new IllegalStateException("login of " + user + " failed: " + response.statusCode() + " " + response.body());
        }
        // Only name=value from the first Set-Cookie header is kept: "SID=abc; Path=/; HttpOnly"
        // becomes "SID=abc".
        String cookie = response.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        com.fasterxml.jackson.databind.JsonNode session = JSON.readTree(response.body());
        // The CSRF token is read from the session JSON, as the first element of
        // principals."X-Csrf-Token".
        return new Login(cookie, session.get("principals").get("X-Csrf-Token").get(0).asText(), session);
    }

    /**
     * A request of the signed-in client, with its cookie and CSRF token.
     */
    public HttpResponse<String> call(Login login, String method, String path, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // With a null login, the request goes out without a cookie or token, as an anonymous
        // client.
        if (login != null) {
            request.header("Cookie", login.cookie).header("X-Csrf-Token", login.csrfToken);
        }
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        return send(request);
    }

    /**
     * A user made through the identity management API, with roles ("role:…"), organisations
     * ("org:…") and rights.
     */
    public void createUser(Login admin, String id, String password, String... rolesAndRights) throws Exception {
        // The JSON is built by concatenation without escaping, so id and password must not contain
        // quotes or backslashes.
        HttpResponse<String> response = call(admin, "POST", "/im/users", "application/json",
                "{\"id\":\"" + id + "\",\"password\":\"" + password + "\",\"firstName\":\"F\",\"lastName\":\"L\",\"email\":\"e@x\"}");
        if (response.statusCode() != 200) {
            throw new IllegalStateException("creating the user " + id + " failed: " + response.statusCode() + " " + response.body());
        }
        for (String entry : rolesAndRights) {
            // For example, "role:viewer" goes to roles as "viewer" and "org:sales" to
            // organisations as "sales". An entry without a colon goes to rights unchanged, because
            // indexOf returns -1 and the substring starts at 0.
            String kind = entry.startsWith("role:") ? "roles" : entry.startsWith("org:") ? "organisations" : "rights";
            String name = entry.substring(entry.indexOf(':') + 1);
            HttpResponse<String> added = call(admin, "POST", "/im/users/" + id + "/" + kind, "application/json", "{\"id\":\"" + name + "\"}");
            if (added.statusCode() != 200) {
                throw new IllegalStateException("adding " + entry + " to " + id + " failed: " + added.statusCode() + " " + added.body());
            }
        }
    }

    /**
     * A websocket of the signed-in client at /bpc-websocket; the text messages it receives are
     * added to the queue.
     */
    public java.net.http.WebSocket websocket(Login login, java.util.concurrent.BlockingQueue<String> messages) throws Exception {
        return HttpClient.newHttpClient().newWebSocketBuilder().header("Cookie", login.cookie)
                .buildAsync(URI.create(url("").replace("http:", "ws:").replace("/cxf/bpc-core", "/bpc-websocket")), new java.net.http.WebSocket.Listener() {
                    @Override
                    public java.util.concurrent.CompletionStage<?> onText(java.net.http.WebSocket webSocket, CharSequence data, boolean last) {
                        // Each fragment is queued as its own string; the last flag is ignored.
                        // request(1) asks for the next message, and returning null lets the
                        // listener reuse the data at once.
                        messages.add(data.toString());
                        webSocket.request(1);
                        return null;
                    }
                }).get(30, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Ends every session, so the tests stay under the unlicensed limit of concurrent sessions.
     */
    public void endAllSessions() throws Exception {
        // A fresh admin login makes the call, so it works even when the test holds no admin
        // session.
        call(login(ADMIN, ADMIN_PASSWORD), "DELETE", "/authentication/sessions/all", null, null);
    }

    /**
     * Whether an audit entry of the action by the originator reaches the index bpc-auditlog within 20 s.
     */
    public boolean waitForAuditEntry(String action, String originator) throws Exception {
        // The query uses OpenSearch's q query-string syntax, with both values quoted as phrases
        // and the whole string URL-encoded.
        String query = java.net.URLEncoder.encode("action:\"" + action + "\" AND originator:\"" + originator + "\"", java.nio.charset.StandardCharsets.UTF_8);
        // 40 tries at 500 ms apart give the 20 s, plus the time the requests take.
        for (int i = 0; i < 40; i++) {
            HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(openSearchUrl + "/bpc-auditlog/_search?q=" + query)));
            // If hits.total.value is missing, at() gives a missing node whose asInt() is 0, so the
            // loop keeps polling.
            if (response.statusCode() == 200 && JSON.readTree(response.body()).at("/hits/total/value").asInt() > 0) {
                return true;
            }
            Thread.sleep(500);
        }
        return false;
    }

    /**
     * Pairs of name and value, each URL-encoded: form("username", "a b", "x", "1") gives
     * "username=a+b&x=1".
     */
    public static String form(String... namesAndValues) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(java.net.URLEncoder.encode(namesAndValues[i], java.nio.charset.StandardCharsets.UTF_8))
                    .append('=').append(java.net.URLEncoder.encode(namesAndValues[i + 1], java.nio.charset.StandardCharsets.UTF_8));
        }
        return form.toString();
    }

    private static String javaBin() {
        // Child processes run on the same Java installation as the tests.
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    private static int freePort() throws IOException {
        // Port 0 lets the operating system choose a free port; the socket is closed before the
        // port is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void deleteRecursively(File file) {
        // Children go first, because File.delete removes only empty directories. A path that does
        // not exist gives null here, and its failed delete is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
