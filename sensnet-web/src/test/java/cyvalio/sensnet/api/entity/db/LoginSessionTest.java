/*
 * Tests LoginSession's validity, token and role array, and the round trip of roles through
 * StringArrayConverter. Each test builds its sessions anew, so no state passes between tests.
 */
package cyvalio.sensnet.api.entity.db;

import java.util.Date;

import static org.junit.Assert.*;
import org.junit.Test;

public class LoginSessionTest {

    private static LoginSession session() {
        return new LoginSession(7, "anna", new String[]{"role:user"}, "[127.0.0.1 POST] test");
    }

    @Test
    public void validUntilDestroyedOrExpired() {
        LoginSession open = session();
        assertTrue(open.isValid());

        LoginSession loggedOut = session();
        loggedOut.setDestroyed();
        assertFalse(loggedOut.isValid());

        LoginSession expired = session();
        // One millisecond in the past makes the session invalid even though it was never
        // destroyed.
        expired.setValidUntil(new Date(System.currentTimeMillis() - 1));
        assertFalse(expired.isValid());
    }

    @Test
    public void eachCheckExtendsTheValidity() {
        LoginSession s = session();
        s.setValidUntil(new Date(System.currentTimeMillis() + 1000));
        // Read before fixValidity, so the lower bound holds however long the call takes.
        long before = System.currentTimeMillis();
        s.fixValidity();
        assertTrue(s.getValidUntil().getTime() >= before + LoginSession.VALIDITY);
        assertTrue(s.isValid());
    }

    @Test
    public void tokenIsUrlSafeAndNewPerSession() {
        String a = session().getToken();
        String b = session().getToken();
        // The token is the assertion message, so a failing match shows the actual value.
        assertTrue(a, a.matches("[A-Za-z0-9_-]{40,}"));
        assertNotEquals(a, b);
    }

    @Test
    public void roleArrayIsNeverNull() {
        assertArrayEquals(new String[0], new LoginSession().getRoleArray());
        // A null role array given to the constructor reads back as empty, like the no-argument
        // constructor.
        assertArrayEquals(new String[0], new LoginSession(7, "anna", null, "").getRoleArray());
        assertArrayEquals(new String[]{"role:user"}, session().getRoleArray());
    }

    @Test
    public void rolesSurviveTheTextColumn() {
        StringArrayConverter c = new StringArrayConverter();
        String[] roles = {"role:admin", "acme"};
        assertArrayEquals(roles, c.convertToEntityAttribute(c.convertToDatabaseColumn(roles)));
        // The empty array is stored as the empty string; splitting that string would give one
        // empty element, which the converter's isEmpty branch avoids.
        assertArrayEquals(new String[0], c.convertToEntityAttribute(c.convertToDatabaseColumn(new String[0])));
    }
}
