/*
 * Tests run in @Order order and hand state on through static fields: the admin login renewed
 * before each test, the time the jobs were written, the old job snapshot's name and the in-JVM
 * framework's objects. @BeforeAll makes the indices bpcit-job, bpcit-a and bpcit-b and starts
 * Felix with EventAdmin, the program's event and OpenSearch services, two recording proxies and a
 * BackupManagerImpl. Tests 1, 2, 7 and 8 go through the configuration API; tests 3 to 6 call the
 * in-JVM manager and check OpenSearch and the recorded websocket topics, module reloads and
 * restore events. @AfterAll shuts everything down.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.backup.BackupActivatedInfo;
import de.solnotor.bpc.api.backup.BackupRestoredInfo;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.api.backup.exception.BackupConflictException;
import de.solnotor.bpc.api.backup.exception.BackupNotFoundException;
import de.solnotor.bpc.api.response.GlobalConfig;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreBundleConfigurationImpl;
import de.solnotor.bpc.core.backup.BackupManagerImpl;
import de.solnotor.bpc.core.opensearch.OpenSearchServiceImpl;
import de.solnotor.bpc.core.service.EventManagerImpl;
import de.solnotor.bpc.it.BpcHarness.Login;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Backups on the OpenSearch stand-in. The started program gets the settings backupRepository,
 * backupJobs and backupOnChanges_enabled through the configuration API; a job's first run comes
 * 120 s after it is scheduled (BackupJobsManager), so that test comes last and the others run
 * meanwhile. No endpoint offers the other operations of BackupManagerImpl, so they run on a
 * BackupManagerImpl in an OSGi framework of this JVM (Felix with its EventAdmin) over the same node,
 * with the program's own services except two recording stand-ins (client sessions, module manager).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackupIT extends BpcIT {

    private static final String JSON = "application/json";
    /**
     * The repository every later test uses: a shared file system repository in location bpcit,
     * written again by test 1 after the bpcit-first one.
     */
    private static final Map<String, Object> REPOSITORY = Map.of("type", "fs", "settings", Map.of("location", "bpcit"));

    private static Login admin;
    /**
     * Set by test 2 when itjob is written for the last time; test 8 derives its deadline from it.
     */
    private static long jobsScheduled;
    private static Felix felix;
    private static BackupManagerImpl backups;
    private static EventManagerImpl events;
    private static OpenSearchServiceImpl openSearchService;
    /**
     * Filled by the client session proxy with the topic, the second argument of each
     * sendToUserRolesByWebsocketAsync call.
     */
    private static final List<String> websocketTopics = new CopyOnWriteArrayList<>();
    /**
     * Events on the restore topics, gathered by the EventHandler registered in
     * startInJvmBackupManager.
     */
    private static final List<Event> restoreEvents = new CopyOnWriteArrayList<>();
    /**
     * Counts reloadAllModules calls on the module manager proxy; test 6 expects exactly one after
     * its two activations.
     */
    private static final AtomicInteger reloads = new AtomicInteger();
    /**
     * Made in test 2 and expected to be pruned by the job run that test 8 waits for.
     */
    private static String oldJobSnapshot;

    @BeforeAll
    static void start() throws Exception {
        // without replicas, as the single node keeps none (the cluster stays green)
        for (String index : List.of("bpcit-job", "bpcit-a", "bpcit-b")) {
            assertEquals(200, openSearch("PUT", "/" + index, "{\"settings\":{\"number_of_replicas\":0}}").statusCode());
        }
        // Gives bpcit-job a document before any snapshot of it is taken.
        putDocument("bpcit-job", "1", "{\"n\":1}");
        startInJvmBackupManager();
    }

    @BeforeEach
    void login() throws Exception {
        admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
    }

    private static void startInJvmBackupManager() throws Exception {
        Path bundles = Path.of("target", "bundles");
        // Storage under the work directory, wiped on the first init; boot delegation "*" with the
        // application class loader as parent lets bundles and this test share the same API and
        // library classes. bpc.opensearch.url becomes a framework property, readable through
        // BundleContext.getProperty.
        felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, bpc.workDir().resolve("felix-backupit").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
                Constants.FRAMEWORK_BOOTDELEGATION, "*", Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP,
                "bpc.opensearch.url", bpc.openSearchUrl()));
        felix.start();
        BundleContext context = felix.getBundleContext();
        try (var files = Files.list(bundles)) {
            // The EventAdmin jar is found by its file name prefix in target/bundles; orElseThrow
            // fails the setup when it is absent.
            Path eventAdmin = files.filter(file -> file.getFileName().toString().startsWith("org.apache.felix.eventadmin")).findFirst().orElseThrow();
            context.installBundle(eventAdmin.toUri().toString()).start();
        }
        // The services are built by hand from the framework's context and registered before
        // BackupManagerImpl is made from the same context.
        CoreBundleConfiguration configuration = new CoreBundleConfigurationImpl(context);
        events = new EventManagerImpl(context, configuration);
        context.registerService(EventManager.class, events, null);
        openSearchService = new OpenSearchServiceImpl(configuration);
        context.registerService(OpenSearchService.class, openSearchService, null);
        // Only sendToUserRolesByWebsocketAsync is recorded; every other call that reaches the
        // answer returns null.
        context.registerService(ClientSessionManager.class, proxy(ClientSessionManager.class, (method, args) -> {
            if (method.equals("sendToUserRolesByWebsocketAsync")) {
                websocketTopics.add((String) args[1]);
            }
            return null;
        }), null);
        ModuleManager moduleManager = proxy(ModuleManager.class, (method, args) -> {
            if (method.equals("reloadAllModules")) {
                reloads.incrementAndGet();
            }
            return null;
        });
        context.registerService(ModuleManager.class, moduleManager, null);
        Hashtable<String, Object> restoreTopics = new Hashtable<>(Map.of(EventConstants.EVENT_TOPIC, "de/solnotor/bpc/core/backup/restore/*"));
        // EventHandler has the single method handleEvent, so the list's add serves as the handler;
        // the wildcard topic matches both restore/start and restore/done.
        context.registerService(EventHandler.class, restoreEvents::add, restoreTopics);
        backups = new BackupManagerImpl(context);
        context.registerService(BackupManager.class, backups, null);
    }

    @AfterAll
    static void stop() throws Exception {
        // felix stays null when startup failed before it was made; the services are shut before
        // the framework stops, and waitForStop waits at most 10 s.
        if (felix != null) {
            backups.shutdownService();
            events.shutdownService();
            openSearchService.close();
            felix.stop();
            felix.waitForStop(10_000);
        }
    }

    @Test
    @Order(1)
    void theRepositoryIsMadeFromTheSettingAndMadeAgainWhenItChanges() throws Exception {
        // Setting a first location and then another shows the repository is made again when the
        // setting changes, not only once.
        writeCoreSetting("backupRepository", Map.of("type", "fs", "settings", Map.of("location", "bpcit-first")));
        waitUntil(() -> "bpcit-first".equals(repositoryLocation()), 10_000, "the repository in bpcit-first");
        writeCoreSetting("backupRepository", REPOSITORY);
        waitUntil(() -> "bpcit".equals(repositoryLocation()), 10_000, "the repository in bpcit");
    }

    @Test
    @Order(2)
    void theJobsComeFromTheSettingWithTheMandatoryOneAndARemovedJobIsGone() throws Exception {
        // a snapshot of the job itjob, old enough to be pruned by the job's first run
        oldJobSnapshot = backups.createBackup(SnapshotName.withPrefix("backup-itjob-", System.currentTimeMillis()), Set.of("bpcit-job")).getSnapshotName();
        Map<String, Object> job = Map.of("settings", Map.of("backupIntervalInSeconds", 60, "keepBackupsDurationInSeconds", 30), "indices", List.of("bpcit-job"));
        // itgone has no settings of its own; both jobs are stored along with the mandatory
        // bpc-configuration job.
        writeCoreSetting("backupJobs", Map.of("itjob", job, "itgone", Map.of("indices", List.of("bpcit-job"))));
        waitUntil(() -> storedBackupJobs().equals(Set.of("itjob", "itgone", "bpc-configuration")), 10_000, "the jobs with the mandatory one stored");
        writeCoreSetting("backupJobs", Map.of("itjob", job));
        // Taken after the last jobs write, from which the job's first run is 120 s away.
        jobsScheduled = System.currentTimeMillis();
        waitUntil(() -> storedBackupJobs().equals(Set.of("itjob", "bpc-configuration")), 10_000, "the jobs without itgone stored");
    }

    @Test
    @Order(3)
    void snapshotsAreTakenListedShownAndDeleted() throws Exception {
        // The non-ASCII text checks that the download in test 5 keeps UTF-8 intact.
        putDocument("bpcit-a", "1", "{\"text\":\"Grüße\"}");
        putDocument("bpcit-a", "2", "{\"text\":\"two\"}");
        putDocument("bpcit-b", "1", "{\"text\":\"b\"}");
        // createBackup returns the name the snapshot was taken under, here exactly the parsed one.
        assertEquals("bpcit-ab", backups.createBackup(SnapshotName.parse("bpcit-ab"), Set.of("bpcit-a", "bpcit-b")).getSnapshotName());
        assertTrue(backups.getAllBackups().stream().anyMatch(snapshot -> snapshot.getSnapshotName().equals("bpcit-ab")));
        assertEquals(Set.of("bpcit-a", "bpcit-b"), Set.copyOf(backups.getBackupInfo("bpcit-ab").getIndices()));
        assertTrue(websocketTopics.contains(BackupManagerImpl.BACKUP_EVENT_TOPIC_CREATED));

        backups.createBackup(SnapshotName.parse("bpcit-gone"), Set.of("bpcit-b"));
        assertEquals("bpcit-gone", backups.deleteBackup("bpcit-gone").getSnapshotName());
        assertFalse(backups.getAllBackups().stream().anyMatch(snapshot -> snapshot.getSnapshotName().equals("bpcit-gone")));
        assertTrue(websocketTopics.contains(BackupManagerImpl.BACKUP_EVENT_TOPIC_DELETED));
        assertThrows(BackupNotFoundException.class, () -> backups.getBackupInfo("bpcit-gone"));
        assertThrows(BackupNotFoundException.class, () -> backups.restoreBackup("bpcit-gone", null));
    }

    @Test
    @Order(4)
    void restoreMakesTheIndicesBesideTheLiveOnes() throws Exception {
        // Restoring without a new name conflicts while the live bpcit-a and bpcit-b still exist.
        assertThrows(BackupConflictException.class, () -> backups.restoreBackup("bpcit-ab", null));
        backups.createBackup(SnapshotName.parse("bpcit-a-only"), Set.of("bpcit-a"));
        BackupRestoredInfo copy = backups.restoreBackup("bpcit-a-only", "bpcit-a-copy");
        assertEquals("bpcit-a", copy.getRestoredFromIndex());
        // Two documents, the ones put into bpcit-a in test 3; restoring to the same copy name
        // again conflicts.
        assertEquals(2, count("bpcit-a-copy"));
        assertThrows(BackupConflictException.class, () -> backups.restoreBackup("bpcit-a-only", "bpcit-a-copy"));

        // With the live indices deleted, a restore under the original names is allowed and brings
        // back 2 and 1 documents.
        openSearch("DELETE", "/bpcit-a,bpcit-b", null);
        backups.restoreBackup("bpcit-ab", null);
        assertEquals(2, count("bpcit-a"));
        assertEquals(1, count("bpcit-b"));
        assertTrue(websocketTopics.contains(BackupManagerImpl.BACKUP_EVENT_TOPIC_RESTORED));
    }

    @Test
    @Order(5)
    void theDownloadHasTheDocumentsAndTheExportTheConfiguration() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        backups.downloadSnapshotContent("bpcit-ab").write(out);
        Map<String, List<String>> texts = new HashMap<>();
        // The download is a JSON array with one entry per index holding its documents under data;
        // the texts are sorted since their order is not fixed.
        for (JsonNode entry : BpcHarness.JSON.readTree(out.toString(StandardCharsets.UTF_8))) {
            List<String> data = new ArrayList<>();
            entry.get("data").forEach(document -> data.add(document.get("text").asText()));
            texts.put(entry.get("index").asText(), data.stream().sorted().collect(Collectors.toList()));
        }
        assertEquals(Map.of("bpcit-a", List.of("Grüße", "two"), "bpcit-b", List.of("b")), texts);
        // The download leaves no tmp_backup_restore_index_* index behind, checked again after the
        // broken stream below.
        assertEquals("[]", openSearch("GET", "/_cat/indices/tmp_backup_restore_index_*?format=json", null).body());
        // a download whose stream breaks fails instead of ending as if complete
        OutputStream broken = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("connection reset");
            }
        };
        assertThrows(IOException.class, () -> backups.downloadSnapshotContent("bpcit-ab").write(broken));
        assertEquals("[]", openSearch("GET", "/_cat/indices/tmp_backup_restore_index_*?format=json", null).body());

        // The export reads a snapshot holding bpc-configuration, so its _core settings include
        // backupJobs written in test 2; a snapshot without that index conflicts.
        backups.createBackup(SnapshotName.parse("bpcit-config"), Set.of("bpc-configuration"));
        GlobalConfig exported = backups.exportBpcConfiguration("bpcit-config");
        assertEquals(1, exported.getMetadata().get("modelVersion"));
        List<?> core = exported.getModules().stream().map(module -> (Map<?, ?>) module).filter(module -> "_core".equals(module.get("moduleId")))
                .map(module -> (List<?>) module.get("settings")).findFirst().orElseThrow();
        assertTrue(core.stream().anyMatch(setting -> "backupJobs".equals(((Setting) setting).getName())), core.toString());
        assertThrows(BackupConflictException.class, () -> backups.exportBpcConfiguration("bpcit-ab"));
    }

    @Test
    @Order(6)
    void activationReplacesTheLiveIndicesAndMovesTheAliasOfTheConfiguration() throws Exception {
        // Document 3 is not in bpcit-ab, so after activation bpcit-a is back to its two snapshot
        // documents.
        putDocument("bpcit-a", "3", "{\"text\":\"three\"}");
        assertFalse(backups.activateBackup("bpcit-ab").isBpcConfigurationIndex());
        assertEquals(2, count("bpcit-a"));

        // The marker is written through the alias into the index then behind it; after activation
        // the alias points at another index, the old one is closed, and the marker is gone while
        // the backupJobs setting from the snapshot is there.
        String before = behindConfigurationAlias();
        putDocument("bpc-configuration", "bpcit_marker", "{\"moduleId\":\"bpcit\"}");
        restoreEvents.clear();
        BackupActivatedInfo activated = backups.activateBackup("bpcit-config");
        assertTrue(activated.isBpcConfigurationIndex());
        String after = behindConfigurationAlias();
        assertNotEquals(before, after);
        assertEquals("close", json(openSearch("GET", "/_cat/indices/" + before + "?format=json&expand_wildcards=all", null)).get(0).get("status").asText());
        assertEquals(404, openSearch("GET", "/bpc-configuration/_doc/bpcit_marker", null).statusCode());
        assertEquals(200, openSearch("GET", "/bpc-configuration/_doc/_core_noinstance_backupJobs", null).statusCode());
        // One reload for both activations, so activating bpcit-ab, which holds no configuration,
        // reloads nothing.
        assertEquals(1, reloads.get());
        assertTrue(websocketTopics.contains(BackupManagerImpl.BACKUP_EVENT_TOPIC_ACTIVATED));
        // The events may arrive after activateBackup returns, hence the wait before checking start
        // then done and the aliases list of the done event.
        waitUntil(() -> restoreEvents.size() == 2, 10_000, "the restore start and done events");
        assertEquals(List.of("de/solnotor/bpc/core/backup/restore/start", "de/solnotor/bpc/core/backup/restore/done"),
                restoreEvents.stream().map(Event::getTopic).collect(Collectors.toList()));
        assertEquals(List.of("bpc-configuration"), restoreEvents.get(1).getProperty("aliasesOfBackupIndices"));
    }

    @Test
    @Order(7)
    void withBackupsOnChangeAWriteOfTheConfigurationTakesASnapshotFirst() throws Exception {
        // With backups on change enabled, the count taken right after the write returns must be
        // one higher, so the snapshot is in place by then.
        writeCoreSetting("backupOnChanges_enabled", true);
        try {
            long before = configurationSnapshots();
            writeCoreSetting("login_welcomeMsg", "Hi");
            assertEquals(before + 1, configurationSnapshots());
            assertTrue(bpc.waitForAuditEntry("BackupCreated", BpcHarness.ADMIN));
        } finally {
            // Switched off and the welcome message removed even on failure, so later writes take
            // no snapshots.
            writeCoreSetting("backupOnChanges_enabled", false);
            bpc.call(admin, "DELETE", "/configuration/_core/noinstance/settings/login_welcomeMsg", null, null);
        }
    }

    @Test
    @Order(8)
    void theJobOfTheProgramTakesASnapshotWhenDueAndPrunesItsOldOnes() throws Exception {
        // the run takes the due snapshot, then deletes the older one (kept 30 s)
        waitUntil(() -> {
            List<String> names = snapshotNames();
            return !names.contains(oldJobSnapshot) && names.stream().anyMatch(name -> SnapshotName.parse(name).hasPrefix("backup-itjob-"));
        }, jobsScheduled + 150_000 - System.currentTimeMillis(), "new snapshot of the job itjob in place of the old one");
        // itgone was removed before its first run, so no snapshot carries its prefix.
        assertFalse(snapshotNames().stream().anyMatch(name -> name.startsWith("backup-itgone-")), snapshotNames().toString());
        // The job's snapshot and its pruning are audited with SYSTEM as author.
        assertTrue(bpc.waitForAuditEntry("BackupCreated", "SYSTEM"));
        assertTrue(bpc.waitForAuditEntry("BackupDeleted", "SYSTEM"));
    }

    private static void writeCoreSetting(String name, Object value) throws Exception {
        String body = BpcHarness.JSON.writeValueAsString(List.of(Map.of("name", name, "value", value)));
        HttpResponse<String> written = bpc.call(admin, "POST", "/configuration/_core", JSON, body);
        assertEquals(200, written.statusCode(), written.body());
    }

    private static Set<String> storedBackupJobs() throws Exception {
        Set<String> jobs = new HashSet<>();
        // The job names are the field names of the value object in the stored _core backupJobs
        // document.
        json(openSearch("GET", "/bpc-configuration/_doc/_core_noinstance_backupJobs", null)).at("/_source/value").fieldNames().forEachRemaining(jobs::add);
        return jobs;
    }

    private static long configurationSnapshots() throws Exception {
        // Counts the snapshots whose name carries the prefix backup-bpc-configuration-, of which
        // test 7 expects one more after a write.
        return snapshotNames().stream().filter(name -> SnapshotName.parse(name).hasPrefix("backup-bpc-configuration-")).count();
    }

    private static String repositoryLocation() throws Exception {
        HttpResponse<String> repository = openSearch("GET", "/_snapshot/bpc_backup", null);
        // Null while the repository does not exist, so the waits of test 1 keep polling.
        return repository.statusCode() == 200 ? json(repository).at("/bpc_backup/settings/location").asText() : null;
    }

    private static List<String> snapshotNames() throws Exception {
        List<String> names = new ArrayList<>();
        // bpc_backup is the repository made from the backupRepository setting in test 1.
        json(openSearch("GET", "/_snapshot/bpc_backup/_all", null)).get("snapshots").forEach(snapshot -> names.add(snapshot.get("snapshot").asText()));
        return names;
    }

    private static String behindConfigurationAlias() throws Exception {
        JsonNode indices = json(openSearch("GET", "/_alias/bpc-configuration", null));
        // The response is keyed by index name; exactly one index must hold the alias, and its name
        // is returned.
        assertEquals(1, indices.size(), indices.toString());
        return indices.fieldNames().next();
    }

    private static int count(String index) throws Exception {
        return json(openSearch("GET", "/" + index + "/_count", null)).get("count").asInt();
    }

    private static void putDocument(String index, String id, String document) throws Exception {
        // refresh=true so counts and searches see the document immediately; any 2xx passes.
        HttpResponse<String> response = openSearch("PUT", "/" + index + "/_doc/" + id + "?refresh=true", document);
        assertTrue(response.statusCode() / 100 == 2, response.body());
    }

    private static HttpResponse<String> openSearch(String method, String path, String body) throws Exception {
        // A null body sends none; the JSON content type is sent in every case.
        return bpc.send(HttpRequest.newBuilder(URI.create(bpc.openSearchUrl() + path)).header("Content-Type", JSON)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
    }

    private interface Answer {
        Object answer(String method, Object[] args) throws Exception;
    }

    /**
     * equals, hashCode and toString are answered here with identity semantics, so they never reach
     * the Answer; the Answer only gets the method name, so overloads are not told apart.
     */
    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(BackupIT.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "toString" -> type.getSimpleName();
                    default -> answer.answer(method.getName(), args);
                }));
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Checks before every sleep of 500 ms, so a true condition returns at once; with a negative
     * millis, as test 8 may compute, the condition still gets one check before the failure.
     */
    private static void waitUntil(Condition condition, long millis, String what) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " in time");
            }
            Thread.sleep(500);
        }
    }
}
