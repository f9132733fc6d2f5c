/*
 * Tests replicating PostgreSQL tables into OpenSearch indexes through the running program. Each
 * test writes to the database directly over JDBC with sql, creates jobs through the configuration
 * API with bodies built by settings, and then polls with waitUntil. count, exists, document and
 * search read the index straight from the node, while status picks a job's entry out of the
 * admin's GET /status. The data source repl-db is created once before all tests and shared by
 * them. Each test uses its own table and index names.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.solnotor.bpc.it.BpcHarness.Login;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Replication of a PostgreSQL table into an index through the started program: the database is
 * the one .ci/run starts (system properties it.jdbc.url, it.jdbc.user, it.jdbc.password), the data
 * source and the jobs are made through the configuration API, and the state of the jobs is read
 * from GET status; the owner of a percolator in the target index is told over the websocket. Jobs
 * run on the master of two programs only, and not in maintenance mode.
 */
class ReplicationIT extends BpcIT {

    private static final String JSON = "application/json";
    /**
     * System properties override the database coordinates; these defaults apply when the
     * properties are unset.
     */
    private static final String JDBC_URL = System.getProperty("it.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/bpctest");
    private static final String JDBC_USER = System.getProperty("it.jdbc.user", "bpctest");
    private static final String JDBC_PASSWORD = System.getProperty("it.jdbc.password", "bpctest");


    @BeforeAll
    static void start() throws Exception {
        // Creates the database backend connection repl-db once for the class. The URL, user and
        // password are put into the JSON unescaped, so they must not contain quotes.
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        assertEquals(201, bpc.call(admin, "POST", "/configuration/backendconnection/repl-db?instanceType=database", JSON,
                "[{\"name\":\"url\",\"value\":\"" + JDBC_URL + "\"},{\"name\":\"username\",\"value\":\"" + JDBC_USER + "\"},"
                + "{\"name\":\"password\",\"value\":\"" + JDBC_PASSWORD + "\"}]").statusCode());
    }

