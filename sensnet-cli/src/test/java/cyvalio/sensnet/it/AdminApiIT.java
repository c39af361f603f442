/*
 * Integration tests of the admin REST API under HTTP BASIC, run against a server that
 * SensnetServer.start brings up with a GreenMail instance catching outgoing mail. Small helpers
 * build an optionally authenticated target, a form body from name/value pairs, a JSON GET
 * returning the body and a PUT returning only the status. The tests cover config entries, renaming
 * a user, password reset through a mailed token, unknown units, resources and users, and refusal
 * of anonymous and watch callers.
 */
package cyvalio.sensnet.it;

import com.icegreen.greenmail.util.GreenMail;

import cyvalio.sensnet.cli.RestAdmin;
import cyvalio.sensnet.cli.RestClient;

import java.sql.Timestamp;

import javax.mail.internet.MimeMessage;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import static org.junit.Assert.*;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin API (HTTP BASIC) where the console does not reach: config, username, password reset by mail.
 */
public class AdminApiIT {

    static final String RESET_URL = "https://sensnet.example/reset/";
    /**
     * Set from what SensnetServer.start returns and read by regenerate.
     */
    static GreenMail mail;
    /**
     * One client serves every test and is closed after the class.
     */
    static Client http = ClientBuilder.newClient();

    @BeforeClass
    public static void server() throws Exception {
        mail = SensnetServer.start();
    }

    @AfterClass
    public static void close() {
        http.close();
    }

    static WebTarget admin(String user, String password) {
        // Each call makes a new target from the shared client, so the BASIC credentials registered
        // on it do not reach other targets.
        WebTarget target = http.target(SensnetServer.ADMIN);
        return user == null ? target : target.register(HttpAuthenticationFeature.basic(user, password));
    }

    static Entity<Form> form(String... nameValues) {
        Form form = new Form();
        // Arguments are read in pairs, e.g. ("key", "k", "value", "v") becomes key=k and value=v;
        // an odd count runs past the end of the array.
        for (int i = 0; i < nameValues.length; i += 2) {
            form.param(nameValues[i], nameValues[i + 1]);
        }
        return Entity.form(form);
    }

    static String get(WebTarget target) {
        // get(String.class) throws on a non-success status, so this helper suits only calls
        // expected to succeed.
        return target.request(MediaType.APPLICATION_JSON).get(String.class);
    }

    static int put(WebTarget target, String... nameValues) {
        // Returns the status rather than throwing, for tests that expect refusals.
        return target.request().put(form(nameValues)).getStatus();
    }

    @Test
    public void configAndUsername() throws Exception {
        WebTarget root = admin(SensnetServer.ROOT_USER, SensnetServer.ROOT_PASSWORD);
        WebTarget config = root.path("config");
        assertEquals(200, config.request().post(form("key", "anonymous.api.motd", "value", "hello")).getStatus());
        assertEquals(200, config.request().post(form("key", "api.secret", "value", "s1")).getStatus());
        // Posting a key that already exists answers 409, while a PUT on its value changes it.
        assertEquals(409, config.request().post(form("key", "api.secret", "value", "s0")).getStatus());
        assertEquals(200, put(config.path("api.secret/value"), "value", "s2"));
        // The percent sign works as a wildcard here: "api.%" returns api.secret but not
        // anonymous.api.motd.
        assertEquals("[{\"key\":\"api.secret\",\"value\":\"s2\"}]", get(config.queryParam("filter", "api.%")));
        assertEquals("[{\"key\":\"anonymous.api.motd\",\"value\":\"hello\"}]", get(config.path("anonymous/anonymous.api")));
        // Under the anonymous path, the prefix "api." returns nothing even though api.secret
        // exists and begins with it.
        assertEquals("[]", get(config.path("anonymous/api.")));
        // Delete answers with the count of removed entries, "1" here.
        assertEquals("1", config.path("api.secret").request(MediaType.APPLICATION_JSON).delete(String.class));
        assertEquals("1", config.path("anonymous.api.motd").request().delete(String.class));
        assertEquals("[]", get(config.queryParam("filter", "%api.%")));

        try (RestAdmin admin = new RestAdmin(SensnetServer.ADMIN, SensnetServer.ROOT_USER, SensnetServer.ROOT_PASSWORD)) {
            admin.addUser("api.old", "pw", "renamed");
            // The old name no longer finds the user, but the description follows the renamed row.
            assertEquals(200, put(root.path("user/api.old/username"), "newusername", "api.new"));
            assertEquals(0, admin.getUsers("api.old").length);
            assertEquals("renamed", admin.getUsers("api.new")[0].getDescription());
        }
    }

