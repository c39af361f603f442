package cyvalio.sensnet.cli.ws;

import cyvalio.sensnet.core.Packet;
import cyvalio.sensnet.core.SurveyorPacket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Properties;

import static org.junit.Assert.*;
import org.junit.Test;

/**
 * The Sniffer's rules on a packet as the websocket delivers it.
 */
public class SnifferFilterTest {

    /**
     * Read from the wire, a packet with a position holds null gauge slots where the GPS entries
     * were; rules skip them, match by unit, gauge and range, and a matching "last" rule stops.
     */
    @Test
    public void rulesOnPacketWithPosition() throws Exception {
        Properties gauges = new Properties();
        gauges.put("61", "25");
        gauges.put("14", "49.5");
        gauges.put("15", "16.25");
        SurveyorPacket sp = new SurveyorPacket(new DataInputStream(new ByteArrayInputStream(
                new SurveyorPacket(Packet.VER_2015, 640, 1, "261217120000", gauges).toArray())));
        Sniffer.Mask mask = new Sniffer.Mask();
        assertFalse(new Sniffer.Filter(640, 61, null, 20f, 30f, null, null, 1, 2, false).consume(null, sp, mask));
        assertFalse(new Sniffer.Filter(null, 61, null, 26f, null, null, null, 8, 0, true).consume(null, sp, mask));
        assertFalse(new Sniffer.Filter(641, null, null, null, null, null, null, 16, 0, true).consume(null, sp, mask));
        assertTrue(new Sniffer.Filter(null, null, null, null, null, null, null, 4, 0, true).consume(null, sp, mask));
        assertEquals(5, mask.set);
        assertEquals(2, mask.unset);
    }
}
