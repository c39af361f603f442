package cyvalio.sensnet.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Write-through stream that computes the CRC-CCITT of the bytes it passes on to the wrapped stream
 * and counts them. The variant is CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no
 * reflection and no final XOR, so the text "123456789" gives 0x29B1. Closing closes the wrapped
 * stream.
 */
public class CrcCcitt extends FilterOutputStream {

    private static final int POLYNOMIAL = 0x1021;
    private static final int INITIAL = 0xFFFF;

    private int crc = INITIAL;
    private long length;

    public CrcCcitt(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        update(b);
    }

    /**
     * Passes the bytes on in one call rather than one by one, as FilterOutputStream would.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        for (int i = off; i < off + len; i++) {
            update(b[i]);
        }
    }

    private void update(int b) {
        crc ^= (b & 0xFF) << 8;
        for (int i = 0; i < 8; i++) {
            crc = (crc & 0x8000) != 0 ? (crc << 1) ^ POLYNOMIAL : crc << 1;
        }
        crc &= 0xFFFF;
        length++;
    }

    /**
     * Returns the CRC of the bytes written since the last reset and starts a new one. The length
     * is not reset.
     * @return the CRC, 0 to 0xFFFF
     */
    public int resetCrc() {
        int result = crc;
        crc = INITIAL;
        return result;
    }

    /**
     * @return the number of bytes written through this stream
     */
    public long getLength() {
        return length;
    }
}
