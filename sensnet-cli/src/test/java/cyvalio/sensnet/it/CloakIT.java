/*
 * Checks the cloak REST API against three kinds of caller, where every path carries a login token
 * as its ticket. The class setup makes the roles, users and units the tests need, adding each role
 * or user only when the root lookup finds none. It then logs the three users in once and keeps
 * their tokens in static fields that all tests read. Calls go either through the raw JAX-RS target
 * CLOAK, checked by status or body, or through RestClient with a session built from a bare token.
 * The shared client and HTTP connection are closed after the last test.
 */
package cyvalio.sensnet.it;

import cyvalio.sensnet.api.entity.db.LoginSessionNoJpa;
import cyvalio.sensnet.cli.RestAdmin;
import cyvalio.sensnet.cli.RestClient;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import static cyvalio.sensnet.it.AdminApiIT.form;
import static cyvalio.sensnet.it.AdminApiIT.get;
import static cyvalio.sensnet.it.AdminApiIT.put;
import static org.junit.Assert.*;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cloak API: management by ticket for application superadmins and admins, as AccessControl decides.
 */
public class CloakIT {

    static final Client HTTP = ClientBuilder.newClient();
    /**
     * All cloak paths hang off this one target; each test appends service, ticket and arguments.
     */
    static final WebTarget CLOAK = HTTP.target(SensnetServer.REST).path("api/cloak");
    static RestClient client;
    static String superadmin, admin, user;

    @BeforeClass
    public static void server() throws Exception {
        SensnetServer.start();
        try (RestAdmin root = new RestAdmin(SensnetServer.ADMIN, SensnetServer.ROOT_USER, SensnetServer.ROOT_PASSWORD)) {
            for (String role : new String[]{"role:superadmin", "role:admin", "role:user", "cloak:group", "cloak:other"}) {
                if (root.getRoles(role).length == 0) {
                    root.addRole(role, role);
                }
            }
            // cloak.admin appears twice, so it ends up holding both role:admin and cloak:group;
            // addUserRole must accept every pair.
            String[][] users = {{"cloak.super", "role:superadmin"}, {"cloak.admin", "role:admin"}, {"cloak.admin", "cloak:group"},
                {"cloak.user", "role:user"}};
            for (String[] u : users) {
                if (root.getUsers(u[0]).length == 0) {
                    root.addUser(u[0], "pw", u[0]);
                }
                assertTrue(root.addUserRole(u[0], u[1]));
            }
            // Unit 821 gets cloak:group below and 823 gets no role, so cloak.admin, which holds
            // cloak:group, sees only 821; adminWithinItsRoles depends on this split.
            root.addUnit((short) 821, null, null, null, null, null, null, "seen by cloak.admin", null);
            root.addUnit((short) 823, null, null, null, null, null, null, "not seen by cloak.admin", null);
            assertTrue(root.addUnitRole((short) 821, "cloak:group"));
        }
        client = new RestClient(SensnetServer.REST);
        // Each token becomes the ticket segment of cloak paths, so these logins must come after
        // the users and roles above exist.
        superadmin = client.login("cloak.super", "pw", "cloak").getToken();
        admin = client.login("cloak.admin", "pw", "cloak").getToken();
        user = client.login("cloak.user", "pw", "cloak").getToken();
    }

    @AfterClass
    public static void close() {
        client.close();
        HTTP.close();
    }

    /**
     * Sends name/value pairs as a form body and returns only the status, so a refused call comes
     * back as a code rather than an exception.
     */
    private static int post(String path, String... nameValues) {
        return CLOAK.path(path).request().post(form(nameValues)).getStatus();
    }

    /**
     * A session holding just the token is enough for the RestClient calls in these tests.
     */
    private static LoginSessionNoJpa session(String token) {
        LoginSessionNoJpa session = new LoginSessionNoJpa();
        session.setToken(token);
        return session;
    }

