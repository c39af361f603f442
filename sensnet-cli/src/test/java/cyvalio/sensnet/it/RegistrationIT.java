/*
 * Drives the unit registration tool against the running server and checks the ConfigurationPacket
 * text it prints, together with the rows it leaves in the database. The admin API first sets up
 * units, topology and firmware. Units.register then posts each packet and returns the tool's
 * output, and Units.sql reads the stored state back. The mail server returned by
 * SensnetServer.start is kept so that mailed can look for the deployment notice.
 */
package cyvalio.sensnet.it;

import com.icegreen.greenmail.util.GreenMail;
import cyvalio.sensnet.cli.RestAdmin;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Registration through the unit tool: the packet reaches the gate and a configuration comes back.
 */
public class RegistrationIT {

    private static GreenMail mail;

    @BeforeClass
    public static void server() throws Exception {
        mail = SensnetServer.start();
    }

    @Test
    public void unknownUnitStillGetsConfiguration() throws Exception {
        // Options go ahead of the defaults that Units.register appends, so "-i 77" wins over its
        // "-i 1" and comes back as pin=77.
        String printed = Units.register((short) 901, "-i", "77", "-D1=3", "-D2=49.5f", "-D3=16.25f");
        assertTrue(printed, printed.contains(" 200 "));
        assertTrue(printed, printed.contains("ConfigurationPacket{version=0, note=67, unitId=901, pin=77"));
        assertEquals("a time of 13 digits is not posted", "", Units.register((short) 901, "-t", "2612171200001"));
    }

    /**
     * A unit set up by the admin is asked for its sensors while to be deployed, defines them once,
     * gets its gauges, slaves and delay back and a reset while its firmware is not the wanted one.
     */
    @Test
    public void deploymentAndConfiguration() throws Exception {
        int fw;
        try (RestAdmin admin = Units.admin()) {
            Units.sensor(admin);
            // Unit 610 is to be deployed. Unit 611 is not, and it carries the value 77 that
            // reappears in its SlaveCfg.
            admin.addUnit((short) 610, BigInteger.valueOf(610001), null, null, 0.0, 0.0, true, "master", null);
            admin.addUnit((short) 611, BigInteger.valueOf(611001), 77, null, 0.0, 0.0, false, "slave", null);
            // Puts 611 under 610, which is why 610's configuration lists 611 as a slave.
            assertTrue(admin.putTopo((short) 611, (short) 610));
            fw = admin.addFirmware("it", "registration", new ByteArrayInputStream(
                    ":0400000001020304F2\n:00000001FF\n".getBytes(StandardCharsets.US_ASCII)));
            // Makes fw the wanted firmware of serial 610001, so reporting fw as -D1 asks for no
            // reset while any other number does.
            assertTrue(admin.activateFirmware(BigInteger.valueOf(610001), fw));
        }
        String slaves = "slave=[SlaveCfg{slaveId=611, value=77, serialUnit=611001}]}";

        // While the unit is to be deployed it gets statusRequest=2 and still receives its slaves.
        assertTrue(Units.register((short) 610, "-D1=" + fw).endsWith("statusRequest=2, delay=0, gauge=[], " + slaves + "\n"));
        assertTrue(mailed("deployed unit #610"));

        Units.sql("UPDATE current_unit_status SET cmd_delay = 30 WHERE id_unit = 610"); // no API sets it
        assertTrue("an unknown sensor is refused, the unit stays to be deployed and gets its configuration",
                Units.register((short) 610, "-D1=" + fw, "-D7=99").endsWith("statusRequest=2, delay=30, gauge=[], " + slaves + "\n"));
        // Reports status 5, errors 1, 2 and 3, a firmware other than the wanted one, a position,
        // the known sensor, and status 4 for slave 611. Defining the sensor ends deployment, as
        // the next query shows, and the firmware mismatch turns the request into 8.
        String printed = Units.register((short) 610, "-s", "5", "-c", "1", "-n", "2", "-p", "3", "-D1=" + (fw + 1),
                "-D2=49.5f", "-D3=16.25f", "-D7=" + Units.SENSOR, "-X611=4");
        assertTrue(printed, printed.endsWith("statusRequest=8, delay=30, gauge=[GaugeCfg{gaugeId=61, value=5}], " + slaves + "\n"));
        assertEquals("f 5 1 2 3 " + (fw + 1), Units.sql("SELECT to_be_deployed, status, conn_err, gsm_err, gps_err, fw_ver"
                + " FROM current_unit_status WHERE id_unit = 610"));
        // The keys 1, 2 and 3 come from the -D1, -D2 and -D3 values.
        assertEquals("1|2|3", Units.sql("SELECT key FROM current_unit_status_param WHERE id_unit = 610 ORDER BY key"));
        assertEquals("49.5 16.25 2026-12-17 12:00:00", Units.sql("SELECT gps_x, gps_y, read_at FROM unit_position WHERE id_unit = 610"));
        assertEquals("4", Units.sql("SELECT status FROM current_network_topology WHERE id_unit = 611"));

        printed = Units.register((short) 610, "-D1=" + fw, "-D7=62");
        assertTrue("sensors are defined only while to be deployed; the wanted firmware needs no reset: " + printed,
                printed.endsWith("statusRequest=0, delay=30, gauge=[GaugeCfg{gaugeId=61, value=5}], " + slaves + "\n"));
        assertTrue("no firmware wanted, no reset", Units.register((short) 611, "-D1=3").contains("statusRequest=0,"));
    }

    private static boolean mailed(String subject) throws Exception {
        // Polls up to 100 times, sleeping 100 ms after each miss, so it gives up after about ten
        // seconds. The sleep sits in the update clause, so it runs only after a scan that found
        // nothing.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            for (MimeMessage m : mail.getReceivedMessages()) {
                if (subject.equals(m.getSubject())
                        && SensnetServer.SUPERADMIN_EMAIL.equals(m.getRecipients(Message.RecipientType.TO)[0].toString())) {
                    return true;
                }
            }
        }
        return false;
    }
}
