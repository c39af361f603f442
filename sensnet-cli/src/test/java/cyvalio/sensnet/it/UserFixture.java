package cyvalio.sensnet.it;

import cyvalio.sensnet.api.entity.db.LoginSessionNoJpa;
import cyvalio.sensnet.cli.RegistrationPacket;
import cyvalio.sensnet.cli.RestAdmin;
import cyvalio.sensnet.cli.RestClient;
import cyvalio.sensnet.cli.SurveyorPacket;

import java.math.BigInteger;

/**
 * What the user data tests share, set up once per test JVM through the admin API and the unit
 * tools. Role north gives unit 171 and resource 701 (temperature), role south unit 172 and
 * resource 702 (humidity). Unit 171 has sensor 71 (temperature, base 1, scale 0.5) and 72
 * (humidity), unit 172 sensor 71. Both units post READINGS readings, raw 20, 21 ... of sensor 71,
 * every ten minutes from 12:00 UTC of DAY. USER (role:user) holds north, ANALYST (role:analytics)
 * north and south, SUPER (role:superadmin, role:android) north.
 */
final class UserFixture {

    static final String USER = "data.user";
    static final String ANALYST = "data.analyst";
    static final String SUPER = "data.super";
    /** 2024-01-01 00:00 UTC in epoch seconds. */
    static final long DAY = 1704067200L;
    static final int READINGS = 12;
    private static boolean done;

    private UserFixture() {
    }

    static synchronized void setUp() throws Exception {
        SensnetServer.start();
        if (done) {
            return;
        }
        try (RestAdmin admin = new RestAdmin(SensnetServer.ADMIN, SensnetServer.ROOT_USER, SensnetServer.ROOT_PASSWORD)) {
            for (String role : new String[]{"role:user", "role:analytics", "role:superadmin", "role:android", "north", "south"}) {
                if (admin.getRoles(role).length == 0) {
                    admin.addRole(role, role);
                }
            }
            admin.addDataResource(701, "temp", true, "C", "temperature");
            admin.addDataResource(702, "hum", false, "%", "humidity");
            admin.addDataResourceRole(701, "north");
            admin.addDataResourceRole(702, "south");
            admin.addSensor((short) 71, 701, "thermo");
            admin.addSensor((short) 72, 702, "hygro");
            admin.addUnit((short) 171, BigInteger.valueOf(171), 0, 17, 14.4, 50.1, true, "north unit", null);
            admin.addUnit((short) 172, BigInteger.valueOf(172), 0, 17, 16.6, 49.2, true, "south unit", null);
            admin.addUnitRole((short) 171, "north");
            admin.addUnitRole((short) 172, "south");
            user(admin, USER, "role:user", "north");
            user(admin, ANALYST, "role:analytics", "north", "south");
            user(admin, SUPER, "role:superadmin", "role:android", "north");
        }
        for (String unit : new String[]{"171", "172"}) {
            SensnetServer.run(RegistrationPacket::main, "-w", SensnetServer.REST + "/gate/register", "-u", unit, "-i", "17",
                    "-t", "240101110000", "-s", "1", "-c", "0", "-n", "0", "-p", "0", "-D7=71");
        }
        // a registration defines one sensor; the second one and the conversion go in as SQL
        Units.sql("INSERT INTO current_sensor_status (id_unit,id_sensor,value) VALUES (171,72,5)");
        Units.sql("UPDATE current_sensor_status SET base=1, scale=0.5 WHERE id_unit=171 AND id_sensor=71");
        for (int i = 0; i < READINGS; i++) {
            String time = String.format("2401011%d%d000", 2 + i / 6, i % 6);
            survey("171", time, "-D71=" + (20 + i), "-D72=" + (60 + i));
            survey("172", time, "-D71=" + (20 + i));
        }
        Units.sql("REFRESH MATERIALIZED VIEW getdaterange");
        Units.sql("REFRESH MATERIALIZED VIEW getlast");
        done = true;
    }

    private static void user(RestAdmin admin, String name, String... roles) {
        admin.addUser(name, name + "-pw", name);
        for (String role : roles) {
            admin.addUserRole(name, role);
        }
    }

    static String survey(String unit, String time, String... readings) throws Exception {
        String[] args = new String[8 + readings.length];
        System.arraycopy(new String[]{"-w", SensnetServer.REST + "/gate/survey", "-u", unit, "-i", "17", "-t", time}, 0, args, 0, 8);
        System.arraycopy(readings, 0, args, 8, readings.length);
        return SensnetServer.run(SurveyorPacket::main, args);
    }

    static LoginSessionNoJpa login(RestClient client, String name) {
        return client.login(name, name + "-pw", "it");
    }
}
