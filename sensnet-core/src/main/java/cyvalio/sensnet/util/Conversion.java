package cyvalio.sensnet.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Time and password conversions shared by the unit packets, the server and the tools. Times are
 * UTC epoch milliseconds. On the wire a time takes six bytes, one for each of yy mm dd hh MM ss
 * (year counted from 2000), read as an int followed by a short.
 */
public final class Conversion {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private Conversion() {
    }

    /**
     * Builds the instant from its fields; the calendar is lenient, so an hour of 30 rolls over
     * into the next day rather than failing.
     */
    private static long utc(int yy, int mm, int dd, int hh, int min, int ss) {
        Calendar c = new GregorianCalendar(UTC);
        c.clear();
        c.set(2000 + yy, mm - 1, dd, hh, min, ss);
        return c.getTimeInMillis();
    }

    /**
     * Converts the six time bytes of a packet.
     * @param yymmddhh the bytes yy mm dd hh, most significant first
     * @param MMss the bytes MM ss, most significant first
     * @return UTC epoch milliseconds
     */
    public static long yymmddhhMMss2utc(int yymmddhh, short MMss) {
        return utc(yymmddhh >>> 24 & 0xff, yymmddhh >>> 16 & 0xff, yymmddhh >>> 8 & 0xff,
                yymmddhh & 0xff, MMss >>> 8 & 0xff, MMss & 0xff);
    }

    /**
     * Converts the tools' 12-digit text yymmddHHMMSS.
     * @param yymmddHHMMSS the time text
     * @return UTC epoch milliseconds
     */
    public static long yymmddhhMMss2utc(String yymmddHHMMSS) {
        int[] f = new int[6];
        for (int i = 0; i < f.length; i++) {
            f[i] = Integer.parseInt(yymmddHHMMSS.substring(2 * i, 2 * i + 2));
        }
        return utc(f[0], f[1], f[2], f[3], f[4], f[5]);
    }

    /**
     * Converts an instant to the six time bytes of a packet.
     * @param utc UTC epoch milliseconds
     * @return yy mm dd hh MM ss
     */
    public static byte[] utc2sixbytes(long utc) {
        Calendar c = new GregorianCalendar(UTC);
        c.setTimeInMillis(utc);
        return new byte[]{
            (byte) (c.get(Calendar.YEAR) - 2000),
            (byte) (c.get(Calendar.MONTH) + 1),
            (byte) c.get(Calendar.DAY_OF_MONTH),
            (byte) c.get(Calendar.HOUR_OF_DAY),
            (byte) c.get(Calendar.MINUTE),
            (byte) c.get(Calendar.SECOND)};
    }

    /**
     * @param utc UTC epoch milliseconds
     * @return the instant as readable UTC text
     */
    public static String utc2string(long utc) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        format.setTimeZone(UTC);
        return format.format(new Date(utc));
    }

    /**
     * The stored form of a password: the SHA-256 of the user name and the password, in hex.
     * @param username user name
     * @param password clear password
     * @return encoded password
     * @throws NoSuchAlgorithmException when the platform lacks SHA-256
     */
    public static String encodePassword(String username, String password) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest((username + ':' + password).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
