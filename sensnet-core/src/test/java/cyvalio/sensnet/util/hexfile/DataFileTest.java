package cyvalio.sensnet.util.hexfile;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DataFileTest {

    /** 0x00..0x1F at 0x0000 and DE AD BE EF at 0x10000, as printed with 16 bytes a record. */
    static final String FIRMWARE =
            ":10000000000102030405060708090A0B0C0D0E0F78\r\n"
            + ":10001000101112131415161718191A1B1C1D1E1F68\r\n"
            + ":020000040001F9\r\n"
            + ":04000000DEADBEEFC4\r\n"
            + ":00000001FF\r\n";

    /** Only the 32 bytes at 0x0000. */
    static final String FIRST_32 = FIRMWARE.substring(0, 90) + ":00000001FF\r\n";

    static DataFile parse(String text) throws Exception {
        return DataFile.parseIntelHex(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
    }

    static String print(DataFile file, int bytesPerRecord) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        file.printIntelHex(out, bytesPerRecord, true);
        return out.toString("US-ASCII");
    }

    /** Parsed, defragmented and stored as AdminFirmwareService.addFirmware does, read back as getFirmware does. */
    static DataFile storedAndLoaded(DataFile file) throws Exception {
        file.defragment();
        return DataFile.toDataFile(DataFile.toByteArray(file));
    }

    @Test
    public void parseDefragmentPrintReadsBackTheSameData() throws Exception {
        assertEquals(FIRMWARE, print(storedAndLoaded(parse(FIRMWARE)), 16));
        assertEquals(FIRMWARE, print(parse(print(parse(FIRMWARE), 16)), 16));

        // records out of order, a segment address (02) instead of a linear one (04), LF endings,
        // lower case, a blank line and text after the end-of-file record
        String scrambled = ":020000021000EC\n:04000000deadbeefc4\n\n:020000040000FA\n"
                + ":10001000101112131415161718191A1B1C1D1E1F68\n"
                + ":10000000000102030405060708090A0B0C0D0E0F78\n:00000001FF\nrest";
        assertEquals(FIRMWARE, print(storedAndLoaded(parse(scrambled)), 16));

        // defragment joins the two touching records into one segment
        String joined = ":20000000000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1FF0\r\n"
                + ":020000040001F9\r\n:04000000DEADBEEFC4\r\n:00000001FF\r\n";
        assertEquals(FIRMWARE, print(parse(FIRMWARE), 32));
        assertEquals(joined, print(storedAndLoaded(parse(FIRMWARE)), 32));
        assertEquals(FIRMWARE, print(storedAndLoaded(parse(joined)), 16));
    }

    @Test
    public void patchIsLaidOverTheFirmware() throws Exception {
        DataFile firmware = storedAndLoaded(parse(FIRST_32));
        // AA BB over 0x04-0x05; CC DD over the last byte 0x1F and one byte past the end
        DataFile patch = PatchFileParser.parse(new ByteArrayInputStream(
                ":02000400AABB95\r\n:02001F00CCDD36\r\n:00000001FF\r\n".getBytes(StandardCharsets.US_ASCII)));
        DataFile patched = firmware.clonePatched(storedAndLoaded(patch));

        assertEquals(":1000000000010203AABB060708090A0B0C0D0E0F1C\r\n"
                + ":10001000101112131415161718191A1B1C1D1ECCBB\r\n"
                + ":01002000DD02\r\n"
                + ":00000001FF\r\n", print(patched, 16));
        assertEquals(FIRST_32, print(firmware, 16));
    }

    @Test
    public void malformedHexOrPatchIsRejected() throws Exception {
        String[] malformed = {
            ":10000000000102030405060708090A0B0C0D0E0F77\n:00000001FF\n", // checksum
            "10000000000102030405060708090A0B0C0D0E0F78\n:00000001FF\n",  // no colon
            ":0F000000000102030405060708090A0B0C0D0E0F78\n:00000001FF\n", // count
            ":1000000000010203040506070809XA0B0C0D0E0F78\n:00000001FF\n", // digit
            ":020000060000F8\n:00000001FF\n",                              // record type
            ":0100000401FA\n:00000001FF\n",                                // address length
            ":10000000000102030405060708090A0B0C0D0E0F78\n",               // no end of file
        };
        for (String text : malformed) {
            try {
                parse(text);
                fail("hex accepted: " + text);
            } catch (ParseException expected) {
            }
            try {
                PatchFileParser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
                fail("patch accepted: " + text);
            } catch (ParseException expected) {
            }
        }
    }
}
