/*
 * Checks that a new measurement reaches a user's date ranges and last measurements only after
 * RefreshMaterializedView1.refreshView has run on the test database. The test starts the shared
 * server, creates a user and unit 650 that share one role, and gives that role the resource. It
 * then posts one reading and queries through the REST client with the user's session twice: once
 * before the refresh, expecting nothing, and once after it, expecting exactly that reading.
 */
package cyvalio.sensnet.process;

import cyvalio.sensnet.api.entity.MeasurementCooked;
import cyvalio.sensnet.api.entity.ResourceDateRange;
import cyvalio.sensnet.api.entity.db.LoginSessionNoJpa;
import cyvalio.sensnet.cli.RestAdmin;
import cyvalio.sensnet.cli.RestClient;
import cyvalio.sensnet.it.SensnetServer;
import cyvalio.sensnet.it.Units;
import cyvalio.sensnet.util.Conversion;

import org.postgresql.ds.PGSimpleDataSource;

import static org.junit.Assert.*;
import org.junit.Test;

/**
 * The timer's refresh of the materialized views, run on the test database: a user's intervals
 * and last measurements show new measurements only after it.
 */
public class RefreshViewIT {

    @Test
    public void refreshShowsNewMeasurements() throws Exception {
        SensnetServer.start();
        Units.user("view.user", "v1ew", "role:user", "it6:view");
        Units.deploy((short) 650, "it6:view");
        try (RestAdmin admin = Units.admin()) {
            assertTrue(admin.addDataResourceRole(Units.RESOURCE, "it6:view"));
        }
        // The same time string is converted below, so the expected range bounds follow this survey
        // time and not a separate constant.
        assertEquals("1", Units.survey((short) 650, "261217130000", "-D61=21"));
        try (RestClient client = new RestClient(SensnetServer.REST)) {
            LoginSessionNoJpa session = client.login("view.user", "v1ew", "it");
            // Zero here shows that the stored reading is not yet visible to the range query before
            // the refresh.
            assertEquals(0, count(client.getResourceDateRange(session)));

            // Connects as postgres to the database the server uses, so the refresh acts on the
            // same views that the REST calls read.
            PGSimpleDataSource db = new PGSimpleDataSource();
            db.setURL(SensnetServer.DB_URL);
            db.setUser("postgres");
            RefreshMaterializedView1.refreshView(db);

            // getTime() gives milliseconds, so the converted time is compared as milliseconds; min
            // and max both equal it because the range holds one reading.
            long readAt = Conversion.yymmddhhMMss2utc("261217130000");
            ResourceDateRange[] ranges = client.getResourceDateRange(session);
            assertEquals(1, count(ranges));
            assertEquals(Units.RESOURCE, ranges[0].getResource());
            assertEquals(readAt, ranges[0].getMin().getTime());
            assertEquals(readAt, ranges[0].getMax().getTime());
            MeasurementCooked[] last = client.getLastMeasurement(session);
            assertEquals(1, count(last));
            // The text check pins unit, sensor, resource and value at once, and the message shows
            // the actual text on failure.
            assertTrue(last[0].toString(), last[0].toString().contains("idUnit=650, idSensor=61, idResource=61, value=21.0"));
        }
    }

    /** MOXy reads an empty JSON array as null. */
    private static int count(Object[] array) {
        return array == null ? 0 : array.length;
    }
}
