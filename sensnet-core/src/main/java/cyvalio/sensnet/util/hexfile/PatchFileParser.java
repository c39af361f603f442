package cyvalio.sensnet.util.hexfile;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a firmware patch of a unit: an Intel HEX file that holds the patch segments, the bytes
 * that replace or extend those of the firmware image at their addresses.
 */
public final class PatchFileParser {

    private PatchFileParser() {
    }

    /**
     * Reads the patch; the stream is left open.
     * @param in the Intel HEX text
     * @return the patch segments, in file order
     * @throws ParseException the text is not well-formed Intel HEX
     * @throws IOException the stream failed
     */
    public static DataFile parse(InputStream in) throws IOException, ParseException {
        return DataFile.parseIntelHex(in);
    }
}
