/*
 * Runs a command-line watcher that logs in over REST, opens a websocket to the sniffer feed and
 * reacts to each received SurveyorPacket. Filter rules are read from the config file into a list
 * before any connection is made. For every packet, the anonymous endpoint walks that list, and
 * each matching Filter ORs its set and unset bits into a new Mask. A non-empty Mask is printed
 * and, for super or admin sessions, sent to the server as a unit status update. After connecting,
 * the main thread pings every ten seconds and never returns unless an exception is thrown.
 */
package cyvalio.sensnet.cli.ws;

import cyvalio.sensnet.api.entity.db.LoginSessionNoJpa;
import cyvalio.sensnet.cli.RestClient;
import cyvalio.sensnet.core.Gauge;
import cyvalio.sensnet.core.SurveyorPacket;
import cyvalio.sensnet.security.AccessControl;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.websocket.DeploymentException;
import javax.ws.rs.ClientErrorException;
import javax.xml.bind.JAXBException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class Sniffer {

    // command-line client: reads filter rules from the config file and watches the sniffer websocket
    public static void main(String[] args) throws JAXBException, NoSuchAlgorithmException, URISyntaxException, InterruptedException, IOException, DeploymentException {
        // The options are -help, -n/--hostname, -u/--user, -p/--password and -c/--config. The
        // Option objects are kept so their short names can be reused for lookups below.
        Options options = new Options();
        Option  _help = new Option("help", "print this message");
        OptionBuilder.withLongOpt("hostname");
        OptionBuilder.withArgName("HOSTNAME");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("default: sensnet.example");
        Option  _host = OptionBuilder.create("n");
        OptionBuilder.isRequired();

        OptionBuilder.withLongOpt("user");
        OptionBuilder.withArgName("NAME");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("username");
        Option  _user = OptionBuilder.create("u");
        OptionBuilder.isRequired();

        OptionBuilder.withLongOpt("password");
        OptionBuilder.withArgName("NAME");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("password");
        Option  _psw = OptionBuilder.create("p");
        OptionBuilder.isRequired();

        OptionBuilder.withLongOpt("config");
        OptionBuilder.withArgName("FILENAME");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("configuration");
        Option  _conf = OptionBuilder.create("c");

        options.addOption(_help);
        options.addOption(_host);
        options.addOption(_user);
        options.addOption(_psw);
        options.addOption(_conf);
        
        try {
            CommandLineParser   parser = new PosixParser();
            CommandLine         cli = parser.parse(options, args);

            // With -help nothing is read or connected; only the usage is printed.
            if(!cli.hasOption(_help.getOpt())) {

                final ArrayList<Filter> filter = new ArrayList<>();
                String  config = cli.getOptionValue(_conf.getOpt());
                try (LineNumberReader r = new LineNumberReader(new FileReader(config))) {
                    // LineNumberReader counts lines, so syntax errors can report the number of the
                    // line just read.
                    for(String line; (line = r.readLine()) != null;) {
                        line = line.trim();
                        // Blank lines and lines starting with #, ; or // are treated as comments
                        // and skipped.
                        if(!(line.isEmpty() || line.startsWith("#") || line.startsWith(";") || line.startsWith("//"))) {
                            // Each rule has whitespace-separated fields: unit, gauge, tag, float
                            // min, float max, int min, int max, set mask, unset mask, and an
                            // optional tenth word that makes the rule last when it equals "last"
                            // in any case. A non-numeric token becomes null, which consume treats
                            // as a wildcard. For example, "12 * * 20.5 * * * 1 0 last" matches any
                            // gauge of unit 12 whose float value is at least 20.5, sets bit 1 and
                            // stops the rule walk.
                            String[] token = line.split("\\s+");
                            try {
                                if(token.length == 9) {
                                    filter.add(new Filter(parseInt(token[0]), parseInt(token[1]), parseInt(token[2]), parseFloat(token[3]), parseFloat(token[4]), parseInt(token[5]), parseInt(token[6]), parseInt(token[7]), parseInt(token[8]), false));
                                } else if(token.length == 10) {
                                    filter.add(new Filter(parseInt(token[0]), parseInt(token[1]), parseInt(token[2]), parseFloat(token[3]), parseFloat(token[4]), parseInt(token[5]), parseInt(token[6]), parseInt(token[7]), parseInt(token[8]), "last".equalsIgnoreCase(token[9])));
                                } else {
                                    System.out.printf("Syntax error (too many tokens %d) at line %d: %s%n", token.length, r.getLineNumber(), line);
                                }
                            } catch (NullPointerException e) {
                                System.out.printf("Syntax error at line %d: %s%n", r.getLineNumber(), line);
                            }
                        }
                    }
                } catch (IOException ex) {
                    System.err.printf("ERR: cannot read configuration %s: %s%n", config, ex);
                    return;
                }

                // The hostname defaults to sensnet.example, and the same host serves both the REST
                // base and the websocket URL.
                String  host = cli.getOptionValue(_host.getOpt(), "sensnet.example");
                String  user = cli.getOptionValue(_user.getOpt());
                String  psw = cli.getOptionValue(_psw.getOpt());

                // try-with-resources closes the client only when an exception leaves the ping loop
                // below.
                try (RestClient client = new RestClient("https://"+host+"/sn/rest")) {
                    // The session token later becomes part of the websocket path, so login must
                    // succeed before connecting.
                    final LoginSessionNoJpa session = client.login(user, psw, "Java client");
                    System.err.println(session.toString());

                    SnifferClientEndpoint   endPoint = new SnifferClientEndpoint() {
                        @Override
                        public void onMessage(SurveyorPacket data) {
                            System.err.println(data);
                            // A new Mask is made for each packet, so bits never carry over from
                            // one packet to the next.
                            Mask    mask = new Mask();
                            // Filters run in file order and every match ORs in its bits. The walk
                            // stops at the first matching filter marked last.
                            for(Filter f : filter) {
                                if(f.consume(client, data, mask)) {
                                    break;
                                }
                            }
                            if(!mask.isEmpty()) {
                                // This if governs only the try statement: the update is sent only
                                // for super or admin sessions, but the line below is printed for
                                // every non-empty mask.
                                if(AccessControl.isSuperOrAdmin(session))
                                try {
                                    client.updateUnitStatus(session, data.getUnitId(), mask.set, mask.unset);
                                } catch(ClientErrorException ex) {
                                    System.err.printf("cannot update unit %d with set=%d, unset=%d%n", data.getUnitId(), mask.set, mask.unset);
                                }
                                // Prints the unit id, set bits and unset bits on one line, flushed
                                // at once so a reader on a pipe sees each line as it happens.
                                System.out.printf("%d %d %d%n", data.getUnitId(), mask.set, mask.unset);
                                System.out.flush();
                            }
                        }
                    };
                    // Passing true keeps the default certificate and host name checks for the wss
                    // connection.
                    endPoint.initialize(new URI("wss://"+host+"/sn/ws/"+session.getToken()+"/sniffer"), true);
                    // Each ping is echoed by the server and logged as pong by the endpoint; the
                    // loop ends only by exception.
                    for(;;) {
                        endPoint.ping();
                        Thread.sleep(10000);
                    }
                }
            } else {
                help(options);
            }
        } catch (ParseException ex) {
            help(options);
        }
    }
    
    /**
     * Returns null instead of throwing, so non-numeric tokens such as * act as wildcards in a
     * Filter.
     */
    private static Integer parseInt(String token) {
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
    /**
     * Follows the same null-on-failure contract as parseInt, for the float bounds.
     */
    private static Float parseFloat(String token) {
        try {
            return Float.parseFloat(token);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
    
    
    /**
     * Prints usage with the class name as the command; it is also used when argument parsing
     * fails.
     */
    private static void help(Options options) {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(Sniffer.class.getName(), options, true);
    }

    /**
     * Collects the bits that matching filters ask to set and to clear on a unit; both start at
     * zero.
     */
    static final class Mask {
        int set = 0;
        int unset = 0;
        private void add(int set_mask, int unset_mask) {
            // Bits are ORed, so filters with set masks 1 and 4 together give set 5.
            set |= set_mask;
            unset |= unset_mask;
        }
        private boolean isEmpty() {
            // Zero in both masks means no matching filter contributed bits, so nothing is printed
            // or sent.
            return set == 0 && unset == 0;
        }
    }

    /**
     * One config rule. A null id or bound matches anything, and every non-null condition must hold
     * together for a gauge to match.
     */
    static final class Filter {
        final Integer unit_id;
        final Integer gauge_id;
        final Integer tag;
        final Float minF;
        final Float maxF;
        final Integer minI;
        final Integer maxI;
        final int set_mask;
        final int unset_mask;
        final boolean last;

        public Filter(Integer unit_id, Integer gauge_id, Integer tag, Float minF, Float maxF, Integer minI, Integer maxI, int set_mask, int unset_mask, boolean last) {
            this.unit_id = unit_id;
            this.gauge_id = gauge_id;
            this.tag = tag;
            this.minF = minF;
            this.maxF = maxF;
            this.minI = minI;
            this.maxI = maxI;
            this.set_mask = set_mask;
            this.unset_mask = unset_mask;
            this.last = last;
        }

        /**
         * Tests every non-null gauge of the packet and calls action for each match, so one packet
         * can apply a rule several times with the same bits. Returns true only if some gauge
         * matched and the rule is marked last, which tells the caller to stop.
         */
        boolean consume(RestClient client, SurveyorPacket sp, Mask mask) {
            boolean matches = false;
            if(unit_id == null || sp.getUnitId() == unit_id) {
                for(Gauge g : sp.getGauge()) {
                    if(g == null) continue; // the GPS entries leave null slots
                    // Float bounds test the float reading and int bounds test the int reading, so
                    // minF 20.5 passes a float value of 21.0 whatever the int value is.
                    float               valueF = g.getFloatValue();
                    int                 valueI = g.getValue();
                    if(       (   gauge_id == null || gauge_id == g.getGaugeId()) 
                            && (            tag == null || tag == g.getTag() )
                            && (        minF ==null || valueF >= minF )
                            && (        maxF ==null || valueF <= maxF )
                            && (        minI ==null || valueI >= minI )
                            && (        maxI ==null || valueI <= maxI)) {
                        action(client, g, mask);
                        matches = true;
                    }
                }
            }
            return matches && last;
        }

        void action(RestClient client, Gauge g, Mask mask) {
            // ORs this rule's masks into the Mask shared by all filters for the current packet.
            mask.add(set_mask, unset_mask);
        }
    }
}
