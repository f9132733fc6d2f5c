package de.solnotor.bpc.it;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * The base of the integration tests: the program started once per run, and every session ended
 * after each test (the unlicensed program allows 5 concurrent sessions).
 */
abstract class BpcIT {

    protected static BpcHarness bpc;

    @BeforeAll
    static void startProgram() throws Exception {
        bpc = BpcHarness.get();
    }

    @AfterEach
    void endSessions() throws Exception {
        bpc.endAllSessions();
    }

    static JsonNode json(HttpResponse<String> response) throws Exception {
        return BpcHarness.JSON.readTree(response.body());
    }
}
