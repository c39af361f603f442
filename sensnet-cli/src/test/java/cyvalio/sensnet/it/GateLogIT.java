/*
 * Tests the gate's packet log and message list, fetched from the admin service over plain
 * HttpURLConnection with basic auth. The test first makes gate traffic: a registration from a
 * deployed unit, one from a unit described as having an unknown sensor, and a survey from a unit
 * that was never added. It then checks that both the watch and the root user see each of these,
 * and that a request without credentials gets 401.
 */
package cyvalio.sensnet.it;

import cyvalio.sensnet.cli.RestAdmin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gate logs over plain HTTP (no client has them): the last packets and the gate's messages,
 * for the watch and root roles.
 */
public class GateLogIT {

    @BeforeClass
    public static void server() throws Exception {
        SensnetServer.start();
    }

    @Test
    public void packetsAndMessagesForWatchAndRoot() throws Exception {
        Units.deploy((short) 630);
        try (RestAdmin admin = Units.admin()) {
            admin.addUnit((short) 631, null, null, null, 0.0, 0.0, true, "unknown sensor", null);
        }
        // Unit 631 exists, so its registration with -D7=99 is expected to give the secretary
        // message checked below for unitId=631.
        Units.register((short) 631, "-D7=99");
        // Unit 639 was never added, so the survey stores nothing, yet it still shows in the log
        // and the messages.
        assertEquals("unknown unit: nothing stored", "0", Units.survey((short) 639, "261217120000", "-D61=1"));
        for (String[] user : new String[][]{{SensnetServer.WATCH_USER, SensnetServer.WATCH_PASSWORD},
                {SensnetServer.ROOT_USER, SensnetServer.ROOT_PASSWORD}}) {
            String log = get("log", user[0] + ':' + user[1]);
            assertTrue(log, log.contains("\"unitId\":630,\"version\":0,\"type\":\"registrationPacket\""));
            assertTrue(log, log.contains("\"unitId\":639,\"version\":0,\"type\":\"surveyorPacket\""));
            String messages = get("messages", user[0] + ':' + user[1]);
            assertTrue(messages, messages.contains("unitId=639") && messages.contains("acquirer shouts"));
            // The same message list is also served as XML when asked for through Accept.
            messages = get("messages", user[0] + ':' + user[1], "application/xml");
            assertTrue(messages, messages.contains("unitId=631") && messages.contains("secretary shouts"));
        }
        assertEquals(401, open("log", null, "application/json").getResponseCode());
    }

    /**
     * Only builds the connection; the request goes out when the response code or body is first
     * read.
     */
    private static HttpURLConnection open(String path, String credentials, String accept) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SensnetServer.ADMIN + "/gate/" + path).openConnection();
        c.setRequestProperty("Accept", accept);
        if (credentials != null) {
            c.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return c;
    }

    private static String get(String path, String credentials) throws Exception {
        return get(path, credentials, "application/json");
    }

    /**
     * Any status other than 200 fails; the loop ends at -1, since read into a non-empty buffer
     * waits for at least one byte or the end of stream.
     */
    private static String get(String path, String credentials, String accept) throws Exception {
        HttpURLConnection c = open(path, credentials, accept);
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
        }
        return body.toString("UTF-8");
    }
}
