/*
 * Checks that data queries answer only with what the user's roles grant: resources, sensors and
 * units, date ranges, and raw and collated measurements. Hourly collation per unit has no client
 * method, so it is fetched over plain HTTP. The file also checks the accounting that queries leave
 * behind, as seen by a user, by the superadmin and through the Accounting tool. It further covers
 * the Monitor tool's list of silent units and a vhost looked up by domain. UserFixture.setUp
 * prepares users, units and readings once; DAY counts seconds, and the readings start at noon, ten
 * minutes apart.
 */
package cyvalio.sensnet.it;

import cyvalio.sensnet.api.entity.AccountingRecord;
import cyvalio.sensnet.api.entity.MeasurementCollated;
import cyvalio.sensnet.api.entity.MeasurementCooked;
import cyvalio.sensnet.api.entity.ResourceDateRange;
import cyvalio.sensnet.api.entity.UnitInstance;
import cyvalio.sensnet.api.entity.db.LoginSessionNoJpa;
import cyvalio.sensnet.cli.Accounting;
import cyvalio.sensnet.cli.Monitor;
import cyvalio.sensnet.cli.RestClient;
import cyvalio.sensnet.util.MyMoxyJsonConfig;

import java.util.Arrays;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.MediaType;

import static cyvalio.sensnet.it.UserFixture.*;
import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Data queries by ticket, accounting, and the tools Accounting and Monitor, for users whose roles
 * give them one of the two units and resources.
 */
public class UserDataIT {

    /**
     * Noon of DAY in milliseconds, the time of the first reading: 12 * 3600 adds twelve hours of
     * seconds before multiplying by 1000.
     */
    private static final long NOON = (DAY + 12 * 3600) * 1000;

    @BeforeClass
    public static void setUp() throws Exception {
        UserFixture.setUp();
    }

    /** What the client has no method for, read as plain HTTP. */
    private static <T> T get(LoginSessionNoJpa session, String path, Class<T> type) {
        // A fresh client per call, registered with the MOXy JSON config and closed in finally so
        // no connection stays open.
        Client http = ClientBuilder.newClient().register(MyMoxyJsonConfig.class);
        try {
            return http.target(SensnetServer.REST + "/api/" + session.getToken() + path).request(MediaType.APPLICATION_JSON).get(type);
        } finally {
            http.close();
        }
    }

    @Test
    public void queriesShowOnlyTheUnitsAndResourcesOfTheRoles() {
        try (RestClient client = new RestClient(SensnetServer.REST)) {
            LoginSessionNoJpa s = login(client, USER);
            assertEquals(701, (int) client.getResources(s)[0].getIdResource());
            assertEquals(1, client.getResources(s).length);
            assertEquals(71, (short) client.getSensors(s)[0].getIdSensor());
            assertEquals(1, client.getSensors(s).length);
            UnitInstance[] units = client.getUnits(s);
            assertEquals(Arrays.toString(units), 1, units.length);
            assertEquals(171, units[0].getIdUnit());

            ResourceDateRange[] ranges = client.getResourceDateRange(s);
            assertEquals(1, ranges.length);
            assertEquals(701, ranges[0].getResource());
            assertEquals(NOON, ranges[0].getMin().getTime());
            // The last reading lies (READINGS - 1) × 600000 ms after the first, ten minutes per
            // step.
            assertEquals(NOON + (READINGS - 1) * 600000L, ranges[0].getMax().getTime());
            MeasurementCooked[] last = client.getLastMeasurement(s);
            assertEquals(1, last.length);
            // raw 31 through raw4value with base 1 and scale 0.5
            assertTrue(last[0].toString(), last[0].toString().contains("idUnit=171, idSensor=71, idResource=701, value=16.5"));

            MeasurementCooked[] day = client.getUnitMeasurement(s, 171, 701, DAY, DAY + 86400);
            assertEquals(READINGS, day.length);
            assertTrue(day[0].toString(), day[0].toString().contains("value=11.0"));
            // Resource 702 and unit 172 are not the user's, so they yield empty arrays rather than
            // an error.
            assertEquals(0, client.getUnitMeasurement(s, 171, 702, DAY, DAY + 86400).length);
            assertEquals(0, client.getUnitMeasurement(s, 172, 701, DAY, DAY + 86400).length);
            // The 50 asked for is capped at 10. The first entry is the newest reading, matching
            // the last measurement's 16.5.
            MeasurementCooked[] newest = get(s, "/unit/171/701/50", MeasurementCooked[].class);
            assertEquals("at most 10", 10, newest.length);
            assertTrue(newest[0].toString(), newest[0].toString().contains("value=16.5"));
        }
    }

