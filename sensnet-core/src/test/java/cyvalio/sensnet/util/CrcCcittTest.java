/*
 * Checks the CrcCcitt output filter, which passes bytes on while keeping a CRC and a byte count.
 * It also checks the chain that writes a firmware image as Intel HEX through a CRC over the whole
 * text, an OutputStreamSelector window, a CRC over the window and gzip. Each window's CRC, length
 * and unzipped bytes are compared with the same slice cut directly from the text.
 */
package cyvalio.sensnet.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import cyvalio.sensnet.util.hexfile.DataFile;

import org.junit.Test;

public class CrcCcittTest {

    /**
     * Parsing and defragmenting this 141-byte text prints it back unchanged at 16 bytes per
     * record, as the whole-text window checks; the first two records take 90 bytes.
     */
    private static final String FIRMWARE =
            ":10000000000102030405060708090A0B0C0D0E0F78\r\n"
            + ":10001000101112131415161718191A1B1C1D1E1F68\r\n"
            + ":020000040001F9\r\n"
            + ":04000000DEADBEEFC4\r\n"
            + ":00000001FF\r\n";

    /**
     * resetCrc returns the CRC accumulated so far, here that of bytes alone.
     */
    private static int crc(byte[] bytes) throws IOException {
        CrcCcitt crc = new CrcCcitt(new ByteArrayOutputStream());
        crc.write(bytes);
        return crc.resetCrc();
    }

    @Test
    public void checkValuePassThroughAndReset() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CrcCcitt crc = new CrcCcitt(out);
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        crc.write(check);
        // resetCrc hands back the CRC and starts afresh, so writing the same nine bytes one at a
        // time gives 0x29B1 again. getLength keeps counting through the reset, to 18, and every
        // byte reaches out.
        assertEquals(0x29B1, crc.resetCrc());
        for (byte b : check) {
            crc.write(b);
        }
        assertEquals(0x29B1, crc.resetCrc());
        assertEquals(18, crc.getLength());
        assertEquals("123456789123456789", out.toString("US-ASCII"));
    }

    /**
     * The write chain of AdminFirmwareService.getFirmware: the whole printed file, then a window
     * of it, gzipped.
     */
    @Test
    public void firmwareDownloadChainCoversFileAndWindow() throws Exception {
        DataFile fw = DataFile.parseIntelHex(new ByteArrayInputStream(FIRMWARE.getBytes(StandardCharsets.US_ASCII)));
        fw.defragment();
        byte[] text = FIRMWARE.getBytes(StandardCharsets.US_ASCII);
        // Pairs of offset and length: the whole text, a slice inside it, the rest from byte 90, a
        // window running past the end and one starting beyond it.
        int[][] windows = {{0, Integer.MAX_VALUE}, {5, 40}, {90, Integer.MAX_VALUE}, {120, 50}, {200, 10}};
        for (int[] w : windows) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            CrcCcitt crcFileChunk = new CrcCcitt(new GZIPOutputStream(baos));
            CrcCcitt crcFile = new CrcCcitt(new OutputStreamSelector(crcFileChunk, w[0], w[1]));
            fw.printIntelHex(crcFile, 16, true);
            // The close has to reach the GZIPOutputStream so that baos holds a complete gzip
            // stream for gunzip below.
            crcFile.close();

            int from = Math.min(w[0], text.length);
            // A long sum keeps offset + Integer.MAX_VALUE from overflowing. With the 141-byte
            // text, window {120, 50} gives bytes 120 to 141, 21 of them, and {200, 10} gives an
            // empty chunk.
            int to = (int) Math.min((long) w[0] + w[1], text.length);
            byte[] chunk = Arrays.copyOfRange(text, from, to);
            // crcFile sits before the selector, so its CRC and length cover the whole text
            // whatever the window.
            assertEquals(crc(text), crcFile.resetCrc());
            assertEquals(text.length, crcFile.getLength());
            assertEquals(crc(chunk), crcFileChunk.resetCrc());
            assertEquals(chunk.length, crcFileChunk.getLength());
            assertArrayEquals(chunk, gunzip(baos.toByteArray()));
        }
    }

    /**
     * Reads the gzip stream to its end, 64 bytes at a time.
     */
    private static byte[] gunzip(byte[] gz) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            byte[] buf = new byte[64];
            for (int n; (n = in.read(buf)) >= 0;) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }
}