    @Test
    public void superadminManagesByTicket() throws Exception {
        // The trailing slash lets each path read service/ticket/argument.
        String t = superadmin + "/";
        assertEquals(200, post("role/" + t, "name", "cloak:new", "description", "new"));
        assertEquals(200, put(CLOAK.path("role/" + t + "cloak:new/description"), "description", "changed"));
        assertTrue(get(CLOAK.path("role/" + t).queryParam("filter", "cloak:new")).contains("changed"));
        assertEquals(200, post("resource/" + t, "id_resource", "821", "name", "hum", "map_layer", "true", "units", "%", "description", "Humidity"));
        assertEquals(200, post("resource/" + t + "821/role", "role", "cloak:new"));
        assertEquals(200, post("sensor/" + t, "id_sensor", "821", "id_resource", "821", "description", "Hygro"));
        assertEquals(200, put(CLOAK.path("sensor/" + t + "821/description"), "description", "Hygro 2"));
        assertTrue(get(CLOAK.path("sensor/" + t).queryParam("filter", "Hygro%")).contains("Hygro 2"));
        assertEquals(200, post("unit/" + t, "id_unit", "822"));
        assertEquals(200, put(CLOAK.path("unit/" + t + "822"), "description", "cloaked"));
        assertEquals(200, post("unit/" + t + "822/role", "role", "cloak:new"));
        // Adding the same role to the unit a second time still succeeds, and the body reports that
        // nothing was added; asking for String.class would throw on an error status.
        assertEquals("add=false", CLOAK.path("unit/" + t + "822/role").request().post(form("role", "cloak:new"), String.class));
        assertEquals(200, put(CLOAK.path("topology/" + t + "822"), "id_master", "821"));
        assertTrue(get(CLOAK.path("unit/" + t + "822")).contains("\"description\":\"cloaked\",\"idUnit\":822,\"master\":821"));
        assertEquals(200, post("user/" + t, "username", "cloak.new", "password", "pw", "description", "d"));
        assertEquals(200, put(CLOAK.path("user/" + t + "cloak.new/description"), "description", "changed"));
        assertEquals(200, post("user/" + t + "cloak.new/role", "role", "cloak:new"));
        assertEquals("cloak:new", client.getUserRoles(session(superadmin), "cloak.new")[0].getName());
        assertEquals(200, post("config/" + t, "key", "anonymous.cloak", "value", "v"));
        assertEquals(200, put(CLOAK.path("config/" + t + "anonymous.cloak/value"), "value", "w"));
        // The value is read back with the anonymous segment in place of a ticket, and it must be
        // the updated w.
        assertEquals("[{\"key\":\"anonymous.cloak\",\"value\":\"w\"}]", get(CLOAK.path("config/anonymous/anonymous.cloak")));

        // The status is compared whole here, while adminWithinItsRoles tests only bit 0x100.
        assertEquals(0x200, client.updateUnitStatus(session(superadmin), (short) 822, 3, 1).getStatus());
        assertEquals(0x200, client.getUnitStatus(session(superadmin), (short) 822).getStatus());

        // Deletes run dependents first: the topology link, the unit's role link and the unit, then
        // the sensor before its resource, and role links before the user and the role themselves.
        for (String path : new String[]{"topology/" + t + "822", "unit/" + t + "822/role/cloak:new", "unit/" + t + "822",
            "sensor/" + t + "821", "resource/" + t + "821/role/cloak:new", "resource/" + t + "821",
            "user/" + t + "cloak.new/role/cloak:new", "user/" + t + "cloak.new", "role/" + t + "cloak:new", "config/" + t + "anonymous.cloak"}) {
            assertEquals(path, 200, CLOAK.path(path).request().delete().getStatus());
            // A second delete of the same role link still answers 200, with a body saying nothing
            // was removed.
            if (path.contains("/role/")) {
                assertEquals(path, "remove=false", CLOAK.path(path).request().delete(String.class));
            }
        }
        // The ticket is the last segment here, without a trailing slash, and the filter cloaked
        // must match nothing once unit 822 is gone.
        assertEquals("[]", get(CLOAK.path("unit/" + superadmin).queryParam("filter", "cloaked")));
        assertEquals("roles of a unit that is gone", 404, CLOAK.path("unit/" + t + "822/role").request().get().getStatus());
        // The two gone cases answer differently: a missing unit gives 404, a missing user 401.
        assertEquals("roles of a user that is gone", 401, CLOAK.path("user/" + t + "cloak.new/role").request().get().getStatus());
    }

    @Test
    public void adminWithinItsRoles() throws Exception {
        String t = admin + "/";
        String units = get(CLOAK.path("unit/" + t));
        // The list proves the role split from setup: 821 is present and 823 is absent.
        assertTrue(units, units.contains("\"idUnit\":821") && !units.contains("\"idUnit\":823"));
        // Only bit 0x100 of the returned status is checked, both after the update and on the read.
        assertEquals(0x100, client.updateUnitStatus(session(admin), (short) 821, 1, 0).getStatus() & 0x100);
        assertEquals(0x100, client.getUnitStatus(session(admin), (short) 821).getStatus() & 0x100);
        // An admin may hand out cloak:group, which it holds itself, but gets 403 for cloak:other,
        // which it lacks.
        assertEquals(200, post("user/" + t + "cloak.user/role", "role", "cloak:group"));
        assertEquals(403, post("user/" + t + "cloak.user/role", "role", "cloak:other"));
        // An admin may read config but not write it; adding units and removing topology links are
        // refused too.
        assertEquals(200, CLOAK.path("config/" + t).request().get().getStatus());
        assertEquals(403, post("config/" + t, "key", "cloak.k", "value", "v"));
        assertEquals(403, post("unit/" + t, "id_unit", "824"));
        assertEquals(403, CLOAK.path("topology/" + t + "821").request().delete().getStatus());
    }

    @Test
    public void plainUserAndBadTicketAreRefused() {
        String[] tickets = {user, "no-such-ticket"};
        for (String ticket : tickets) {
            // Reference comparison works because ticket comes from the same array that holds the
            // user field's string. A known user without admin roles gets 403, an unknown ticket
            // 410.
            int expected = ticket == user ? 403 : 410;
            for (String service : new String[]{"config", "resource", "role", "sensor", "unit", "user"}) {
                assertEquals(service, expected, CLOAK.path(service + "/" + ticket).request().get().getStatus());
            }
            assertEquals(expected, post("unit/" + ticket + "/821/role", "role", "cloak:group"));
            // The RestClient calls throw ClientErrorException instead of returning a status, so
            // the expected code is read from the exception's response. The AssertionError from
            // fail is not an exception this catch takes.
            try {
                client.getUnitStatus(session(ticket), (short) 821);
                fail("status read with " + ticket);
            } catch (ClientErrorException expectedError) {
                assertEquals(expected, expectedError.getResponse().getStatus());
            }
            try {
                client.updateUnitStatus(session(ticket), (short) 821, 1, 0);
                fail("status changed with " + ticket);
            } catch (ClientErrorException expectedError) {
                assertEquals(expected, expectedError.getResponse().getStatus());
            }
        }
    }
}