    @Test
    public void passwordResetByMail() throws Exception {
        String user = "reset.user@example.com";
        WebTarget root = admin(SensnetServer.ROOT_USER, SensnetServer.ROOT_PASSWORD).path("user");
        try (RestAdmin admin = new RestAdmin(SensnetServer.ADMIN, SensnetServer.ROOT_USER, SensnetServer.ROOT_PASSWORD);
                RestClient client = new RestClient(SensnetServer.REST)) {
            admin.addUser(user, "old", "reset by mail");

            String token = regenerate(root, user);
            assertEquals(200, put(root.path("commit/" + token), "password", "new"));
            // A token works once, so the second commit with it answers 410.
            assertEquals(410, put(root.path("commit/" + token), "password", "again"));
            assertEquals(user, client.login(user, "new", "reset").getUsername());
        }
        // a user the server has not cached yet, whose token was sent 61 minutes ago
        Units.sql("INSERT INTO user_table (username, password, login_token, login_token_created) VALUES (?, 'none', ?, ?)",
                "late.user@example.com", "late-token", new Timestamp(System.currentTimeMillis() - 61 * 60 * 1000));
        // An expired token answers 410 and an unknown one 401.
        assertEquals(410, put(root.path("commit/late-token"), "password", "late"));
        assertEquals(401, put(root.path("commit/unknown-token"), "password", "x"));
    }

    /**
     * Asks for a new password and reads the token from the link in the mail to the user.
     */
    private static String regenerate(WebTarget users, String user) throws Exception {
        assertEquals(200, put(users.path(user + "/regenerate"), "url", RESET_URL));
        // The mail is polled every 100 ms for up to ten seconds, and exactly one message must
        // arrive.
        long until = System.currentTimeMillis() + 10000;
        MimeMessage[] received;
        while ((received = mail.getReceivedMessagesForDomain(user)).length == 0 && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        assertEquals(1, received.length);
        String body = received[0].getContent().toString();
        // The token is everything after the reset URL to the end of the body, trimmed.
        return body.substring(body.indexOf(RESET_URL) + RESET_URL.length()).trim();
    }

    /**
     * For a role that exists, an unknown unit or resource answers 404 and an unknown user 401; a
     * unit without a status row gets one when its position is set.
     */
    @Test
    public void unknownUnitResourceAndUser() throws Exception {
        WebTarget root = admin(SensnetServer.ROOT_USER, SensnetServer.ROOT_PASSWORD);
        try (RestAdmin admin = Units.admin()) {
            Units.role(admin, "it:known");
            // Unit 660 exists from here, so the later status-row check has a real unit to update.
            admin.addUnit((short) 660, null, null, null, null, null, null, "no status row", null);
        }
        for (String owner : new String[]{"unit/999", "resource/999", "user/nobody"}) {
            // Unknown users answer 401, unknown units and resources 404, for get, add and remove
            // of a role alike.
            int expected = owner.startsWith("user") ? 401 : 404;
            assertEquals(owner, expected, root.path(owner + "/role").request().get().getStatus());
            assertEquals(owner, expected, root.path(owner + "/role").request().post(form("role", "it:known")).getStatus());
            assertEquals(owner, expected, root.path(owner + "/role/it:known").request().delete().getStatus());
        }
        // Uploading a patch to an unknown unit also answers 404.
        FormDataMultiPart patch = new FormDataMultiPart().field("file", FirmwareIT.PATCH);
        assertEquals(404, root.register(MultiPartFeature.class).path("unit/999/patch").request()
                .put(Entity.entity(patch, patch.getMediaType())).getStatus());

        // With its status row deleted, the unit gets a new one from the position update, holding
        // gps_x 14.5 and to_be_deployed as "f".
        Units.sql("DELETE FROM current_unit_status WHERE id_unit = 660");
        assertEquals(200, put(root.path("unit/660"), "gps_x", "14.5"));
        assertEquals("14.5 f", Units.sql("SELECT gps_x, to_be_deployed FROM current_unit_status WHERE id_unit = 660"));
    }

    @Test
    public void refusedWithoutCredentialsAndForWatch() {
        WebTarget[] callers = {admin(null, null), admin(SensnetServer.WATCH_USER, SensnetServer.WATCH_PASSWORD)};
        for (WebTarget caller : callers) {
            // The first caller sends no credentials and gets 401; the watch user is authenticated
            // but gets 403, on every admin endpoint including the token commit.
            int expected = caller == callers[0] ? 401 : 403;
            assertEquals(expected, caller.path("config").request().get().getStatus());
            assertEquals(expected, caller.path("config").request().post(form("key", "k", "value", "v")).getStatus());
            assertEquals(expected, put(caller.path("config/k/value"), "value", "v"));
            assertEquals(expected, caller.path("config/k").request().delete().getStatus());
            assertEquals(expected, put(caller.path("user/" + SensnetServer.ROOT_USER + "/username"), "newusername", "x"));
            assertEquals(expected, put(caller.path("user/x@example.com/regenerate"), "url", RESET_URL));
            assertEquals(expected, put(caller.path("user/commit/x"), "password", "x"));
        }
    }
}
