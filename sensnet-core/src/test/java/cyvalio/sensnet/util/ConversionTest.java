/*
 * Checks the time conversions of Conversion on one instant written four ways, and that
 * encodePassword depends on the user as well as on the password.
 */
package cyvalio.sensnet.util;

import static org.junit.Assert.*;
import org.junit.Test;

public class ConversionTest {

    /** 2026-01-02 03:04:05 UTC */
    private static final long INSTANT = 1767323045000L;

    @Test
    public void timeOfOneKnownInstant() {
        assertEquals(INSTANT, Conversion.yymmddhhMMss2utc("260102030405"));
        assertArrayEquals(new byte[]{26, 1, 2, 3, 4, 5}, Conversion.utc2sixbytes(INSTANT));
        // The same time as the int 0x1a010203 and the short 0x0405: byte by byte these are 26, 1,
        // 2, 3 and 4, 5, the six values utc2sixbytes gives above.
        assertEquals(INSTANT, Conversion.yymmddhhMMss2utc(0x1a010203, (short) 0x0405));
        assertEquals("2026-01-02 03:04:05 UTC", Conversion.utc2string(INSTANT));
        // the sniffer's probe time has hour 30: it rolls over instead of failing
        assertEquals(Conversion.yymmddhhMMss2utc("101021064050"), Conversion.yymmddhhMMss2utc("101020304050"));
    }

    @Test
    public void passwordEncodingIsDeterministicPerUser() throws Exception {
        // Equal inputs give equal output, a different user changes it, and the output is not the
        // plain password.
        assertEquals(Conversion.encodePassword("anna", "secret"), Conversion.encodePassword("anna", "secret"));
        assertNotEquals(Conversion.encodePassword("anna", "secret"), Conversion.encodePassword("bert", "secret"));
        assertNotEquals("secret", Conversion.encodePassword("anna", "secret"));
    }
}