    @Test
    void aTableIsCopiedFollowedAndCheckedUntilItsJobIsDeleted() throws Exception {
        // Four rows: row 1 carries BYTEA text for attachment extraction, rows 1 to 3 were changed
        // hours ago, and row 4 forty days ago, outside the 30-day tail-sync window that settings
        // sets.
        sql("DROP TABLE IF EXISTS it_orders",
                "CREATE TABLE it_orders (id INT PRIMARY KEY, name TEXT, amount NUMERIC(10,2), lastupdate TIMESTAMP, document BYTEA)",
                "INSERT INTO it_orders VALUES (1, 'one', 1.50, now() - interval '2 hours', 'Invoice text'), (2, 'two', 2, now() - interval '2 hours', NULL),"
                        + " (3, 'three', 3, now() - interval '1 hour', NULL), (4, 'old', 4, now() - interval '40 days', NULL)");
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        String job = "/configuration/replication/repl-orders";
        // Tail sync is off at first, so only the regular replication copies rows.
        assertEquals(201, bpc.call(admin, "POST", job, JSON, settings("repl-db", "it_orders", "repl-orders", true, false)).statusCode());

        // The first copy takes all four rows, the 40-day-old one included.
        waitUntil(() -> count("repl-orders") == 4, "every row copied");
        JsonNode one = document("repl-orders", "1");
        assertEquals("one", one.get("name").asText());
        // NUMERIC 1.50 arrives as the number 1.5, the timestamp as UTC text ending in Z, and the
        // bytes of the document column as extracted text under attachment.document.content.
        assertEquals(1.5, one.get("amount").asDouble());
        assertTrue(one.get("lastupdate").asText().endsWith("Z"), one.toString());
        assertEquals("Invoice text", one.at("/attachment/document/content").asText(), one.toString());

        // the tail sync every second: documents older than 30 days go, changed and deleted rows follow
        assertEquals(200, bpc.call(admin, "POST", job, JSON, "[{\"name\":\"replicationTailSyncEnabled\",\"value\":true}]").statusCode());
        // Only the one changed setting was posted to switch tail sync on. This percolator document
        // in the target index has the id percolator:<admin>:big and matches amounts of at least
        // 1000. refresh=true makes it searchable at once.
        assertEquals(201, openSearch("PUT", "/repl-orders/_doc/percolator:" + BpcHarness.ADMIN + ":big?refresh=true",
                "{\"_percolator_query\":{\"range\":{\"amount\":{\"gte\":1000}}}}").statusCode());
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        // The admin's websocket starts filling the queue before the table changes, so the
        // notification cannot arrive before anything listens.
        WebSocket webSocket = bpc.websocket(admin, messages);
        try {
            // New row 5, row 1 renamed, row 3 raised to 5000 so it matches the percolator, and row
            // 2 deleted. Every change except the delete is stamped now.
            sql("INSERT INTO it_orders VALUES (5, 'five', 5, now())", "UPDATE it_orders SET name = 'ONE', lastupdate = now() WHERE id = 1",
                    "UPDATE it_orders SET amount = 5000, lastupdate = now() WHERE id = 3", "DELETE FROM it_orders WHERE id = 2");
            // Skips unrelated messages and waits up to 30 seconds for each one. null means a wait
            // ran out.
            String message = messages.poll(30, TimeUnit.SECONDS);
            while (message != null && !message.contains("de/solnotor/bpc/core/percolators/matched")) {
                message = messages.poll(30, TimeUnit.SECONDS);
            }
            assertNotNull(message, "no percolator message");
            // Only row 3 reaches the 1000 threshold, so the matched IDs are exactly ["3"].
            assertEquals("[\"3\"]", BpcHarness.JSON.readTree(message).at("/properties/newOrUpdatedIDs").toString(), message);
        } finally {
            // abort closes the socket at once, whatever the outcome.
            webSocket.abort();
        }
        // The table now holds rows 1, 3, 4 and 5. The index loses row 2, which was deleted, and
        // row 4, which is older than 30 days, leaving 1, 3 and 5. That is a count of 3, which
        // leaves out the percolator document because it has no lastupdate.
        waitUntil(() -> count("repl-orders") == 3 && !exists("repl-orders", "2") && !exists("repl-orders", "4")
                && "ONE".equals(document("repl-orders", "1").get("name").asText()) && exists("repl-orders", "5"), "the table's changes followed");
        // a check that ran while the changes were half copied counts other numbers; a later one counts all rows
        waitUntil(() -> {
            // A check matches only when it counts the table's four rows (1, 3, 4, 5) against the
            // index's three documents (1, 3, 5).
            JsonNode check = status(admin, "repl-orders").path("consistencyCheck");
            return check.path("numberOfSourceRows").asLong() == 4 && check.path("numberOfTargetDocuments").asLong() == 3;
        }, "a consistency check of the changed table");
        JsonNode state = status(admin, "repl-orders");
        assertTrue(state.get("replicatingLatestRecords").asBoolean());
        // At least two deletions, matching rows 2 and 4 leaving the index.
        assertTrue(state.at("/tailSync/deletedRecords").asLong() >= 2, state.toString());
        // the run is logged after its consistency check
        waitUntil(() -> search("bpc-tailsync-log", "replicationJobId:\"repl-orders\" AND started:true").at("/hits/total/value").asInt() > 0,
                "a logged tail-sync run");

        // the oldest row now starts the window: runs over the unchanged table find nothing new or updated
        sql("DELETE FROM it_orders WHERE id = 4");
        // Waits for more than one further run, so at least one complete run starts after row 4 has
        // left the table.
        long runs = status(admin, "repl-orders").at("/tailSync/runCount").asLong();
        waitUntil(() -> status(admin, "repl-orders").at("/tailSync/runCount").asLong() > runs + 1, "a run without the old row");
        // Three more runs over the unchanged table must leave the newRecords and updatedRecords
        // totals as they were. Both are compared in one string so a failure shows both.
        JsonNode before = status(admin, "repl-orders").get("tailSync");
        waitUntil(() -> status(admin, "repl-orders").at("/tailSync/runCount").asLong() >= before.get("runCount").asLong() + 3, "three more runs");
        JsonNode after = status(admin, "repl-orders").get("tailSync");
        assertEquals(before.get("newRecords") + " " + before.get("updatedRecords"), after.get("newRecords") + " " + after.get("updatedRecords"));

        // Deleting the job removes its status entry at once, and a row inserted afterwards is
        // still absent from the index three seconds later.
        assertEquals(200, bpc.call(admin, "DELETE", job, null, null).statusCode());
        assertTrue(status(admin, "repl-orders").isMissingNode());
        sql("INSERT INTO it_orders VALUES (6, 'six', 6, now())");
        Thread.sleep(3000);
        assertFalse(exists("repl-orders", "6"));
    }

