/*
 * Tests firmware handling end to end against a started server. The setup writes the hex firmware,
 * the patch and a copy with a damaged checksum into a temporary folder, and every test reads these
 * paths. Uploads go through FirmwareUpload with either the admin REST target or a direct jdbc
 * target, and the results are checked in the database through Units.sql. The unit tests each
 * upload their own firmware through RestAdmin and create their own units. They then read the
 * firmware back whole, in chunks or through UnitFirmware, comparing it with PATCHED and with CRCs
 * computed here.
 */
package cyvalio.sensnet.it;

import cyvalio.sensnet.cli.FirmwareUpload;
import cyvalio.sensnet.cli.RegistrationPacket;
import cyvalio.sensnet.cli.RestAdmin;
import cyvalio.sensnet.cli.UnitFirmware;
import cyvalio.sensnet.util.CrcCcitt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.ws.rs.WebApplicationException;

import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Firmware: upload by both tools' targets, a unit's firmware and patch through UnitFirmware in
 * REST and jdbc: mode, and the patched download in chunks with its CRCs.
 */
public class FirmwareIT {

    /** 0x00..0x1F at 0x0000 and DE AD BE EF at 0x10000. */
    static final String FIRMWARE = ":10000000000102030405060708090A0B0C0D0E0F78\r\n"
            + ":10001000101112131415161718191A1B1C1D1E1F68\r\n"
            + ":020000040001F9\r\n:04000000DEADBEEFC4\r\n:00000001FF\r\n";
    /** AA BB over 0x04-0x05. */
    static final String PATCH = ":02000400AABB95\r\n:00000001FF\r\n";
    /** The firmware with the patch laid over it, as a unit downloads it. */
    static final String PATCHED = ":1000000000010203AABB060708090A0B0C0D0E0F1C\r\n" + FIRMWARE.substring(45);
    static final String ADMIN = SensnetServer.ADMIN;
    /**
     * The two target argument sets differ in where -t points: the REST admin service here, the
     * database URL below.
     */
    static final String[] REST_TARGET = {"-t", ADMIN, "-u", SensnetServer.ROOT_USER, "-p", SensnetServer.ROOT_PASSWORD};
    static final String[] JDBC_TARGET = {"-t", SensnetServer.DB_URL, "-u", "postgres", "-p", ""};

    /**
     * These queries let the tests check stored rows without going through the tools.
     */
    static final String FIRMWARE_ROW = "SELECT developer || '/' || description FROM firmware WHERE id = ?";
    static final String FIRMWARE_DATA = "SELECT data FROM firmware WHERE id = ?";
    static final String FIRMWARE_COUNT = "SELECT count(*) FROM firmware";
    static final String UNIT_FIRMWARE = "SELECT fw_ver FROM current_unit_catalogue WHERE serial_num = ?";

