/*
 * Checks Argo end to end against an in-process HttpServer. The /configs/httpQuery context records
 * each request's path and body in posts and answers with the current status and answer, and
 * /report records each report URI. start() queries with a handler that logs every callback into
 * events, and finish() idles the main looper until a completion event, then parses the next report
 * into a map. Each test sets status and answer before it queries, and init runs again before every
 * test, which sets the region back to China.
 */
package com.yy.argo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs Argo as an app does, against a server on 127.0.0.1:9001, where surefire's settings point
 * the test service and both report hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class ArgoTest {

    /**
     * Drops every message; init rejects a null logger, as the first test checks.
     */
    private static final Argo.Logger LOGGER = (level, message) -> { };

    /**
     * Filled on server threads and drained by the test thread, so these are blocking queues that
     * can also wait.
     */
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    /**
     * Copy-on-write, so a callback can add an event while finish() streams over the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * Written by the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile int status = 200;
    /** The config service's answer; null drops the connection unanswered. */
    private volatile String answer = "{\"code\":\"0\",\"configs\":[]}";

    @Before
    public void startServer() throws Exception {
        // Binds the fixed port Argo is configured for; stopServer releases it so the next test can
        // bind it again.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9001), 0);
        server.createContext("/configs/httpQuery", exchange -> {
            posts.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            if (answer != null) {
                byte[] body = answer.getBytes(UTF_8);
                // A length of -1 means no response body, so the empty answer of the 503 case goes
                // out with none.
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            }
            // When answer is null, closing without sending headers leaves the client with no
            // response at all.
            exchange.close();
        });
        server.createContext("/report", exchange -> {
            reports.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Run before every test so global settings such as the region start the same.
        Argo.init(Argo.Environment.Test, LOGGER);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Argo create(String module) {
        return Argo.create(module, RuntimeEnvironment.getApplication());
    }

    private void event(String event) {
        // Tagging lets the exact event lists in the tests also prove that callbacks arrive on the
        // main looper.
        events.add(Looper.myLooper() == Looper.getMainLooper() ? event : event + " off the main looper");
    }

    private void start(Argo argo) {
        // Cleared so that events from an earlier query in the same test do not count as this
        // query's completion.
        events.clear();
        argo.queryConfigs(new Argo.ConfigsHandler() {
            @Override
            public void onConfigs(Map<String, String> configs) {
                event("configs " + new TreeMap<>(configs));
            }

            @Override
            public void onFailure(int argoCode, String reason) {
                event("failure " + argoCode + " " + reason);
            }

            @Override
            public void onCompletion(int result) {
                event("completion " + result);
            }
        });
    }

    /** Idles the main looper until onCompletion, then gives the report's path and parameters. */
    private Map<String, String> finish() throws InterruptedException {
        for (int i = 0; i < 200 && events.stream().noneMatch(e -> e.startsWith("completion")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The report can arrive after onCompletion, so it is awaited up to 10 s; splitting at the
        // first "?" turns "/report/china?name=queryAll&code=0" into the path "/report/china" and
        // the query string.
        String[] report = reports.poll(10, TimeUnit.SECONDS).split("\\?", 2);
        Map<String, String> parameters = parameters(report[1]);
        parameters.put("path", report[0]);
        return parameters;
    }

    private static Map<String, String> parameters(String query) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query.split("&")) {
            // A limit of 2 keeps any later "=" inside the value.
            String[] keyValue = pair.split("=", 2);
            parameters.put(keyValue[0], keyValue[1]);
        }
        return parameters;
    }

    private Map<String, String> query(Argo argo) throws InterruptedException {
        start(argo);
        return finish();
    }

    /**
     * Only the expected keys are compared, so extra parameters such as clientID are ignored, and a
     * key absent from the report fails as null.
     */
    private static void assertReport(String expected, Map<String, String> report) {
        for (Map.Entry<String, String> pair : parameters(expected).entrySet()) {
            assertEquals(pair.toString(), pair.getValue(), report.get(pair.getKey()));
        }
    }

    @Test
    public void initNeedsALoggerAndTheTestEnvironmentPostsToTheTestHost() throws Exception {
        assertThrows(AssertionError.class, () -> Argo.init(Argo.Environment.Test, null));
        query(create("m"));
        assertTrue(posts.poll().startsWith("/configs/httpQuery {"));
    }

    @Test
    public void setRegionPicksTheReportHostUntilInitSetsChinaAgain() throws Exception {
        Argo argo = create("m");
        Argo.setRegion(Argo.Region.Overseas);
        // The overseas region sends the report to /report/overseas on the same local server.
        assertEquals("/report/overseas", query(argo).get("path"));
        Argo.init(Argo.Environment.Test, LOGGER);
        assertEquals("/report/china", query(argo).get("path"));
    }

    @Test
    public void createKeepsOneClientID() throws Exception {
        // Two modules created separately report the same clientID, which is kept in the "argo"
        // preferences under "clientid".
        String clientID = query(create("m")).get("clientID");
        assertEquals(clientID, query(create("n")).get("clientID"));
        assertEquals(clientID, RuntimeEnvironment.getApplication().getSharedPreferences("argo", Context.MODE_PRIVATE).getString("clientid", null));
    }

    @Test
    public void setProfilesSendsNullAsEmptyAndLeavesAStartedQuery() throws Exception {
        Argo argo = create("m");
        Map<String, String> profiles = new HashMap<>();
        profiles.put("vip", "1");
        profiles.put("channel", null);
        argo.setProfiles(profiles);
        Map<String, String> later = Collections.singletonMap("vip", "2");
        start(argo);
        // Changed after the query started; the assertions below show the post still carries the
        // earlier profiles.
        argo.setProfiles(later);
        finish();
        JSONObject body = new JSONObject(posts.poll().split(" ", 2)[1]);
        assertEquals("all", body.getString("scope"));
        assertEquals("m", body.getString("module"));
        // Two entries: vip keeps "1" from the first map and channel's null becomes "".
        assertEquals(2, body.getJSONObject("profiles").length());
        assertEquals("1", body.getJSONObject("profiles").getString("vip"));
        assertEquals("", body.getJSONObject("profiles").getString("channel"));
    }

    @Test
    public void queryConfigsHandsTheConfigsToTheMainLooperAndReports() throws Exception {
        // Key a appears twice and the later value 3 wins; the TreeMap in onConfigs sorts the keys,
        // giving {a=3, b=2}.
        answer = "{\"code\":\"0\",\"configs\":[[0,\"m\",\"a\",\"1\"],[1,\"m\",\"b\",\"2\"],[2,\"m\",\"a\",\"3\"]]}";
        Map<String, String> report = query(create("m"));
        // An exact list, so any off-main-looper tag or extra callback fails it.
        assertEquals(Arrays.asList("configs {a=3, b=2}", "completion 0"), events);
        assertReport("path=/report/china&name=queryAll&code=0&httpCode=200&moduleCode=m&reqHost=127.0.0.1&reqPort=9001", report);
    }

    @Test
    public void queryConfigsFailuresAreHandledAndReported() throws Exception {
        // Each case expects one onFailure, then onCompletion with result 0 even though the query
        // failed.
        Object[][] cases = {
            // status, answer, onFailure, report
            {503, "", "failure 201 Response Code: 503", "code=201&httpCode=503"},
            // An unanswered request fails as no listening server does: httpPost gives null.
            {200, null, "failure 201 HTTPFailure", "code=201&httpCode=200"},
            {200, "{\"code\":\"0\"}", "failure 102 ParsingException", "code=102&httpCode=200"},
            {200, "{\"code\":\"1\",\"configs\":[]}", "failure 202 ServiceFailure", "code=202&httpCode=200"},
            {200, "{\"code\":\"1\"}", "failure 202 ServiceFailure", "code=202&httpCode=200"},
            {200, "{\"code\":\"0\",\"configs\":[[0,\"m\",\"a\"]]}", "failure 102 ", "code=102&httpCode=200"},
        };
        Argo argo = create("m");
        for (Object[] failure : cases) {
            status = (Integer) failure[0];
            answer = (String) failure[1];
            // One Argo instance is reused, so every case also shows that a failure leaves it able
            // to query again.
            Map<String, String> report = query(argo);
            // The answer is the assertion message, naming the case that failed.
            assertEquals(answer, 2, events.size());
            assertTrue(events.get(0), events.get(0).startsWith((String) failure[2]));
            assertEquals("completion 0", events.get(1));
            // Every failure is expected to report an rtt of 0.
            assertReport(failure[3] + "&rtt=0", report);
        }
    }
}
