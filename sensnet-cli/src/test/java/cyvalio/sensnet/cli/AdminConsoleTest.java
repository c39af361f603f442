/*
 * Checks the JavaCC-generated AdminConsole lexer against the committed AdminConsoleConstants and
 * runs a short script through AdminConsole. lex drives the token manager over a string and
 * collects token kinds up to EOF; assertLexes requires that a string yields exactly one token of
 * the expected kind. The console test captures stdout to see error reports and where execution
 * stops.
 */
package cyvalio.sensnet.cli;

import static cyvalio.sensnet.cli.AdminConsoleConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The parser generated from AdminConsole.jj against the committed AdminConsoleConstants.
 */
public class AdminConsoleTest {

    private static List<Integer> lex(String input) {
        AdminConsoleTokenManager tm = new AdminConsoleTokenManager(new SimpleCharStream(new StringReader(input)));
        List<Integer> kinds = new ArrayList<>();
        // The EOF token is never added, so input made only of skipped characters gives an empty
        // list.
        for (Token t = tm.getNextToken(); t.kind != EOF; t = tm.getNextToken()) {
            kinds.add(t.kind);
        }
        return kinds;
    }

    private static void assertLexes(int kind, String input) {
        // Comparing list text demands a single token, e.g. "-12.5" must give one FLOAT, not a
        // NUMBER followed by more.
        assertEquals(input, "[" + kind + "]", lex(input).toString());
    }

    @Test
    public void generatedTokensMatchTheCommittedConstants() {
        String[] literals = AdminConsoleTokenManager.jjstrLiteralImages;
        assertEquals(tokenImage.length, literals.length);
        for (int kind = 1; kind < tokenImage.length; kind++) {
            // Only the first 64-bit word of each bitmap is read, covering kinds 0 to 63.
            boolean skip = (AdminConsoleTokenManager.jjtoSkip[0] & (1L << kind)) != 0;
            boolean token = (AdminConsoleTokenManager.jjtoToken[0] & (1L << kind)) != 0;
            // private tokens 1-5 are neither skipped nor returned; the SKIP literals are 7-10
            assertEquals(tokenImage[kind], kind >= 7 && kind <= 10, skip);
            assertEquals(tokenImage[kind], kind > 5 && !skip, token);
            if (literals[kind] != null) {
                // Newlines in the literal are escaped so it matches the quoted image, e.g. a
                // literal newline compares with "\"\\n\"".
                assertEquals(tokenImage[kind], "\"" + literals[kind].replace("\n", "\\n") + "\"");
            }
        }
        // each keyword lexes to its own kind, except "chudes" which WORD takes first
        for (int kind = 11; kind <= 40; kind++) {
            // The surrounding quotes of the image are cut off, so an image "\"x\"" lexes the input
            // x.
            assertLexes(kind, tokenImage[kind].substring(1, tokenImage[kind].length() - 1));
        }
        assertEquals("\"chudes\"", tokenImage[47]);
        assertLexes(WORD, "chudes");
        assertLexes(NEWLINE, "\n");
        // Space, tab, form feed and carriage return are skipped, while the newline alone is a
        // token.
        assertEquals("[]", lex(" \t\f\r").toString());
        assertLexes(FLOAT, "-12.5");
        assertLexes(HEX_VAL, "0x1aF");
        assertLexes(NUMBER, "-42");
        assertLexes(SWITCH, "-serial");
        assertLexes(QUOTED_SENTENCE, "\"two words\"");
        // Colons and slashes stay inside one WORD.
        assertLexes(WORD, "http://localhost:8080/sn/rest/admin");
        assertLexes(WORD, "users");
    }

    @Test
    public void consoleReportsErrorsAndGoesOnUntilExit() throws ParseException {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        int commands = 0;
        // Output is captured through a swapped System.out, which the finally restores even when
        // next throws.
        System.setOut(new PrintStream(printed, true));
        try {
            AdminConsole ac = new AdminConsole(new StringReader(
                    "label x\nbogus line\nchudes bob \"new text\"\nexit\nlabel y\n"));
            // next is true for each line handled, so "label x", the bad line and the chudes line
            // count three, "exit" ends the loop and "label y" never runs.
            while (ac.next()) {
                commands++;
            }
        } finally {
            System.setOut(stdout);
        }
        String out = printed.toString();
        assertEquals(out, 3, commands);
        assertTrue(out, out.contains("=== x"));
        assertTrue(out, out.contains("syntax error at line 2"));
        // chudes parses as a command and fails only for want of a connection
        assertTrue(out, out.contains("not connected"));
        assertFalse(out, out.contains("line 3"));
        assertFalse(out, out.contains("=== y"));
    }
}
