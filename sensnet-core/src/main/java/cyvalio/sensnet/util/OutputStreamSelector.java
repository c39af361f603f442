package cyvalio.sensnet.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes on to the wrapped stream only the bytes at positions [offset, offset + length) of what is
 * written to it, counting from 0; the rest is dropped. A window reaching past the end of the data
 * passes everything from offset on. Closing closes the wrapped stream.
 */
public class OutputStreamSelector extends FilterOutputStream {

    private final long begin;
    private final long end;
    private long position;

    public OutputStreamSelector(OutputStream out, int offset, int length) {
        super(out);
        this.begin = offset;
        // long, so that offset + Integer.MAX_VALUE does not overflow
        this.end = (long) offset + length;
    }

    @Override
    public void write(int b) throws IOException {
        if (position >= begin && position < end) {
            out.write(b);
        }
        position++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        long from = Math.max(position, begin);
        long to = Math.min(position + len, end);
        if (from < to) {
            out.write(b, off + (int) (from - position), (int) (to - from));
        }
        position += len;
    }
}
