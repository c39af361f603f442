package cyvalio.sensnet.util.hexfile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A memory image read from an Intel HEX file: segments of bytes at 32-bit addresses. Parsing
 * keeps one segment per data record, in file order; {@link #defragment()} sorts them and joins
 * the contiguous ones. The database keeps an image as the Java serialization of this class
 * ({@link #toByteArray()}, {@link #toDataFile(byte[])}).
 */
public class DataFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int DATA = 0x00;
    private static final int END_OF_FILE = 0x01;
    private static final int EXTENDED_SEGMENT_ADDRESS = 0x02;
    private static final int START_SEGMENT_ADDRESS = 0x03;
    private static final int EXTENDED_LINEAR_ADDRESS = 0x04;
    private static final int START_LINEAR_ADDRESS = 0x05;

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final List<Segment> segments = new ArrayList<>();

    private static final class Segment implements Serializable {

        private static final long serialVersionUID = 1L;
        private final long address;
        private final byte[] data;

        Segment(long address, byte[] data) {
            this.address = address;
            this.data = data;
        }
    }

    /**
     * Reads Intel HEX text up to its end-of-file record; the stream is left open. Data records
     * (00) give the bytes, extended segment (02) and extended linear (04) address records the
     * address of the records that follow. The start address records (03, 05) are checked and
     * skipped: the image holds data only. Blank lines and any line ending are accepted.
     * @param in the Intel HEX text
     * @return the image, one segment per data record
     * @throws ParseException a record is malformed, has a wrong count or checksum or an unknown
     * type, or the end-of-file record is missing
     * @throws IOException the stream failed
     */
    public static DataFile parseIntelHex(InputStream in) throws IOException {
        DataFile result = new DataFile();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
        long base = 0;
        int lineNumber = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            byte[] record = decode(line, lineNumber);
            int count = record[0] & 0xFF;
            int offset = (record[1] & 0xFF) << 8 | (record[2] & 0xFF);
            int type = record[3] & 0xFF;
            byte[] data = Arrays.copyOfRange(record, 4, record.length - 1);
            switch (type) {
                case DATA:
                    if (count > 0) {
                        result.segments.add(new Segment(base + offset, data));
                    }
                    break;
                case END_OF_FILE:
                    return result;
                case EXTENDED_SEGMENT_ADDRESS:
                    base = (long) word(data, lineNumber) << 4;
                    break;
                case EXTENDED_LINEAR_ADDRESS:
                    base = (long) word(data, lineNumber) << 16;
                    break;
                case START_SEGMENT_ADDRESS:
                case START_LINEAR_ADDRESS:
                    break;
                default:
                    throw new ParseException("line " + lineNumber + ": unknown record type " + type);
            }
        }
        throw new ParseException("end-of-file record missing after line " + lineNumber);
    }

    /**
     * The bytes of one record, count, address, type, data and checksum, once its form, count and
     * checksum are checked.
     */
    private static byte[] decode(String line, int lineNumber) throws ParseException {
        if (line.charAt(0) != ':' || line.length() % 2 != 1 || line.length() < 11) {
            throw new ParseException("line " + lineNumber + ": not an Intel HEX record");
        }
        byte[] record = new byte[line.length() / 2];
        int sum = 0;
        for (int i = 0; i < record.length; i++) {
            int hi = Character.digit(line.charAt(1 + 2 * i), 16);
            int lo = Character.digit(line.charAt(2 + 2 * i), 16);
            if (hi < 0 || lo < 0) {
                throw new ParseException("line " + lineNumber + ": not a hex digit");
            }
            record[i] = (byte) (hi << 4 | lo);
            sum += record[i];
        }
        if ((record[0] & 0xFF) != record.length - 5) {
            throw new ParseException("line " + lineNumber + ": byte count does not match the record");
        }
        if ((sum & 0xFF) != 0) {
            throw new ParseException("line " + lineNumber + ": checksum error");
        }
        return record;
    }

    private static int word(byte[] data, int lineNumber) throws ParseException {
        if (data.length != 2) {
            throw new ParseException("line " + lineNumber + ": an address record holds 2 bytes");
        }
        return (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
    }

    /**
     * Sorts the segments by address and joins those that touch into one. Where segments overlap,
     * the one that came later wins, as if the bytes were written in order.
     */
    public void defragment() {
        TreeMap<Long, byte[]> image = new TreeMap<>();
        for (Segment s : segments) {
            lay(image, s.address, s.data);
        }
        segments.clear();
        ByteArrayOutputStream run = new ByteArrayOutputStream();
        long start = 0;
        for (Map.Entry<Long, byte[]> e : image.entrySet()) {
            if (run.size() > 0 && e.getKey() != start + run.size()) {
                segments.add(new Segment(start, run.toByteArray()));
                run.reset();
            }
            if (run.size() == 0) {
                start = e.getKey();
            }
            run.write(e.getValue(), 0, e.getValue().length);
        }
        if (run.size() > 0) {
            segments.add(new Segment(start, run.toByteArray()));
        }
    }

    /**
     * Lays data at address over the disjoint segments of image, cutting away what it covers.
     */
    private static void lay(TreeMap<Long, byte[]> image, long address, byte[] data) {
        long end = address + data.length;
        Map.Entry<Long, byte[]> before = image.lowerEntry(address);
        if (before != null) {
            long beforeStart = before.getKey();
            byte[] b = before.getValue();
            if (beforeStart + b.length > address) {
                image.put(beforeStart, Arrays.copyOf(b, (int) (address - beforeStart)));
                if (beforeStart + b.length > end) {
                    image.put(end, Arrays.copyOfRange(b, (int) (end - beforeStart), b.length));
                }
            }
        }
        byte[] tail = null;
        Iterator<Map.Entry<Long, byte[]>> it = image.subMap(address, true, end, false).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, byte[]> e = it.next();
            byte[] b = e.getValue();
            if (e.getKey() + b.length > end) {
                tail = Arrays.copyOfRange(b, (int) (end - e.getKey()), b.length);
            }
            it.remove();
        }
        if (tail != null) {
            image.put(end, tail);
        }
        image.put(address, data);
    }

    /**
     * The image with the patch laid over it: where both hold a byte the patch's wins, and patch
     * bytes outside the image are added. The result is defragmented; this image and the patch
     * stay as they are.
     * @param patch the patch segments
     * @return a new image
     */
    public DataFile clonePatched(DataFile patch) {
        DataFile result = new DataFile();
        result.segments.addAll(segments);
        result.segments.addAll(patch.segments);
        result.defragment();
        return result;
    }

    /**
     * Writes the image as Intel HEX text, the segments in their order: data records of at most
     * bytesPerRecord bytes (split at 64 KiB boundaries), an extended linear address record (04)
     * wherever the upper 16 address bits change from those of the record before (0 at the
     * start), upper-case digits, each record ending in CR LF. Nothing else is written, and the
     * stream is neither flushed nor closed.
     * @param out the stream to write to
     * @param bytesPerRecord the most data bytes in a record, 1 to 255
     * @param endOfFile whether to end with the end-of-file record (01), which the parser needs
     * @throws IOException the stream failed
     */
    public void printIntelHex(OutputStream out, int bytesPerRecord, boolean endOfFile) throws IOException {
        long upper = 0;
        for (Segment s : segments) {
            int pos = 0;
            while (pos < s.data.length) {
                long address = s.address + pos;
                if (address >>> 16 != upper) {
                    upper = address >>> 16;
                    writeRecord(out, 0, EXTENDED_LINEAR_ADDRESS,
                            new byte[]{(byte) (upper >>> 8), (byte) upper}, 0, 2);
                }
                int offset = (int) (address & 0xFFFF);
                int n = Math.min(Math.min(bytesPerRecord, s.data.length - pos), 0x10000 - offset);
                writeRecord(out, offset, DATA, s.data, pos, n);
                pos += n;
            }
        }
        if (endOfFile) {
            writeRecord(out, 0, END_OF_FILE, new byte[0], 0, 0);
        }
    }

    private static void writeRecord(OutputStream out, int offset, int type, byte[] data, int from, int count) throws IOException {
        StringBuilder sb = new StringBuilder(13 + 2 * count);
        sb.append(':');
        int sum = appendByte(sb, count) + appendByte(sb, offset >>> 8) + appendByte(sb, offset) + appendByte(sb, type);
        for (int i = from; i < from + count; i++) {
            sum += appendByte(sb, data[i]);
        }
        appendByte(sb, -sum);
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static int appendByte(StringBuilder sb, int b) {
        b &= 0xFF;
        sb.append(HEX[b >>> 4]).append(HEX[b & 0xF]);
        return b;
    }

    /**
     * @return the stored form of this image
     * @throws IOException serialization failed
     */
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            oos.writeObject(this);
        }
        return bytes.toByteArray();
    }

    /**
     * @param file the image
     * @return the stored form of file
     * @throws IOException serialization failed
     */
    public static byte[] toByteArray(DataFile file) throws IOException {
        return file.toByteArray();
    }

    /**
     * Reads an image back from its stored form.
     * @param data what {@link #toByteArray()} gave
     * @return the image
     * @throws IOException the bytes are not a stored image
     * @throws ClassNotFoundException the bytes name a class that is not there
     */
    public static DataFile toDataFile(byte[] data) throws IOException, ClassNotFoundException {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return (DataFile) ois.readObject();
        }
    }
}