    @Test
    void aDisabledJobAndJobsWithoutTheirDataSourceAreRefused() throws Exception {
        sql("DROP TABLE IF EXISTS it_refused", "CREATE TABLE it_refused (id INT PRIMARY KEY, lastupdate TIMESTAMP)",
                "INSERT INTO it_refused VALUES (1, now())");
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        int closedPort;
        // Binding port 0 and then closing the socket gives a port with nothing listening, so the
        // JDBC connection there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A data source with only a URL, pointing at that closed port.
        assertEquals(201, bpc.call(admin, "POST", "/configuration/backendconnection/repl-nodb?instanceType=database", JSON,
                "[{\"name\":\"url\",\"value\":\"jdbc:postgresql://127.0.0.1:" + closedPort + "/none\"}]").statusCode());
        // Three jobs on the same table: one disabled on repl-db, one enabled on the unreachable
        // source, and one naming a data source that does not exist. All are accepted with 201; the
        // problems only show when the jobs run.
        assertEquals(201, bpc.call(admin, "POST", "/configuration/replication/repl-disabled", JSON,
                settings("repl-db", "it_refused", "repl-disabled", false, true)).statusCode());
        assertEquals(201, bpc.call(admin, "POST", "/configuration/replication/repl-unreachable", JSON,
                settings("repl-nodb", "it_refused", "repl-unreachable", true, true)).statusCode());
        assertEquals(201, bpc.call(admin, "POST", "/configuration/replication/repl-missing", JSON,
                settings("no-such-db", "it_refused", "repl-missing", true, true)).statusCode());
        try {
            // The disabled job's tail sync still fires on schedule and logs a skip, whose error
            // message is checked next.
            waitUntil(() -> search("bpc-tailsync-log", "replicationJobId:\"repl-disabled\"").at("/hits/total/value").asInt() > 0, "a refused tail sync");
            assertEquals("Skipping the tail sync task execution. The related replication job is disabled.",
                    search("bpc-tailsync-log", "replicationJobId:\"repl-disabled\"").at("/hits/hits/0/_source/errorMessage").asText());
            assertEquals("The replication job is disabled.", status(admin, "repl-disabled").get("lastError").asText());
            // The driver's connection error text includes the closed port number.
            waitUntil(() -> status(admin, "repl-unreachable").get("lastError").asText().contains("Connection to 127.0.0.1:" + closedPort + " refused"),
                    "the unreachable database");
            waitUntil(() -> "There is no data source 'no-such-db'.".equals(status(admin, "repl-missing").get("lastError").asText()), "the missing data source");
            // None of the three jobs created its target index.
            for (String index : new String[] {"repl-disabled", "repl-unreachable", "repl-missing"}) {
                assertEquals(404, bpc.send(HttpRequest.newBuilder(URI.create(bpc.openSearchUrl() + "/" + index))).statusCode());
            }
        } finally {
            // Deletes the jobs before the data source that one of them refers to. Answers are not
            // checked, so cleanup carries on past any failure.
            for (String instance : new String[] {"replication/repl-disabled", "replication/repl-unreachable", "replication/repl-missing",
                    "backendconnection/repl-nodb"}) {
                bpc.call(admin, "DELETE", "/configuration/" + instance, null, null);
            }
        }
    }

