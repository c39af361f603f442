/*
 * Round-trips the registration, survey and configuration packets through their byte form. Each
 * test builds a packet, writes it with toArray and reads it back through a DataInputStream
 * constructor, then expects an equal object whose toArray gives the same bytes again. VER_2015
 * packets carry a version and a pin; VER_2014 ones do not, so old-format reads give a null version
 * and a pin of 0.
 */
package cyvalio.sensnet.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import static org.junit.Assert.*;
import org.junit.Test;

/**
 * The unit packet protocol: bytes to object to the same bytes, in the old and the new format.
 */
public class PacketProtocolTest {

    /**
     * The packet constructors read from a DataInputStream; this one holds exactly the given bytes,
     * so a read that runs past them meets the end of the stream.
     */
    private static DataInputStream in(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    /**
     * Builds Properties from alternating key and value strings, as the packet constructors take
     * them; an odd count of arguments throws on the missing value.
     */
    private static Properties props(String... kv) {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        return p;
    }

    @Test
    public void registrationFromToolOptionsReadsBackEqual() throws IOException {
        // The unit id 70000 does not fit in 16 bits and is expected back as 4464, that is 70000 -
        // 65536. In the second Properties, key 1 gives the firmware version 42 and key 2 the float
        // 14.5.
        RegistrationPacket sent = new RegistrationPacket(Packet.VER_2015, 70000, 1234, "260102030405",
                200, 1, 2, 3, props("5", "1"), props("1", "42", "2", "14.5f", "3", "50.25f"));
        byte[] bytes = sent.toArray();
        RegistrationPacket read = new RegistrationPacket(in(bytes));
        // Both checks are made: equal objects must also write, byte for byte, what was read.
        assertEquals(sent, read);
        assertArrayEquals(bytes, read.toArray());
        // VER_2015 reads back as version 0.
        assertEquals(Short.valueOf((short) 0), read.getVersion());
        assertEquals(4464, read.getUnitId());
        assertEquals(1234, read.getPin());
        assertEquals(200, read.getStatus());
        assertEquals(Integer.valueOf(42), read.getFwVersion());
        // The slave Properties map key 5 to status 1, so the slave map is keyed by the short 5.
        assertEquals(1, read.getSlaveHashMap().get((short) 5).getStatus());
        for (Param p : read.getParam()) {
            if (p.getKey() == 2) {
                assertEquals(14.5f, p.getFloatValue(), 0f);
            }
        }
        // getFwVersion follows the param with key 1: once setParam replaces the array with one
        // such param of value 7, it reports 7.
        Param fw = new Param();
        fw.setKey((short) 1);
        fw.setValue(7);
        read.setParam(new Param[]{fw});
        assertEquals("params set as JAXB sets them", Integer.valueOf(7), read.getFwVersion());
    }

    @Test
    public void registrationOldFormatHasNoVersionNorPin() throws IOException {
        RegistrationPacket sent = new RegistrationPacket(Packet.VER_2014, 7, 99, "260102030405",
                1, 0, 0, 0, null, null);
        // The pin 99 is not among the 16 bytes, which is why it reads back as 0; the leading 0 and
        // 70 read back as note 70.
        byte[] bytes = sent.toArray();
        // note 'F', unit 7, six time bytes, four status bytes, two empty counts
        assertArrayEquals(new byte[]{0, 70, 0, 7, 26, 1, 2, 3, 4, 5, 1, 0, 0, 0, 0, 0}, bytes);
        RegistrationPacket read = new RegistrationPacket(in(bytes));
        assertNull(read.getVersion());
        assertEquals(0, read.getPin());
        assertEquals(70, read.getNote());
        assertArrayEquals(bytes, read.toArray());
    }

    @Test
    public void surveyWithGpsRoundTrips() throws IOException {
        // Of the four gauge entries, keys 14 and 15 come back as gps_x 14.25 and gps_y 50.5. Only
        // two non-null gauges are counted below, key 3 with value 21 among them.
        SurveyorPacket sent = new SurveyorPacket(Packet.VER_2015, 12, 5, "260102030405",
                props("3", "21", "14", "14.25", "15", "50.5", "-4", "1"));
        assertTrue(sent.hasGps());
        byte[] bytes = sent.toArray();
        SurveyorPacket read = new SurveyorPacket(in(bytes));
        assertEquals(sent, read);
        assertEquals(Float.valueOf(14.25f), read.getGps_x());
        assertEquals(Float.valueOf(50.5f), read.getGps_y());
        assertArrayEquals(bytes, read.toArray());
        // The gauge array can hold null slots, so only non-null entries are counted.
        int gauges = 0;
        for (Gauge g : read.getGauge()) {
            if (g != null) {
                ++gauges;
                if (g.getGaugeId() == 3) {
                    assertEquals(21f, g.getFloatValue(), 0f);
                }
            }
        }
        assertEquals(2, gauges);
    }

    @Test
    public void surveyWithoutGpsInOldFormat() throws IOException {
        SurveyorPacket sent = new SurveyorPacket(Packet.VER_2014, 12, 0, "260102030405", props("3", "21"));
        byte[] bytes = sent.toArray();
        // 17 bytes for one gauge with no version and no GPS.
        assertEquals(2 + 2 + 6 + 1 + 6, bytes.length);
        SurveyorPacket read = new SurveyorPacket(in(bytes));
        assertFalse(read.hasGps());
        assertNull(read.getVersion());
        assertEquals(sent, read);
        assertArrayEquals(bytes, read.toArray());
    }

    @Test
    public void truncatedSurveyGivesEof() throws IOException {
        // Cutting off the last 3 bytes must end in EOFException rather than a partial packet. Its
        // message starts with the packet name and a brace.
        byte[] bytes = new SurveyorPacket(Packet.VER_2015, 12, 5, "260102030405", props("3", "21")).toArray();
        try {
            new SurveyorPacket(in(Arrays.copyOf(bytes, bytes.length - 3)));
            fail("truncated packet read");
        } catch (EOFException ex) {
            assertTrue(ex.getMessage().startsWith("SurveyorPacket{"));
        }
    }

    @Test
    public void configurationInBothFormats() throws IOException {
        ArrayList<GaugeCfg> gauges = new ArrayList<>(Arrays.asList(new GaugeCfg((short) 3, 5)));
        ArrayList<SlaveCfg> slaves = new ArrayList<>(Arrays.asList(new SlaveCfg((short) 9, 1, 123456)));
        ConfigurationPacket sent = new ConfigurationPacket(Packet.VER_2015, (short) 12, 5, 60, 0, gauges, slaves);
        sent.addParameterToStatusRequest(ConfigurationPacket.Parameter.EXEC_RESET);
        sent.addParameterToStatusRequest(ConfigurationPacket.Parameter.GET_INFO);
        byte[] bytes = sent.toArray();
        // 24 bytes in the new format with one gauge and one slave, against 11 in the old format
        // below.
        assertEquals(17 + 7, bytes.length);
        ConfigurationPacket read = new ConfigurationPacket(in(bytes));
        assertEquals(sent, read);
        // EXEC_RESET and GET_INFO, added one after the other, read back combined into the single
        // value 10.
        assertEquals(10, read.getStatusRequest());
        assertArrayEquals(bytes, read.toArray());

        // The old format is built with an empty slave list. It has no version and no pin, so these
        // read back as null and 0.
        ConfigurationPacket old = new ConfigurationPacket(Packet.VER_2014, (short) 12, 5, 60, 0, gauges, new ArrayList<>());
        bytes = old.toArray();
        assertEquals(11, bytes.length);
        read = new ConfigurationPacket(in(bytes));
        assertNull(read.getVersion());
        assertEquals(0, read.getPin());
        assertArrayEquals(bytes, read.toArray());
    }
}
