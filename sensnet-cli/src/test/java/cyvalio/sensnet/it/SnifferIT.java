/*
 * Runs the Sniffer tool in its own JVM over TLS, as a user would. keytool first fetches Payara's
 * certificate and imports it into a fresh PKCS12 trust store, which the child JVM receives through
 * the javax.net.ssl properties. A rule file is written, and surveys are posted until the tool
 * prints its first decision on stdout. The test then checks both that printed line and the unit
 * status the rules left in the database.
 */
package cyvalio.sensnet.it;

import cyvalio.sensnet.cli.ws.Sniffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import org.junit.Test;

/**
 * The Sniffer tool as its user runs it: the server's certificate fetched into a trust store with
 * keytool, then the tool over https/wss with a rule file, while a unit posts surveys.
 */
public class SnifferIT {

    private static final File DIR = new File("target/sniffer");

    @Test
    public void rulesSetUnitStatus() throws Exception {
        SensnetServer.start();
        Units.user("sniff.admin", "sn1ff", "role:admin", "it6:sniff");
        Units.deploy((short) 640, "it6:sniff");
        DIR.mkdirs();
        File pem = new File(DIR, "payara.pem");
        File trust = new File(DIR, "trust.p12");
        File rules = new File(DIR, "rules");
        // Deleted first so keytool -importcert starts a new store instead of meeting an existing
        // payara alias.
        trust.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        run(new ProcessBuilder(keytool, "-printcert", "-rfc", "-sslserver", "localhost:" + SensnetServer.HTTPS_PORT).redirectOutput(pem));
        run(new ProcessBuilder(keytool, "-importcert", "-noprompt", "-alias", "payara", "-file", pem.getPath(),
                "-keystore", trust.getPath(), "-storepass", "changeit"));
        Files.write(rules.toPath(), Arrays.asList("# unit gauge tag minF maxF minI maxI set unset [last]",
                "640 61 - 20 30 - - 1 2", "640 - - - - - - 4 0 last", "- - - - - - - 16 0"));

        Process sniffer = new ProcessBuilder("java", "-Djavax.net.ssl.trustStore=" + trust.getPath(),
                "-Djavax.net.ssl.trustStorePassword=changeit", "-cp", System.getProperty("java.class.path"), Sniffer.class.getName(),
                "-n", "localhost:" + SensnetServer.HTTPS_PORT, "-u", "sniff.admin", "-p", "sn1ff", "-c", rules.getPath())
                .redirectError(new File(DIR, "sniffer.err")).start();
        try {
            BlockingQueue<String> printed = new LinkedBlockingQueue<>();
            // Reads the tool's output on its own thread into a queue, so the test can wait on poll
            // with a timeout rather than block on readLine.
            Thread reader = new Thread(() -> {
                try (BufferedReader out = new BufferedReader(new InputStreamReader(sniffer.getInputStream(), "UTF-8"))) {
                    for (String line; (line = out.readLine()) != null;) {
                        printed.add(line);
                    }
                } catch (Exception ended) {
                    // the tool was stopped
                }
            });
            // A daemon thread, so a reader still blocked on the pipe never keeps the test JVM
            // alive.
            reader.setDaemon(true);
            reader.start();
            // The websocket opens a while after the tool starts, so the units keep posting; unit
            // 641 is none of the user's, so the catch-all rule never sees it.
            String line = null;
            // At most 30 rounds of 2 seconds each, ending early once a line arrives or the tool
            // exits.
            for (int i = 0; i < 30 && line == null && sniffer.isAlive(); i++) {
                Units.survey((short) 641, "261217120000", "-D61=25");
                Units.survey((short) 640, "261217120000", "-D61=25", "-D14=49.5", "-D15=16.25");
                line = printed.poll(2, TimeUnit.SECONDS);
            }
            // The reading of 25 on gauge 61 lies between 20 and 30, so the first rule sets 1 and
            // unsets 2. The second rule adds 4 and, being marked last, keeps the catch-all's 16
            // out, which gives set 5 and unset 2.
            assertEquals("640 5 2", line);
            // 1281 = 5 × 256 + 1: the set mask 5 sits above the low byte, over status 1 from the
            // default registration.
            assertEquals("status 1 with bits 1 and 4 set above the low byte", "1281",
                    Units.sql("SELECT status FROM current_unit_status WHERE id_unit = 640"));
        } finally {
            // Destroying the process closes its output, which ends the reader thread.
            sniffer.destroy();
        }
    }

    private static void run(ProcessBuilder command) throws Exception {
        // Merges stderr into stdout, requires exit code 0, and names the command in the failure
        // message.
        assertEquals(command.command().toString(), 0, command.redirectErrorStream(true).start().waitFor());
    }
}