    @Test
    void onlyTheMasterOfTwoProgramsRunsTheJobsAndTheOtherTakesOverWhenItStops() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        String job = jobOfATableWithOneRow(admin, "it_master_rows", "it-master-rows");
        // The first program's UUID is sent below as X-Active-Active to read the second program's
        // status without a session.
        String masterUUID = BpcHarness.JSON.readTree(bpc.call(admin, "GET", "/status", null, null).body()).get("serverUUID").asText();
        String second = bpc.startSecondProgram();
        try {
            // /status/clustermaster answers 503 on a program that is not master and 200 on the
            // master.
            waitUntil(() -> statusCode(second + "/status/clustermaster") == 503, "the second program a slave");
            assertEquals(200, bpc.get("/status/clustermaster").statusCode());
            sql("INSERT INTO it_master_rows VALUES (2, now())");
            waitUntil(() -> exists("it-master-rows", "2"), "the new row copied");
            // Three seconds later the document for row 2 must still be at version 1, so only one
            // program wrote it.
            Thread.sleep(3000);
            assertEquals(1, BpcHarness.JSON.readTree(openSearch("/it-master-rows/_doc/2").body()).get("_version").asInt(), "copied twice");
            assertFalse(status(admin, "it-master-rows").isMissingNode());
            HttpResponse<String> slaveStatus = bpc.send(HttpRequest.newBuilder(URI.create(second + "/status")).header("X-Active-Active", masterUUID));
            // The second program's job list, seen while it is not master, must not include this
            // job.
            assertFalse(BpcHarness.JSON.readTree(slaveStatus.body()).get("replicationJobs").toString().contains("it-master-rows"), slaveStatus.body());

            // Stopping the first program makes the second one master, which then copies row 3. The
            // first program is started again even if that step fails.
            bpc.stopProgram();
            try {
                waitUntil(() -> statusCode(second + "/status/clustermaster") == 200, "the second program the master");
                sql("INSERT INTO it_master_rows VALUES (3, now())");
                waitUntil(() -> exists("it-master-rows", "3"), "the row copied by the new master");
            } finally {
                bpc.startProgram();
            }
        } finally {
            bpc.stopSecondProgram();
        }
        // The restarted first program must be master again before the job is deleted, using a new
        // admin session.
        bpc.waitForStatus("/status/clustermaster", 200);
        assertEquals(200, bpc.call(bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD), "DELETE", job, null, null).statusCode());
    }

    @Test
    void maintenanceModeStopsTheJobsAndItsEndStartsThemAgain() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        String job = jobOfATableWithOneRow(admin, "it_master_maintenance", "it-master-maintenance");
        // Format template whose placeholder is filled unquoted, giving a JSON boolean.
        String maintenance = "[{\"name\":\"maintenanceMode_enabled\",\"value\":%s}]";
        assertEquals(200, bpc.call(admin, "POST", "/configuration/_core", JSON, String.format(maintenance, true)).statusCode());
        try {
            // Maintenance mode removes the job from the status, and a row inserted meanwhile stays
            // uncopied for three seconds.
            waitUntil(() -> status(admin, "it-master-maintenance").isMissingNode(), "the job stopped");
            sql("INSERT INTO it_master_maintenance VALUES (2, now())");
            Thread.sleep(3000);
            assertFalse(exists("it-master-maintenance", "2"));
        } finally {
            // Maintenance mode is switched off even if the checks failed. The job then starts
            // again and copies row 2.
            assertEquals(200, bpc.call(admin, "POST", "/configuration/_core", JSON, String.format(maintenance, false)).statusCode());
        }
        waitUntil(() -> exists("it-master-maintenance", "2"), "the job started again");
        assertFalse(status(admin, "it-master-maintenance").isMissingNode());
        assertEquals(200, bpc.call(admin, "DELETE", job, null, null).statusCode());
    }

    /**
     * The settings of a job that syncs file columns and whose tail sync, when enabled, runs every
     * second, syncs from 30 days back to now and deletes documents older than 30 days.
     */
    private static String settings(String dataSource, String table, String index, boolean enabled, boolean tailSync) {
        // Pairs of setting name and value. The cron pattern "* * * * * ?" fires every second.
        String[][] settings = {{"rdmsDataSourceName", dataSource}, {"sourceTable", table}, {"targetIndex", index},
                {"lastUpdateColumn", "lastupdate"}, {"idColumns", "id"}, {"replicationIntervalSeconds", "1"},
                {"replicationEnabled", String.valueOf(enabled)}, {"replicationTailSyncEnabled", String.valueOf(tailSync)},
                {"replicationTailSyncCronPattern", "* * * * * ?"}, {"replicationTailSyncRelativeStartDate", "30 days ago"},
                {"replicationTailSyncRelativeDeleteOlderThanDate", "30 days ago"}, {"replicationTailSyncLoggingEnabled", "true"}, {"syncFiles", "true"}};
        StringBuilder body = new StringBuilder("[");
        for (String[] setting : settings) {
            // Values made only of true, false or digits go into the JSON unquoted, and everything
            // else as a quoted string. For example, "1" becomes 1, while "30 days ago" stays a
            // quoted string. Values are not escaped.
            String value = setting[1].matches("true|false|\\d+") ? setting[1] : "\"" + setting[1] + "\"";
            // A comma goes before every entry but the first; the first is detected by the builder
            // holding only "[".
            body.append(body.length() == 1 ? "" : ",").append("{\"name\":\"").append(setting[0]).append("\",\"value\":").append(value).append('}');
        }
        return body.append(']').toString();
    }

    /**
     * Runs the statements in order over one new connection, closed afterwards. With JDBC's default
     * auto-commit, each statement takes effect at once and is visible to the program's jobs.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection connection = DriverManager.getConnection(JDBC_URL, JDBC_USER, JDBC_PASSWORD);
            Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * The job's entry in the admin's GET status; a missing node when it is not started.
     */
    private static JsonNode status(Login admin, String jobId) throws Exception {
        // Searches replicationJobs in the admin status by id. Returning a missing node instead of
        // null lets callers chain at() and isMissingNode() without null checks.
        for (JsonNode job : BpcHarness.JSON.readTree(bpc.call(admin, "GET", "/status", null, null).body()).get("replicationJobs")) {
            if (jobId.equals(job.get("id").asText())) {
                return job;
            }
        }
        return BpcHarness.JSON.missingNode();
    }

    /**
     * A new table with one row and a job, without tail sync, that has copied it into the index;
     * answers the job's configuration path.
     */
    private static String jobOfATableWithOneRow(Login admin, String table, String index) throws Exception {
        // Drops and recreates the table so each run starts with exactly one row. The table name is
        // concatenated into the SQL.
        sql("DROP TABLE IF EXISTS " + table, "CREATE TABLE " + table + " (id INT PRIMARY KEY, lastupdate TIMESTAMP)",
                "INSERT INTO " + table + " VALUES (1, now())");
        String job = "/configuration/replication/" + index;
        assertEquals(201, bpc.call(admin, "POST", job, JSON, settings("repl-db", table, index, true, false)).statusCode());
        // Waits until the single row is in the index, so the caller starts from a copied state.
        waitUntil(() -> count(index) == 1, "the row copied");
        return job;
    }

    private static int statusCode(String url) throws Exception {
        return bpc.send(HttpRequest.newBuilder(URI.create(url))).statusCode();
    }

    private static HttpResponse<String> openSearch(String path) throws Exception {
        return openSearch("GET", path, null);
    }

    private static HttpResponse<String> openSearch(String method, String path, String body) throws Exception {
        return bpc.send(HttpRequest.newBuilder(URI.create(bpc.openSearchUrl() + path)).header("Content-Type", JSON)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
    }

    /**
     * The replicated documents of the index (those with a last update); -1 when it is missing.
     */
    private static long count(String index) throws Exception {
        // Counting only documents with lastupdate leaves out percolator documents. A missing index
        // gives -1, which no expected count equals.
        HttpResponse<String> response = openSearch("/" + index + "/_count?q=_exists_:lastupdate");
        return response.statusCode() == 200 ? BpcHarness.JSON.readTree(response.body()).get("count").asLong() : -1;
    }

    private static boolean exists(String index, String id) throws Exception {
        return openSearch("/" + index + "/_doc/" + id).statusCode() == 200;
    }

    private static JsonNode document(String index, String id) throws Exception {
        return BpcHarness.JSON.readTree(openSearch("/" + index + "/_doc/" + id).body()).get("_source");
    }

    private static JsonNode search(String index, String query) throws Exception {
        HttpResponse<String> response = openSearch("/" + index + "/_search?q=" + java.net.URLEncoder.encode(query, java.nio.charset.StandardCharsets.UTF_8));
        // A failed search, such as on a log index not yet created, gives an empty object. Its at()
        // paths read as missing and asInt gives 0, so "> 0" conditions stay false until hits
        // exist.
        return response.statusCode() == 200 ? BpcHarness.JSON.readTree(response.body()) : BpcHarness.JSON.createObjectNode();
    }

    /**
     * Polls every 500 ms for up to 60 seconds. The condition is tried at least once, and any
     * exception it throws ends the wait at once.
     */
    private static void waitUntil(Callable<Boolean> condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " within 60 s");
            }
            Thread.sleep(500);
        }
    }
}
