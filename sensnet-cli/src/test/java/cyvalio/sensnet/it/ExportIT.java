/*
 * Tests data export for a user holding the analytics role, using the readings that UserFixture
 * stores. One test asks the REST client for the id range, the rows in it, per-unit statistics for
 * one day and a SenML document, then runs UnitsStatistics. Another test shows that a plain user is
 * refused with 403. The last test runs CliExport twice against one state file and shows that the
 * second run prints only the reading added in between.
 */
package cyvalio.sensnet.it;

import cyvalio.sensnet.api.entity.db.LoginSessionNoJpa;
import cyvalio.sensnet.api.entity.export.E;
import cyvalio.sensnet.api.entity.export.ExportBag;
import cyvalio.sensnet.api.entity.export.Range;
import cyvalio.sensnet.api.entity.export.Senml;
import cyvalio.sensnet.api.entity.export.UnitStatisticsValue;
import cyvalio.sensnet.cli.CliExport;
import cyvalio.sensnet.cli.RestClient;
import cyvalio.sensnet.cli.UnitsStatistics;
import cyvalio.sensnet.util.MyMoxyJsonConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.MediaType;

import static cyvalio.sensnet.it.UserFixture.*;
import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Export by measurement id for the analytics role, and the tools CliExport and UnitsStatistics.
 */
public class ExportIT {

    @BeforeClass
    public static void setUp() throws Exception {
        UserFixture.setUp();
    }

    @Test
    public void exportCountRangeStatsAndSenml() throws Exception {
        try (RestClient client = new RestClient(SensnetServer.REST)) {
            LoginSessionNoJpa s = login(client, ANALYST);
            // The range bounds the measurement ids; with min 100 and READINGS 4, for example, to
            // is 111 and the inclusive span holds the twelve ids 100 to 111.
            Range range = client.count(s);
            // the fixture's readings have consecutive ids
            long to = range.getMin() + 3 * READINGS - 1;
            ExportBag bag = client.findRange(s, range.getMin(), to);
            assertEquals(3 * READINGS, bag.getMeasurement().size());
            assertEquals(2, bag.getUnit().size());
            assertEquals(2, bag.getResource().size());
            assertTrue(bag.getMeasurement().toString().contains("idUnit=171, idSensor=71, value=11.0"));

            // The window runs from DAY to DAY plus 86400 seconds, one day, and unit 171 must have
            // twice as many readings as the other unit.
            UnitStatisticsValue[] stats = client.getStatistics(s, DAY, DAY + 86400);
            assertEquals(2, stats.length);
            for (UnitStatisticsValue v : stats) {
                assertEquals(v.getIdUnit() == 171 ? 2 * READINGS : READINGS, v.getCount());
            }

            // A separate JAX-RS client with the MOXy JSON config reads the SenML answer into a
            // Senml object and is closed straight after.
            Client http = ClientBuilder.newClient().register(MyMoxyJsonConfig.class);
            Senml senml = http.target(SensnetServer.REST + "/api/export/senml/" + s.getToken() + "/" + range.getMin() + "/" + to)
                    .request(MediaType.APPLICATION_JSON).get(Senml.class);
            http.close();
            assertEquals(ANALYST, senml.getBn());
            assertEquals(DAY + 12 * 3600, (long) senml.getBt());
            Set<String> names = new HashSet<>();
            for (E e : senml.getE()) {
                names.add(e.getN());
            }
            assertEquals(3 * READINGS, senml.getE().size());
            // The entry names take exactly two distinct values across all entries.
            assertEquals(new HashSet<>(java.util.Arrays.asList("71.701", "72.702")), names);
        }
        String printed = SensnetServer.run(UnitsStatistics::main, "-t", SensnetServer.REST, "-u", ANALYST, "-p", ANALYST + "-pw",
                "-b", "240101", "-e", "240102");
        // Each output line holds a unit id, a comma and that unit's count.
        assertTrue(printed, printed.contains("171," + 2 * READINGS) && printed.contains("172," + READINGS));
    }

    @Test
    public void exportRefusedForPlainUser() {
        try (RestClient client = new RestClient(SensnetServer.REST)) {
            LoginSessionNoJpa s = login(client, USER);
            try {
                client.count(s);
                fail("count answered");
            } catch (ForbiddenException expected) {
            }
            try {
                client.findRange(s, 0, 100);
                fail("export answered");
            } catch (ForbiddenException expected) {
            }
        }
    }

    @Test
    public void cliExportGoesOnWhereItStopped() throws Exception {
        File state = new File("target/it-export.state");
        // Deleting the state file first makes the first run start from the beginning.
        Files.deleteIfExists(state.toPath());
        String[] args = {"-t", SensnetServer.REST, "-u", ANALYST, "-p", ANALYST + "-pw", "-s", state.getPath()};
        String first = SensnetServer.run(CliExport::main, args);
        assertEquals(first, 3 * READINGS, first.split("\\R").length);
        // raw 20 through raw4value with base 1 and scale 0.5, read at 12:00
        assertTrue(first, first.contains(",north unit,thermo,temperature,C,11.000000," + (DAY + 12 * 3600) * 1000 + ",14.4,50.1"));

        // One new reading for unit 172 is stored, so the second run, going on from the saved
        // state, prints only that one line.
        UserFixture.survey("172", "240103120000", "-D71=40");
        String second = SensnetServer.run(CliExport::main, args);
        assertTrue(second, second.matches("\\d+,south unit,thermo,temperature,C,40\\.000000,1704283200000,16\\.6,49\\.2\\R"));
        // The state file then holds one more than the id that the second run printed first.
        assertEquals(Long.parseLong(second.split(",")[0]) + 1,
                Long.parseLong(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8).trim()));
    }
}
