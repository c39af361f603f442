/*
 * Exercises login sessions end to end against the running server for a user created once through
 * the root admin API. The user logs in through RestClient by form, is checked and logged out, then
 * does the same through login2. A plain GET whose path carries the name, password and note must
 * also answer 200. A wrong password must fail with a non-200 status.
 */
package cyvalio.sensnet.it;

import cyvalio.sensnet.api.entity.db.LoginSessionNoJpa;
import cyvalio.sensnet.cli.RestAdmin;
import cyvalio.sensnet.cli.RestClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.ws.rs.WebApplicationException;

import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sessions: login by form and by path, check, logout, for a user set up through the admin API.
 */
public class SessionIT {

    @BeforeClass
    public static void server() throws Exception {
        SensnetServer.start();
        // These credentials match the file user that SensnetServer creates in the root group at
        // boot.
        try (RestAdmin admin = new RestAdmin(SensnetServer.ADMIN, SensnetServer.ROOT_USER, SensnetServer.ROOT_PASSWORD)) {
            admin.addUser("session.user", "s3cret", "session test user");
        }
    }

    @Test
    public void loginCheckLogout() {
        try (RestClient client = new RestClient(SensnetServer.REST)) {
            LoginSessionNoJpa session = client.login("session.user", "s3cret", "it");
            assertNotNull(session.getToken());
            assertEquals("session.user", session.getUsername());
            assertEquals(session.getToken(), client.check(session).getToken());
            assertTrue(client.logout(session));
            // A logged-out session no longer counts, so a second logout returns false.
            assertFalse("a second logout is refused", client.logout(session));

            LoginSessionNoJpa byLogin2 = client.login2("session.user", "s3cret", "it2");
            assertNotEquals(session.getToken(), byLogin2.getToken());
            // The note of the login2 session must contain " POST]", which shows the credentials
            // went in a POST form.
            assertTrue("the password goes in the form, not in the path", byLogin2.getNote().contains(" POST]"));
            assertTrue(client.logout(byLogin2));
        }
    }

    @Test
    public void loginByPath() throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(SensnetServer.REST + "/api/login/session.user/s3cret/it3").openConnection();
        assertEquals(200, http.getResponseCode());
        try (Scanner body = new Scanner(http.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole body, which is checked for the XML
            // username element.
            assertTrue(body.useDelimiter("\\A").next().contains("<username>session.user</username>"));
        }
    }

    @Test
    public void wrongPasswordIsRefused() {
        try (RestClient client = new RestClient(SensnetServer.REST)) {
            client.login("session.user", "wrong", "it");
            fail("logged in with a wrong password");
        } catch (WebApplicationException expected) {
            assertNotEquals(200, expected.getResponse().getStatus());
        }
    }
}