    /**
     * The folder is created before the whole class and removed after it, so the files written in
     * server() serve all tests.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    static String firmware;
    static String patch;
    static String malformed;

    @BeforeClass
    public static void server() throws Exception {
        SensnetServer.start();
        firmware = write("firmware.hex", FIRMWARE);
        patch = write("patch.hex", PATCH);
        // Only the first record ends in 0F78, so this changes its last two characters and that
        // line no longer matches its checksum.
        malformed = write("malformed.hex", FIRMWARE.replace("0F78", "0F77"));
    }

    @Test
    public void uploadByRestAndJdbcMalformedRefused() throws Exception {
        String printed = SensnetServer.run(FirmwareUpload::main, with(REST_TARGET, "-n", "it dev", "-d", "by rest", "-f", firmware));
        assertTrue(printed, printed.startsWith("OK. ID="));
        // The REST tool prints OK. ID= before the id, and those seven characters are skipped.
        int restId = Integer.parseInt(printed.trim().substring(7));
        printed = SensnetServer.run(FirmwareUpload::main, with(JDBC_TARGET, "-n", "it dev", "-d", "by jdbc", "-f", firmware));
        assertTrue(printed, printed.startsWith("New firmware version: "));
        // The jdbc tool prints the 22-character prefix New firmware version: before the id.
        int jdbcId = Integer.parseInt(printed.trim().substring(22));
        assertNotEquals(restId, jdbcId);
        assertEquals("it dev/by rest", Units.sql(FIRMWARE_ROW, restId));
        assertEquals("it dev/by jdbc", Units.sql(FIRMWARE_ROW, jdbcId));
        // Both routes must store the same bytes for the same file.
        assertEquals("both store the same image", Units.sql(FIRMWARE_DATA, restId), Units.sql(FIRMWARE_DATA, jdbcId));

        // The row count taken before the bad uploads must be unchanged after each refused one.
        String stored = Units.sql(FIRMWARE_COUNT);
        for (String[] target : new String[][]{REST_TARGET, JDBC_TARGET}) {
            try {
                SensnetServer.run(FirmwareUpload::main, with(target, "-n", "it dev", "-d", "bad", "-f", malformed));
                // fail throws AssertionError, which is an Error, so the catch below does not
                // swallow it.
                fail("a malformed file was taken by " + target[1]);
            } catch (Exception expected) {
                assertEquals(stored, Units.sql(FIRMWARE_COUNT));
            }
        }
    }

    @Test
    public void unitFirmwareByRestAndJdbc() throws Exception {
        int fwId = upload();
        for (String[] target : new String[][]{REST_TARGET, JDBC_TARGET}) {
            // Serial 9420001 divided by 10000 gives unit id 942, and 9430001 gives 943, so each
            // target gets its own unit.
            long serial = target == REST_TARGET ? 9420001 : 9430001;
            addUnit((short) (serial / 10000), serial);
            String[] unit = with(target, "-s", Long.toString(serial));
            if (target == JDBC_TARGET) {
                // a unit without any firmware yet can be shown
                assertTrue(SensnetServer.run(UnitFirmware::main, unit).contains("Current firmware version: null\nCurrentUnitCatalogue{idUnit=943"));
            }
            // Through REST, showing a unit without firmware ends in a 500 answer, thrown as an
            // exception rather than printed.
            if (target == REST_TARGET) {
                try {
                    SensnetServer.run(UnitFirmware::main, unit);
                    fail("an error answer printed as firmware");
                } catch (WebApplicationException expected) {
                    assertEquals(500, expected.getResponse().getStatus());
                }
            }
            // and given one
            SensnetServer.run(UnitFirmware::main, with(unit, "-i", Integer.toString(fwId)));
            assertEquals(Integer.toString(fwId), Units.sql(UNIT_FIRMWARE, serial));
            // An unknown firmware id prints ERR and must leave the stored fw_ver as it was.
            String printed = SensnetServer.run(UnitFirmware::main, with(unit, "-i", "99999"));
            assertTrue(printed, printed.contains("ERR"));
            assertEquals("the unit keeps its firmware", Integer.toString(fwId), Units.sql(UNIT_FIRMWARE, serial));
            printed = SensnetServer.run(UnitFirmware::main, with(unit, "-f", patch));
            assertFalse(printed, printed.contains("ERR"));

            printed = SensnetServer.run(UnitFirmware::main, unit);
            // The show output must carry the whole patched image, followed by its CRC in the form
            // crc() produces.
            assertTrue(printed, printed.contains(PATCHED + "\nCRC-CCITT = 0x" + crc(PATCHED) + "\n"));
            // Only the jdbc mode prints the catalogue row, the patch text and the firmware entity.
            if (target == JDBC_TARGET) {
                assertTrue(printed, printed.contains("serialNum=" + serial));
                assertTrue(printed, printed.contains(PATCH + "\n"));
                assertTrue(printed, printed.contains("Firmware[ id=" + fwId + " ]"));
            }
        }
    }

    @Test
    public void downloadPatchedInChunksAndResetOnOtherVersion() throws Exception {
        int fwId = upload();
        addUnit((short) 945, 9450001);
        try (RestAdmin admin = new RestAdmin(ADMIN, SensnetServer.ROOT_USER, SensnetServer.ROOT_PASSWORD);
                InputStream in = new FileInputStream(patch)) {
            // The firmware is made active for serial 9450001 and the patch is stored for unit 945
            // before any download.
            assertTrue(admin.activateFirmware(BigInteger.valueOf(9450001), fwId));
            assertTrue(admin.putPatch((short) 945, in));
        }

        // The whole download goes to the admin service with basic auth, and its headers describe
        // the patched image.
        HttpURLConnection whole = get(ADMIN + "/firmware/9450001", true);
        assertEquals(PATCHED, body(whole));
        assertEquals(Integer.toString(fwId), whole.getHeaderField("X-Fw-Version"));
        assertEquals(crc(PATCHED), whole.getHeaderField("X-CRC-CCITT"));
        assertEquals(Integer.toString(PATCHED.length()), whole.getHeaderField("X-Length"));

        StringBuilder joined = new StringBuilder();
        // Each request asks for up to 50 characters from the offset reached so far; the non-empty
        // check below fails the test on a zero-length chunk, so the loop cannot spin forever.
        while (joined.length() < PATCHED.length()) {
            HttpURLConnection chunk = get(SensnetServer.REST + "/api/firmware/9450001?o=" + joined.length() + "&l=50", false);
            String text = body(chunk);
            assertEquals(crc(text), chunk.getHeaderField("X-Chunk-CRC-CCITT"));
            assertEquals(Integer.toString(text.length()), chunk.getHeaderField("X-Chunk-Length"));
            // Every chunk also carries the CRC of the whole patched image, not just of its own
            // text.
            assertEquals(crc(PATCHED), chunk.getHeaderField("X-CRC-CCITT"));
            assertTrue(text.length() > 0 && text.length() <= 50);
            joined.append(text);
        }
        assertEquals(PATCHED, joined.toString());

        // A registration reporting a version other than the active one gets statusRequest=8 in the
        // reply; reporting the active version gets 0.
        assertTrue(register(fwId + 1).contains("statusRequest=8,"));
        assertTrue(register(fwId).contains("statusRequest=0,"));
    }

    /**
     * Sends a registration packet for unit 945 through the gate, passing the reported firmware
     * version as -D1.
     */
    private static String register(int reportedFirmware) throws Exception {
        return SensnetServer.run(RegistrationPacket::main, "-w", SensnetServer.REST + "/gate/register", "-u", "945",
                "-i", "45", "-t", "261217120000", "-s", "1", "-c", "0", "-n", "0", "-p", "0", "-D1=" + reportedFirmware);
    }

