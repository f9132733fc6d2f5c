/*
 * Tests the file storage endpoints against a local s3rver process that is started once for the
 * class. Two object-storage connections point at one bucket and differ only in how downloads are
 * served. Class setup starts s3rver on a free port and waits until it answers. It then stops the
 * program, writes the connection settings straight into the configuration index, and starts the
 * program again so that it reads them. Uploads are sent as hand-built multipart forms, and results
 * are checked both through the API and by reading objects from s3rver directly.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.solnotor.bpc.it.BpcHarness.Login;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The file storage API (/file-storage) against s3rver (installed into target/s3rver by
 * <code>npm ci</code>, see the README), through two object-storage connections to its bucket: "s3"
 * answers downloads with a presigned redirect, "s3-bpc" streams them through the program.
 */
class FileStorageIT extends BpcIT {

    private static final String JSON = "application/json";
    /**
     * Separator between the multipart parts; it must not occur inside any part's content.
     */
    private static final String BOUNDARY = "bpc-boundary";
    private static final String BUCKET = "bpc-files";
    /**
     * The empty restriction object, passed wherever a test does not restrict a file by role.
     */
    private static final String OPEN = "{}";
    /**
     * The s3rver child process, kept so that it can be stopped after all tests.
     */
    private static Process s3rver;
    private static String s3Url;

    @BeforeAll
    static void start() throws Exception {
        Path bin = Path.of("target", "s3rver", "node_modules", "s3rver", "bin", "s3rver.js");
        assertTrue(Files.exists(bin), "s3rver is not installed: cp src/test/s3rver/package*.json target/s3rver/ && (cd target/s3rver && npm ci)");
        int port;
        // Binding to port 0 makes the operating system pick a free port. The socket is closed at
        // once so that s3rver can bind to the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // s3rver keeps its data under the harness work directory and creates the bucket on start.
        // Its combined output goes to s3rver.log in the same directory.
        s3rver = new ProcessBuilder("node", bin.toString(), "--directory", Files.createDirectories(bpc.workDir().resolve("s3rver")).toString(),
                "--port", String.valueOf(port), "--address", "127.0.0.1", "--configure-bucket", BUCKET)
                .redirectErrorStream(true).redirectOutput(bpc.workDir().resolve("s3rver.log").toFile()).start();
        s3Url = "http://127.0.0.1:" + port;
        // Waits up to about 30 seconds for s3rver to answer. If it never does, the loop simply
        // ends and the later calls fail.
        for (int i = 0; i < 60 && !s3rverAnswers(); i++) {
            Thread.sleep(500);
        }
        // Until the configuration API is there: the connections' settings, read when the program starts.
        bpc.stopProgram();
        // The two connections differ only in fileStorageDownloadThroughBpc.
        putConnection("s3", false);
        putConnection("s3-bpc", true);
        bpc.startProgram();
    }

    private static boolean s3rverAnswers() {
        try {
            // With an empty key, this GETs the bucket itself, which answers 200 once s3rver serves
            // it. Any exception, such as a refused connection during startup, counts as not ready.
            return object("").statusCode() == 200;
        } catch (Exception ex) {
            return false;
        }
    }

    private static void putConnection(String id, boolean downloadThroughBpc) throws Exception {
        // Map.of accepts at most ten pairs, and six are used here. The keys are the setting names
        // of an object-storage connection.
        Map<String, Object> settings = Map.of("module_name", id, "objectStorage_url", s3Url, "objectStorage_accessKey", "S3RVER",
                "objectStorage_secretKey", "S3RVER", "objectStorage_defaultBucket", BUCKET, "fileStorageDownloadThroughBpc", downloadThroughBpc);
        for (Map.Entry<String, Object> setting : settings.entrySet()) {
            // Document ids follow moduleId_instanceId_settingName, the same form the configuration
            // API stores, and refresh=true makes each document visible before the program
            // restarts.
            String docId = "backendconnection_" + id + "_" + setting.getKey();
            String doc = BpcHarness.JSON.writeValueAsString(Map.of("id", docId, "name", setting.getKey(), "type", "string",
                    "value", setting.getValue(), "moduleId", "backendconnection", "instanceId", id, "instanceType", "objectstorage"));
            int status = bpc.send(HttpRequest.newBuilder(URI.create(bpc.openSearchUrl() + "/bpc-configuration/_doc/" + docId + "?refresh=true"))
                    .header("Content-Type", JSON).PUT(HttpRequest.BodyPublishers.ofString(doc))).statusCode();
            assertTrue(status == 200 || status == 201, "setting " + docId + " stored");
        }
    }

