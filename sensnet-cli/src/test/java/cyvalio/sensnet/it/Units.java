package cyvalio.sensnet.it;

import cyvalio.sensnet.cli.RegistrationPacket;
import cyvalio.sensnet.cli.RestAdmin;
import cyvalio.sensnet.cli.SurveyorPacket;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import javax.ws.rs.ClientErrorException;

/**
 * Units and users for the gate tests, set up as an admin and a unit do it: a data resource and
 * its sensor once, a unit through the admin API, then the unit's own packets through the tools.
 */
public final class Units {

    public static final int RESOURCE = 61;
    public static final short SENSOR = 61;
    static final String GATE = SensnetServer.REST + "/gate/";
    private static boolean sensorAdded;

    private Units() {
    }

    public static RestAdmin admin() {
        return new RestAdmin(SensnetServer.ADMIN, SensnetServer.ROOT_USER, SensnetServer.ROOT_PASSWORD);
    }

    /**
     * Adds the data resource and sensor the tests measure with, on the first call only.
     */
    public static synchronized void sensor(RestAdmin admin) {
        if (!sensorAdded) {
            admin.addDataResource(RESOURCE, "it6", false, "C", "gate tests");
            admin.addSensor(SENSOR, RESOURCE, "thermometer");
            sensorAdded = true;
        }
    }

    /**
     * Adds a unit to be deployed, visible to the given roles, which then registers and defines
     * the sensor.
     */
    public static void deploy(short unit, String... roles) throws Exception {
        try (RestAdmin admin = admin()) {
            sensor(admin);
            admin.addUnit(unit, BigInteger.valueOf(unit * 1000L + 1), null, null, 0.0, 0.0, true, "unit " + unit, null);
            for (String role : roles) {
                role(admin, role);
                admin.addUnitRole(unit, role);
            }
        }
        register(unit, "-D7=" + SENSOR);
    }

    /**
     * Adds an application user holding the given roles.
     */
    public static void user(String name, String password, String... roles) {
        try (RestAdmin admin = admin()) {
            admin.addUser(name, password, "gate tests");
            for (String role : roles) {
                role(admin, role);
                admin.addUserRole(name, role);
            }
        }
    }

    /**
     * Adds a role unless another test has added it already.
     */
    public static void role(RestAdmin admin, String role) {
        try {
            admin.addRole(role, role);
        } catch (ClientErrorException exists) {
            // 409: there already
        }
    }

    /**
     * Posts a registration packet; options given override the defaults (status 1, no errors).
     * @return what the tool printed
     */
    public static String register(short unit, String... options) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(options));
        args.addAll(Arrays.asList("-w", GATE + "register", "-u", Short.toString(unit), "-i", "1",
                "-t", "261217120000", "-s", "1", "-c", "0", "-n", "0", "-p", "0"));
        return SensnetServer.run(RegistrationPacket::main, args.toArray(new String[0]));
    }

    /**
     * Posts a surveyor packet.
     * @return the last line the tool printed: the stored count
     */
    public static String survey(short unit, String time, String... gauges) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("-w", GATE + "survey", "-u", Short.toString(unit), "-i", "1", "-t", time));
        args.addAll(Arrays.asList(gauges));
        String[] lines = SensnetServer.run(SurveyorPacket::main, args.toArray(new String[0])).split("\\R");
        return lines[lines.length - 1];
    }

    /**
     * Runs a statement on the test database, for what no API does.
     * @return the rows of a query, columns joined by spaces and rows by '|'; else the update count
     */
    public static String sql(String sql, Object... params) throws SQLException {
        try (Connection c = SensnetServer.db(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                s.setObject(i + 1, params[i]);
            }
            if (!s.execute()) {
                return Integer.toString(s.getUpdateCount());
            }
            StringJoiner rows = new StringJoiner("|");
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    StringJoiner row = new StringJoiner(" ");
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.add(rs.getString(i));
                    }
                    rows.add(row.toString());
                }
            }
            return rows.toString();
        }
    }
}
