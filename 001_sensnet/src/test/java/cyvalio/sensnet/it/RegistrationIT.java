package cyvalio.sensnet.it;

import cyvalio.sensnet.cli.RegistrationPacket;

import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Registration through the unit tool: the packet reaches the gate and a configuration comes back.
 */
public class RegistrationIT {

    static final String GATE = SensnetServer.REST + "/gate/";

    @BeforeClass
    public static void server() throws Exception {
        SensnetServer.start();
    }

    @Test
    public void unknownUnitStillGetsConfiguration() throws Exception {
        String printed = SensnetServer.run(RegistrationPacket::main, "-w", GATE + "register",
                "-u", "901", "-i", "77", "-t", "261217120000", "-s", "1", "-c", "0", "-n", "0", "-p", "0");
        assertTrue(printed, printed.contains(" 200 "));
        assertTrue(printed, printed.contains("ConfigurationPacket{version=0, note=67, unitId=901, pin=77"));
    }
}