    @Test
    public void collatedBySlot() {
        try (RestClient client = new RestClient(SensnetServer.REST)) {
            LoginSessionNoJpa s = login(client, USER);
            // A one-second slot holds at most one reading, so there are as many rows as readings.
            assertEquals(READINGS, client.getMeasurementCollated(s, 171, 701, 1, DAY, DAY + 86400).length);
            MeasurementCollated[] half = client.getMeasurementCollated(s, 171, 701, 1800, DAY, DAY + 86400);
            assertEquals(4, half.length);
            // The first half-hour holds three readings, 11.0, then one more, then 12.0. A mean of
            // 11.5 puts the middle reading at 11.5.
            assertTrue(half[0].toString(), half[0].toString().contains("v_min=11.0, v_max=12.0, v_avg=11.5, v_open=11.0, v_close=12.0"));
            // per unit: unit 171 also measures resource 702, which the user's roles do not give
            String hourly = Arrays.toString(get(s, "/unit/171/collated/3600?fromGmt=" + DAY + "&toGmt=" + (DAY + 86400), MeasurementCollated[].class));
            // Six readings fall in the first hour, from 11.0 up to 13.5, with a mean of 12.25.
            // Slots are given in seconds, hence NOON / 1000.
            assertTrue(hourly, hourly.startsWith("[MeasurementCollated{id_resource=701, slot=" + (NOON / 1000) + ", v_min=11.0, v_max=13.5, v_avg=12.25"));
            // Splitting on the marker leaves one more piece than there are matches, so this
            // asserts exactly two hourly rows for resource 701.
            assertEquals(hourly, 2, hourly.split("id_resource=701").length - 1);
            assertFalse(hourly, hourly.contains("id_resource=702"));
            // A 600-second slot over one day and a one-second slot over two days must both be
            // refused with status 500.
            for (long[] refused : new long[][]{{600, 86400}, {1, 2 * 86400}}) {
                try {
                    client.getMeasurementCollated(s, 171, 701, (int) refused[0], DAY, DAY + refused[1]);
                    fail("slot " + refused[0] + " over " + refused[1] + " s answered");
                } catch (WebApplicationException expected) {
                    assertEquals(500, expected.getResponse().getStatus());
                }
            }
        }
    }

    @Test
    public void vhostByDomain() throws Exception {
        Units.sql("INSERT INTO vhost (id_vhost,domain,name,gps_x,gps_y,zoom) VALUES (7,'north.example','North',14.4,50.1,9)");
        try (RestClient client = new RestClient(SensnetServer.REST)) {
            assertTrue(client.getVhost("north.example").toString().startsWith("Vhost{domain=north.example, name=North,"));
        }
    }

    @Test
    public void accountingGivesOwnRecordsAndSuperadminEveryones() throws Exception {
        // now is in seconds, and the ±600 s window covers the records this test causes.
        long now = System.currentTimeMillis() / 1000;
        try (RestClient client = new RestClient(SensnetServer.REST)) {
            LoginSessionNoJpa user = login(client, USER);
            // Made only to leave an accounting record; it returns USER's one unit, hence amount 1
            // below.
            client.getUnits(user);
            AccountingRecord[] own = client.getAccounting(user, now - 600, now + 600);
            assertTrue(own.length > 0);
            for (AccountingRecord r : own) {
                assertEquals(USER, r.username);
            }
            LoginSessionNoJpa sup = login(client, SUPER);
            client.getResources(sup);
            boolean[] seen = new boolean[2];
            for (AccountingRecord r : client.getAccounting(sup, now - 600, now + 600)) {
                seen[0] |= USER.equals(r.username) && "units".equals(r.action) && r.amount == 1;
                seen[1] |= SUPER.equals(r.username) && "resources".equals(r.action);
            }
            assertTrue(Arrays.toString(seen), seen[0] && seen[1]);
        }
        // the tool asks up to the current whole second
        Thread.sleep(1000);
        String printed = SensnetServer.run(Accounting::main, "-t", SensnetServer.REST, "-u", USER, "-p", USER + "-pw");
        assertTrue(printed, printed.contains(" " + USER + " units 1 "));
        // The tool logs in as USER, so SUPER's name must not appear anywhere in its report.
        assertFalse(printed, printed.contains(SUPER));
    }

    @Test
    public void monitorListsUnitsSilentLongerThanTheDelay() throws Exception {
        String late = SensnetServer.run(Monitor::main, "-t", SensnetServer.REST, "-u", SUPER, "-p", SUPER + "-pw", "-d", "0");
        // With -d 0 the output must be exactly one line, for unit 171, with its measurement and
        // registration parts.
        assertTrue(late, late.matches("unit #171 \\[measurement\\] .* \\[registration\\] .*\\R"));
        // With -d 60 nothing is printed.
        assertEquals("", SensnetServer.run(Monitor::main, "-t", SensnetServer.REST, "-u", SUPER, "-p", SUPER + "-pw", "-d", "60"));
    }
}