    @AfterAll
    static void stopS3rver() throws Exception {
        // s3rver is null when setup failed before the process was started. waitFor blocks until
        // the process has ended.
        if (s3rver != null) {
            s3rver.destroy();
            s3rver.waitFor();
        }
    }

    /**
     * A multipart form: name/value pairs; a value "file:name:content" is a file part.
     */
    private static String form(String... namesAndValues) {
        // Arguments come in name/value pairs. For example, form("a", "1", "file", "file:x.txt:hi")
        // yields a part named a with body 1, then a part named file with filename x.txt, type
        // text/plain and body hi, then the closing boundary. An odd number of arguments throws
        // ArrayIndexOutOfBoundsException.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String value = namesAndValues[i + 1];
            body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"").append(namesAndValues[i]).append('"');
            if (value.startsWith("file:")) {
                // A limit of 3 keeps any further colons inside the content: "file:n.txt:a:b" gives
                // the name n.txt and the content a:b.
                String[] file = value.split(":", 3);
                body.append("; filename=\"").append(file[1]).append("\"\r\nContent-Type: text/plain");
                value = file[2];
            }
            body.append("\r\n\r\n").append(value).append("\r\n");
        }
        return body.append("--").append(BOUNDARY).append("--\r\n").toString();
    }

    private static HttpResponse<String> upload(Login login, String method, String path, String... form) throws Exception {
        return bpc.call(login, method, path, "multipart/form-data; boundary=" + BOUNDARY, form(form));
    }

    /**
     * Uploads one file through the given connection with the given read restriction and an open
     * write restriction. It asserts success and returns the stored item, which carries id, size,
     * bucket and fileKey.
     */
    private static JsonNode uploaded(Login login, String connection, String name, String content, String readRestriction) throws Exception {
        HttpResponse<String> response = upload(login, "POST", "/file-storage/upload", "file", "file:" + name + ":" + content,
                "backendConnectionId", connection, "readRestriction", readRestriction, "writeRestriction", OPEN);
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(json(response).get("success").asBoolean());
        return json(response).get("item");
    }

    /**
     * The object as s3rver hands it out without signature.
     */
    private static HttpResponse<String> object(String key) throws Exception {
        // Reads directly from s3rver without going through the program. With an empty key it
        // targets the bucket, which the readiness check uses.
        return bpc.send(HttpRequest.newBuilder(URI.create(s3Url + "/" + BUCKET + "/" + key)));
    }

    @Test
    void filesAreStoredListedDownloadedReplacedRenamedAndDeleted() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        JsonNode a = uploaded(admin, "s3", "a.txt", "alpha content", OPEN);
        JsonNode b = uploaded(admin, "s3-bpc", "b.txt", "beta content", OPEN);
        String idA = a.get("id").asText();
        String idB = b.get("id").asText();
        // "alpha content" is 13 bytes.
        assertEquals(13, a.get("size").asInt());
        assertEquals(BUCKET, b.get("bucket").asText());
        assertEquals("alpha content", object(a.get("fileKey").asText()).body());

        // The sort parameter is a URL-encoded JSON array of property and direction. Descending by
        // file name must put b.txt before a.txt.
        JsonNode list = json(bpc.call(admin, "GET", "/file-storage/files?bucket=" + BUCKET + "&sort="
                + java.net.URLEncoder.encode("[{\"property\":\"fileName\",\"direction\":\"DESC\"}]", "UTF-8"), null, null));
        String names = list.get("items").findValuesAsText("fileName").toString();
        assertTrue(names.indexOf("b.txt") >= 0 && names.indexOf("b.txt") < names.indexOf("a.txt"), names);
        // Filtering by connection is checked on the first item returned.
        assertEquals("s3-bpc", json(bpc.call(admin, "GET", "/file-storage/files?backendConnectionId=s3-bpc", null, null)).at("/items/0/backendConnectionId").asText());
        assertEquals("a.txt", json(bpc.call(admin, "GET", "/file-storage/file/" + idA, null, null)).get("fileName").asText());

        // the presigned route: a redirect, and the URL itself
        HttpResponse<String> redirect = bpc.call(admin, "GET", "/file-storage/download/" + idA, null, null);
        // The s3 connection answers a download with 307 and a presigned URL in Location, and
        // following it returns the content as an attachment. download-url with inline=true gives a
        // presigned URL whose disposition is inline.
        assertEquals(307, redirect.statusCode());
        HttpResponse<String> presigned = bpc.send(HttpRequest.newBuilder(URI.create(redirect.headers().firstValue("Location").orElseThrow())));
        assertEquals("alpha content", presigned.body());
        assertEquals("attachment; filename=\"a.txt\"", presigned.headers().firstValue("Content-Disposition").orElseThrow());
        String url = json(bpc.call(admin, "GET", "/file-storage/download-url/" + idA + "?inline=true", null, null)).get("url").asText();
        HttpResponse<String> inline = bpc.send(HttpRequest.newBuilder(URI.create(url)));
        assertEquals("alpha content", inline.body());
        assertEquals("inline; filename=\"a.txt\"", inline.headers().firstValue("Content-Disposition").orElseThrow());

        // the route through the program: streamed, and a URL of the download endpoint
        HttpResponse<String> streamed = bpc.call(admin, "GET", "/file-storage/download/" + idB, null, null);
        // The s3-bpc connection streams the content with 200. Its download URL points at the
        // program's own download endpoint, which is then called with the path cut out of that URL.
        assertEquals(200, streamed.statusCode());
        assertEquals("beta content", streamed.body());
        assertEquals("attachment; filename=\"b.txt\"", streamed.headers().firstValue("Content-Disposition").orElseThrow());
        String bpcUrl = json(bpc.call(admin, "GET", "/file-storage/download-url/" + idB, null, null)).get("url").asText();
        assertTrue(bpcUrl.endsWith("/cxf/bpc-core/file-storage/download/" + idB), bpcUrl);
        assertEquals("beta content", bpc.call(admin, "GET", bpcUrl.substring(bpcUrl.indexOf("/file-storage/")), null, null).body());

        HttpResponse<String> replaced = upload(admin, "PUT", "/file-storage/upload/" + idA, "file", "file:a2.txt:alpha v2");
        // Replacing keeps the file's id and storage key: "alpha v2" is 8 bytes, and the old key
        // now holds the new content.
        assertEquals(8, json(replaced).get("size").asInt(), replaced.body());
        assertEquals("alpha v2", object(a.get("fileKey").asText()).body());
        HttpResponse<String> renamed = bpc.call(admin, "PUT", "/file-storage/file/" + idA, JSON, "{\"fileName\":\"renamed.txt\"}");
        assertEquals("renamed.txt", json(renamed).get("fileName").asText(), renamed.body());
        assertEquals("renamed.txt", json(bpc.call(admin, "GET", "/file-storage/file/" + idA, null, null)).get("fileName").asText());

        // A plain delete also removes the object from the bucket, so s3rver answers 404. With
        // skipCloudDelete=true only the record goes, and the object stays.
        assertEquals(204, bpc.call(admin, "DELETE", "/file-storage/file/" + idA, null, null).statusCode());
        assertEquals(404, bpc.call(admin, "GET", "/file-storage/file/" + idA, null, null).statusCode());
        assertEquals(404, object(a.get("fileKey").asText()).statusCode());
        assertEquals(204, bpc.call(admin, "DELETE", "/file-storage/file/" + idB + "?skipCloudDelete=true", null, null).statusCode());
        assertEquals(404, bpc.call(admin, "GET", "/file-storage/file/" + idB, null, null).statusCode());
        assertEquals("beta content", object(b.get("fileKey").asText()).body());
    }

    @Test
    void aWriteAfterAPauseSucceeds() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        uploaded(admin, "s3", "before.txt", "before the pause", OPEN);
        // s3rver closes a connection that has been idle for 5 s
        Thread.sleep(7000);
        // The second upload through the same connection, after a wait longer than s3rver's idle
        // timeout, must still succeed.
        uploaded(admin, "s3", "after.txt", "after the pause", OPEN);
    }

    @Test
    void objectsPutIntoTheBucketAreRegisteredAndIndexed() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        for (String key : new String[] { "direct/one.txt", "direct/two.txt" }) {
            // The objects are written straight into the bucket, bypassing the program, so it has
            // no record of them.
            assertEquals(200, bpc.send(HttpRequest.newBuilder(URI.create(s3Url + "/" + BUCKET + "/" + key))
                    .header("Content-Type", "text/plain").PUT(HttpRequest.BodyPublishers.ofString("content of " + key))).statusCode());
        }
        // existing-file registers one known key, taking the file name from the last path segment
        // and the content type from the stored object.
        HttpResponse<String> registered = bpc.call(admin, "POST", "/file-storage/existing-file", JSON,
                "{\"backendConnectionId\":\"s3\",\"fileKey\":\"direct/one.txt\",\"readRestriction\":{},\"writeRestriction\":{}}");
        assertEquals(200, registered.statusCode(), registered.body());
        assertEquals("one.txt", json(registered).at("/item/fileName").asText());
        assertEquals("text/plain", json(registered).at("/item/contentType").asText());

        String sync = "{\"backendConnectionId\":\"s3\",\"bucket\":\"" + BUCKET + "\",\"readRestriction\":{},\"writeRestriction\":{}}";
        // The index call creates records only for objects not registered yet, so direct/two.txt is
        // created while the already registered direct/one.txt is not.
        HttpResponse<String> indexed = bpc.call(admin, "POST", "/file-storage/index", JSON, sync);
        assertEquals(200, indexed.statusCode(), indexed.body());
        String created = json(indexed).get("createdItems").findValuesAsText("fileKey").toString();
        assertTrue(created.contains("direct/two.txt") && !created.contains("direct/one.txt"), created);
        // The new record is found by its fileKey. Downloading it through the s3 connection's
        // presigned redirect must return its content, and a missing Location makes orElseThrow
        // fail.
        String twoId = json(indexed).get("createdItems").findParents("fileKey").stream()
                .filter(item -> item.get("fileKey").asText().equals("direct/two.txt")).findFirst().orElseThrow().get("id").asText();
        assertEquals("content of direct/two.txt", bpc.call(admin, "GET", "/file-storage/download/" + twoId, null, null).headers()
                .firstValue("Location").map(location -> {
                    try {
                        return bpc.send(HttpRequest.newBuilder(URI.create(location))).body();
                    } catch (Exception ex) {
                        throw new IllegalStateException(ex);
                    }
                }).orElseThrow());
        // A second index run creates nothing under direct/, because both objects are registered by
        // now.
        assertFalse(json(bpc.call(admin, "POST", "/file-storage/index", JSON, sync)).get("createdItems").toString().contains("direct/"));
    }

    @Test
    void missingFormPartUnknownFileAndExcludedReaderAreRefused() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        // The form lacks backendConnectionId, which is refused with 400 FILE_STORAGE_BAD_REQUEST
        // and a body naming the missing field.
        HttpResponse<String> missing = upload(admin, "POST", "/file-storage/upload", "file", "file:x.txt:x", "readRestriction", OPEN, "writeRestriction", OPEN);
        assertEquals(400, missing.statusCode());
        assertEquals("FILE_STORAGE_BAD_REQUEST", json(missing).get("errorCode").asText());
        assertTrue(missing.body().contains("backendConnectionId"), missing.body());

        HttpResponse<String> unknown = bpc.call(admin, "GET", "/file-storage/file/no-such-file", null, null);
        assertEquals(404, unknown.statusCode());
        assertEquals("FILE_STORAGE_NOT_FOUND", json(unknown).get("errorCode").asText());

        // Reading is restricted to the bpcadmin role. A new user without that role gets 403 on
        // download and does not see the file in the listing, while the admin does.
        String id = uploaded(admin, "s3", "secret.txt", "for admins", "{\"roles\":[\"bpcadmin\"]}").get("id").asText();
        bpc.createUser(admin, "fiona", "Fiona-Secret1");
        Login fiona = bpc.login("fiona", "Fiona-Secret1");
        HttpResponse<String> refused = bpc.call(fiona, "GET", "/file-storage/download/" + id, null, null);
        assertEquals(403, refused.statusCode());
        assertEquals("FILE_STORAGE_FORBIDDEN", json(refused).get("errorCode").asText());
        assertFalse(bpc.call(fiona, "GET", "/file-storage/files", null, null).body().contains(id));
        assertTrue(bpc.call(admin, "GET", "/file-storage/files", null, null).body().contains(id));
    }
}