    private static int upload() throws Exception {
        try (RestAdmin admin = new RestAdmin(ADMIN, SensnetServer.ROOT_USER, SensnetServer.ROOT_PASSWORD);
                InputStream in = new FileInputStream(firmware)) {
            return admin.addFirmware("it dev", "it", in);
        }
    }

    /**
     * Adds a unit with the given id and serial and the same fixed settings every time.
     */
    private static void addUnit(short id, long serial) {
        try (RestAdmin admin = new RestAdmin(ADMIN, SensnetServer.ROOT_USER, SensnetServer.ROOT_PASSWORD)) {
            admin.addUnit(id, BigInteger.valueOf(serial), 0, 45, 14.4, 50.1, false, "firmware unit " + id, "it");
        }
    }

    /**
     * Returns a new array holding args followed by more, leaving both inputs unchanged.
     */
    private static String[] with(String[] args, String... more) {
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return all;
    }

    /**
     * Opens the URL, adding root basic auth when asked; getResponseCode sends the request, and any
     * status other than 200 fails the test.
     */
    private static HttpURLConnection get(String url, boolean basic) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (basic) {
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (SensnetServer.ROOT_USER + ":" + SensnetServer.ROOT_PASSWORD).getBytes(StandardCharsets.UTF_8)));
        }
        assertEquals(url, 200, c.getResponseCode());
        return c;
    }

    /**
     * Reads the body up to the end of stream, where read returns -1, and decodes it as US-ASCII.
     */
    private static String body(HttpURLConnection c) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
        return out.toString("US-ASCII");
    }

    /**
     * Integer.toHexString gives lowercase hex without leading zeros, so the server's CRC headers
     * and printed CRC must use the same form to compare equal; only the CRC is kept from the
     * stream.
     */
    private static String crc(String text) throws IOException {
        CrcCcitt crc = new CrcCcitt(new ByteArrayOutputStream());
        crc.write(text.getBytes(StandardCharsets.US_ASCII));
        return Integer.toHexString(crc.resetCrc());
    }

    /**
     * Writes the text as US-ASCII into a new file in the temporary folder and returns its path.
     */
    private static String write(String name, String text) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return file.getPath();
    }
}
