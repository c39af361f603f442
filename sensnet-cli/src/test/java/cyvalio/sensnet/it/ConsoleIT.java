/*
 * Drives Console's main method by feeding it a script on standard input and checks the text it
 * prints. Each script starts with an open line for the admin URL and credentials, so its commands
 * run as that user. Errors are counted as printed lines starting with ERR. The first test creates,
 * links, lists and then removes users, roles, resources, sensors and units, and checks some
 * results again through RestAdmin and a login. The second test checks that a watch user and a
 * wrong password get their commands refused.
 */
package cyvalio.sensnet.it;

import cyvalio.sensnet.cli.Console;
import cyvalio.sensnet.cli.RestAdmin;
import cyvalio.sensnet.cli.RestClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin console fed its commands on standard input, as an operator pipes them in.
 */
public class ConsoleIT {

    @BeforeClass
    public static void server() throws Exception {
        SensnetServer.start();
    }

    private static String console(String user, String password, String... commands) throws Exception {
        String input = "open " + SensnetServer.ADMIN + " " + user + " " + password + "\n" + String.join("\n", commands) + "\n";
        InputStream stdin = System.in;
        // System.in is swapped for the script and restored in finally, so a failing run cannot
        // leave later tests reading the script.
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        try {
            return SensnetServer.run(Console::main);
        } finally {
            System.setIn(stdin);
        }
    }

    private static long errors(String printed) {
        return Arrays.stream(printed.split("\n")).filter(line -> line.startsWith("ERR")).count();
    }

    @Test
    public void manageEverythingFromTheConsole() throws Exception {
        String printed = console(SensnetServer.ROOT_USER, SensnetServer.ROOT_PASSWORD,
                "adduser con.user pw1 \"Console user\"", "chuser con.user pw2", "chuser con.user pw2 pw3",
                "chudes con.user \"Changed text\"", "lsuser con.%",
                "addrole con:role Role", "chrole con:role \"Role text\"", "lsrole con:%",
                "addres 811 temp true C Temperature", "chres 811 temp2 false K Kelvin", "lsres",
                "addsens 811 811 Thermo", "chsens 811 \"Thermo 2\"", "lssens",
                "addunit 811",
                "addunit 812 -serial 0x1F -cfg 0x10 -pin 1234 -gpsx 14.5 -gpsy 50.1 -deploy true -des \"unit two\" -comment c2",
                "chunit 811 -des first -deploy true -gpsx -1.5", "lsunit",
                "unit 811 addrole con:role", "resource 811 addrole con:role", "user con.user addrole con:role",
                "unit 811 lsrole", "resource 811 lsrole", "user con.user lsrole",
                "topo 811 812", "lsunit 811", "topo 811",
                "addunit", "chunit 811 -deploy maybe", "lsunit 811",
                "unit 811 rmrole con:role", "resource 811 rmrole con:role", "user con.user rmrole con:role",
                "unit 811 lsrole", "resource 811 lsrole", "user con.user lsrole", "chsens 811 42", "lssens 42");
        // Exactly two errors are planned: the bare addunit and the deploy value maybe.
        assertEquals(printed, 2, errors(printed));
        assertTrue(printed, printed.contains("Sensor{idSensor=811, description=42, resource=DataResource{idResource=811"));
        assertTrue(printed, printed.contains("ERR: syntax error at line 29, column 8: unexpected end of line"));
        assertTrue(printed, printed.contains("ERR: java.lang.IllegalArgumentException: true or false expected, not maybe"));
        assertTrue(printed, printed.contains("description=Changed text"));
        assertTrue(printed, printed.contains("Role{name=con:role, description=Role text}"));
        assertTrue(printed, printed.contains("DataResource{idResource=811, name=temp2, description=Kelvin, mapLayer=false, units=K}"));
        assertTrue(printed, printed.contains("Sensor{idSensor=811, description=Thermo 2, resource=DataResource{idResource=811"));
        // The hex options 0x1F and 0x10 come back as 31 and 16.
        assertTrue(printed, printed.contains("Unit{idUnit=812, masterUnit=null, serialNum=31, cfgValue=16, description=unit two, pin=1234"));
        assertTrue(printed, printed.contains("toBeDeployed=true, idUnit=812, status=0, connErr=0, gsmErr=0, gpsErr=0, gpsX=14.5, gpsY=50.1"));
        // After topo 811 812, unit 811 shows master 812; the later topo 811 with no second id
        // prints it with masterUnit=null.
        assertTrue(printed, printed.contains("OK. Unit{idUnit=811, masterUnit=812, serialNum=null, cfgValue=null, description=first, pin=null, fwVer=null, status=UnitStatus{toBeDeployed=true"));
        assertTrue(printed, printed.contains("OK. Unit{idUnit=811, masterUnit=null"));
        // listed by lsrole and by the three lsrole after addrole, by none after rmrole
        assertEquals(printed, 5, printed.split("Role\\{name=con:role").length);

        try (RestAdmin admin = new RestAdmin(SensnetServer.ADMIN, SensnetServer.ROOT_USER, SensnetServer.ROOT_PASSWORD);
                RestClient client = new RestClient(SensnetServer.REST)) {
            assertEquals("c2", admin.getUnit((short) 812).getComment());
            assertEquals(-1.5, admin.getUnit((short) 811).getCurrentUnitStatus().getGpsX(), 0);
            // The login works only if the second chuser, naming pw2 and then pw3, changed the
            // password.
            assertNotNull(client.login("con.user", "pw3", "console").getToken());
        }

        printed = console(SensnetServer.ROOT_USER, SensnetServer.ROOT_PASSWORD,
                "rmsens 811", "rmunit 811", "rmunit 812", "rmres 811", "rmrole con:role", "rmuser con.user",
                "lsuser con.%", "lsrole con:%", "lsunit 811");
        // After the open line's OK, each of the six removals prints OK and both lists print
        // nothing because nothing matches. Listing the removed unit 811 ends in HTTP 500.
        assertEquals(printed, "OK. " + SensnetServer.ADMIN + "\nOK\nOK\nOK\nOK\nOK\nOK\n"
                + "ERR: javax.ws.rs.InternalServerErrorException: HTTP 500 Internal Server Error\n", printed);
    }

    @Test
    public void watchUserAndWrongPasswordAreRefused() throws Exception {
        // All three commands must fail, at least one of them with 403.
        String printed = console(SensnetServer.WATCH_USER, SensnetServer.WATCH_PASSWORD, "lsuser", "adduser w.user pw w", "rmrole role:user");
        assertTrue(printed, printed.contains("ERR: javax.ws.rs.ForbiddenException: HTTP 403 Forbidden"));
        assertEquals(printed, 3, errors(printed));
        // With a wrong root password both commands fail, at least one with 401.
        printed = console(SensnetServer.ROOT_USER, "wrong", "lsuser", "adduser w.user pw w");
        assertTrue(printed, printed.contains("ERR: javax.ws.rs.NotAuthorizedException: HTTP 401 Unauthorized"));
        assertEquals(printed, 2, errors(printed));
    }
}
